package dev.selratec.manager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.earth2me.essentials.Essentials;

import host.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Starts the stand-in server in-process on a folder, loads the plug-in (and the EssentialsX
 * stand-in) as the console server does, and drives it with console lines.
 */
public class ServerHarness implements AutoCloseable {

    private final Path folder;
    private ByteArrayOutputStream out;
    private ConsoleServer server;

    /**
     * Writes config.yml from the bundled one with the given path/value pairs changed (countdowns
     * of one second unless given), then starts.
     */
    public ServerHarness(Path folder, Object... settings) throws Exception {
        this.folder = folder;
        YamlConfiguration config = new YamlConfiguration();
        try (Reader reader = new java.io.InputStreamReader(main.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        for (String path : List.of("homes.teleport-delay", "warps.teleport-delay", "teleport.delay", "rtp.delay")) {
            config.set(path, 1);
        }
        for (int i = 0; i + 1 < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        Files.createDirectories(pluginFile("x").getParentFile().toPath());
        config.save(pluginFile("config.yml"));
        start();
    }

    public void start() throws Exception {
        out = new ByteArrayOutputStream();
        server = new ConsoleServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start(List.of(codeOf(main.class), codeOf(Essentials.class)));
    }

    /** Stops (saving the data) and starts again on the same folder. */
    public void restart() throws Exception {
        server.stop();
        start();
    }

    /** Runs the console lines and gives what they printed. */
    public String run(String... lines) {
        int from = all().length();
        for (String line : lines) {
            server.execute(line);
        }
        return all().substring(from);
    }

    /** Everything printed since the last start. */
    public String all() {
        return out.toString(StandardCharsets.UTF_8);
    }

    public File pluginFile(String name) {
        return new File(folder.toFile(), "plugins/DrTeleport/" + name);
    }

    public File file(String name) {
        return new File(folder.toFile(), name);
    }

    public static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), "expected \"" + part + "\" in:\n" + output);
        }
    }

    public static void hasNot(String output, String... parts) {
        for (String part : parts) {
            assertFalse(output.contains(part), "did not expect \"" + part + "\" in:\n" + output);
        }
    }

    @Override
    public void close() {
        server.stop();
    }

    private static File codeOf(Class<?> type) throws Exception {
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
}
