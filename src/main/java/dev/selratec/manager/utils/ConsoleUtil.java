package dev.selratec.manager.utils;

import dev.selratec.manager.main;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/**
 * Console output of the plugin, and the report of the config validation that the reload command
 * shows to whoever reloaded.
 */
public class ConsoleUtil {

    private static final String PREFIX = "&8[&#00AAFFDrTeleport&8] &r";

    /**
     * Entries collected since the last clearValidationLog, already coloured.
     */
    private static final List<String> validationLog = new ArrayList<>();

    public static void sendStartupLogo() {
        log("&#00AAFF&lDrTeleport &7- homes, warps, teleport requests and random teleport");
    }

    /**
     * Sends a line with & colour codes to the console.
     */
    public static void log(String message) {
        Bukkit.getConsoleSender().sendMessage(MessageUtil.color(PREFIX + message));
    }

    public static void info(String message) {
        main.getInstance().getLogger().info(message);
    }

    public static void warn(String message) {
        main.getInstance().getLogger().warning(message);
    }

    public static void error(String message) {
        main.getInstance().getLogger().severe(message);
    }

    public static void severe(String message) {
        main.getInstance().getLogger().severe(message);
    }

    public static void clearValidationLog() {
        validationLog.clear();
    }

    public static void logValidationFix(String file, String path, String message) {
        validationLog.add("&e[Fixed] &f" + file + " &7(" + path + "): " + message);
        warn("[" + file + "] " + path + ": " + message);
    }

    public static void logValidationError(String file, String path, String message) {
        validationLog.add("&c[Error] &f" + file + " &7(" + path + "): " + message);
        warn("[" + file + "] " + path + ": " + message);
    }

    public static void logValidationFatal(String file, String message) {
        validationLog.add("&4[Fatal] &f" + file + "&7: " + message + " &7Defaults are used until it is fixed.");
        severe("[" + file + "] " + message + " Defaults are used until it is fixed.");
    }

    /**
     * Tells the sender that the reload is done and lists each entry collected since the last clear.
     */
    public static void printValidationLog(CommandSender sender) {
        sender.sendMessage(MessageUtil.color(PREFIX + "&aConfiguration reloaded."));
        if (validationLog.isEmpty()) {
            sender.sendMessage(MessageUtil.color(PREFIX + "&7All configuration files are valid."));
            return;
        }
        sender.sendMessage(MessageUtil.color(PREFIX + "&e" + validationLog.size() + " problem(s) found:"));
        for (String entry : validationLog) {
            sender.sendMessage(MessageUtil.color(entry));
        }
    }
}
