/*
 * Drives a test server through the admin side of the plugin: reloading edited config and data
 * files, importing EssentialsX homes and warps, and recording player names on join. Each test
 * writes files into a temporary folder, sends scripted commands and checks the printed lines.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {

    @TempDir
    Path dir;

    /**
     * Builds the name-based UUID from "OfflinePlayer:" plus the name. homes.yml and signatures.yml
     * are keyed by it, so a test can write or read a player's entry before or after that player
     * joins.
     */
    private static String uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()).toString();
    }

    private static void edit(File file, String from, String to) throws Exception {
        String text = Files.readString(file.toPath());
        // Asserting that the old text is present makes the test fail when a default file no longer
        // holds it, instead of writing back an unchanged file.
        assertTrue(text.contains(from), from);
        Files.writeString(file.toPath(), text.replace(from, to));
    }

    @Test
    void reloadReadsEditedConfigsAndDataAndReportsFixesToTheSender() throws Exception {
        try (ServerHarness server = new ServerHarness(dir, "homes.teleport-delay", 0)) {
            File messages = server.pluginFile("messages.yml");
            // Removing the delhome usage line makes reload report a restored default at
            // homes.delete.usage, and the later check shows it was written back to disk.
            edit(messages, "    usage: \"&cUsage: &e/delhome <name|number>\"\n", "");
            edit(messages, "&e%name% &ahas been set", "Saved home &e%name%");
            File homes = server.pluginFile("playerdata/homes.yml");
            // Replaces the homes data with a single home named cabin for Steve, which the reload
            // must pick up for /home cabin to work.
            Files.writeString(homes.toPath(), "homes:\n  " + uuidOf("Steve") + ":\n    cabin:\n      location: world,40.5,65.0,40.5,0.0,0.0\n");

            String out = server.run("join Steve", "perm Steve drteleport.reload", "as Steve /drteleport reload");
            has(out, "[Steve] [DrTeleport] Configuration reloaded.", "homes.delete.usage", "Missing setting, restored from default.");
            assertTrue(Files.readString(messages.toPath()).contains("/delhome <name|number>"));

            // With the teleport delay set to 0, the teleport appears in the same run, and clicking
            // slot 11 sets Home 1 with the edited message.
            out = server.run("as Steve /home cabin", "as Steve /homes", "click Steve 11");
            has(out, "[Steve teleport] world 40.5 65.0 40.5", "Saved home Home 1");

            has(server.run("perm Steve drteleport.reload false", "as Steve /drteleport reload"), "You don't have permission");
            has(server.run("drteleport", "tab Steve /drteleport r"), "[console] Usage: /drteleport reload", "[Steve tab] reload");
        }
    }

    @Test
    void importCopiesEssentialsHomesAndWarpsOnceWithoutOverwriting() throws Exception {
        File userdata = new File(dir.toFile(), "plugins/Essentials/userdata");
        File warps = new File(dir.toFile(), "plugins/Essentials/warps");
        userdata.mkdirs();
        warps.mkdirs();
        Files.writeString(new File(userdata, uuidOf("Alex") + ".yml").toPath(),
                "homes:\n  base:\n    world: world\n    x: 10.5\n    y: 65\n    z: 20.5\n    yaw: 0\n    pitch: 0\n"
                        + "  Home 1:\n    world: world\n    x: 99\n    y: 65\n    z: 99\n    yaw: 0\n    pitch: 0\n");
        Files.writeString(new File(warps, "market.yml").toPath(), "world: world\nx: 5.5\ny: 65\nz: 5.5\nyaw: 0\npitch: 0\n");
        try (ServerHarness server = new ServerHarness(dir, "homes.teleport-delay", 0)) {
            server.run("join Alex", "as Alex /homes", "click Alex 11", "move Alex 3.5 65 3.5", "as Alex /setwarp market");
            // Alex already has Home 1 and the warp market, so only base is new: 1 home and 0 warps
            // are imported. The repeat import then finds nothing new.
            has(server.run("import homes", "import warps"), "[console] Imported 1 homes from EssentialsX.", "[console] Imported 0 warps from EssentialsX.");
            has(server.run("import homes"), "[console] Imported 0 homes");
            // Home 1 still leads to the spot set in the menu, not to the imported 99, 65, 99, so
            // existing homes are not overwritten.
            has(server.run("as Alex /home base", "as Alex /home 1"), "[Alex teleport] world 10.5 65.0 20.5", "[Alex teleport] world 0.5 65.0 0.5");
            // Alex lacks the import permission, and the console sending import with no argument
            // gets the usage line.
            has(server.run("as Alex /import homes", "import"), "[Alex] You don't have permission", "[console] Usage: /import <homes|warps>");
        }
    }

    @Test
    void joiningRecordsTheNameInSignatures() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve");
            YamlConfiguration signatures = YamlConfiguration.loadConfiguration(server.pluginFile("playerdata/signatures.yml"));
            assertEquals("Steve", signatures.getString(uuidOf("Steve")));
        }
    }
}
