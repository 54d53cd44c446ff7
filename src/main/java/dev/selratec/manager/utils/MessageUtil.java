package dev.selratec.manager.utils;

import dev.selratec.manager.main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads texts from messages.yml, fills their placeholders and colours them.
 */
public class MessageUtil {

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Translates &#RRGGBB hex colours and & colour codes. Null gives an empty string.
     */
    public static String color(String text) {
        if (text == null) return "";
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // &#12ABEF becomes &x&1&2&A&B&E&F, the form the & translation turns into a hex colour.
            StringBuilder hex = new StringBuilder("&x");
            for (char c : matcher.group(1).toCharArray()) {
                hex.append('&').append(c);
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(hex.toString()));
        }
        matcher.appendTail(result);
        return ChatColor.translateAlternateColorCodes('&', result.toString());
    }

    /**
     * The raw chat prefix of messages.yml; callers colour it.
     */
    public static String getPrefix() {
        return getMessagesConfig().getString("prefix", "");
    }

    /**
     * The coloured text at prefix + key with each placeholder pair replaced, without the chat
     * prefix. A missing key gives a text that names it.
     */
    public static String getMessage(String key, String prefix, String... placeholders) {
        String path = prefix + key;
        String text = getMessagesConfig().getString(path);
        if (text == null) {
            text = "&cMissing message: " + path;
        }
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            text = text.replace(placeholders[i], placeholders[i + 1]);
        }
        return color(text);
    }

    public static void sendMessage(CommandSender sender, String key, String prefix, String... placeholders) {
        sender.sendMessage(color(getPrefix()) + getMessage(key, prefix, placeholders));
    }

    /**
     * Sends a message that may span several lines through the player's component chat, one chat
     * line per text line, without the chat prefix.
     */
    public static void sendRichMessage(Player player, String key, String prefix, String... placeholders) {
        for (String line : getMessage(key, prefix, placeholders).split("\n")) {
            player.spigot().sendMessage(TextComponent.fromLegacyText(line));
        }
    }

    private static FileConfiguration getMessagesConfig() {
        return main.getInstance().getConfigManager().getMessagesConfig();
    }
}
