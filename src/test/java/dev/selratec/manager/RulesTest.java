/*
 * Tests config validation on reload, colour translation, the text for missing messages, and
 * LocationUtil round trips against a test server.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.selratec.manager.utils.LocationUtil;
import dev.selratec.manager.utils.MessageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {

    @TempDir
    Path dir;

    @Test
    void validationResetsWrongTypesAndKeepsBrokenYamlOnDisk() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            File sounds = server.pluginFile("sounds.yml");
            Files.writeString(sounds.toPath(), Files.readString(sounds.toPath()).replace("error: \"ENTITY_VILLAGER_NO\"", "error:\n  nested: 1"));
            File tpa = server.pluginFile("gui/tpa.yml");
            Files.writeString(tpa.toPath(), Files.readString(tpa.toPath()).replace("size: 27", "size: \"big\""));
            File messages = server.pluginFile("messages.yml");
            // Opening a list that is never closed makes messages.yml unparseable as YAML.
            String broken = Files.readString(messages.toPath()).replace("prefix: \"", "prefix: [\"");
            Files.writeString(messages.toPath(), broken);

            String out = server.run("join Steve", "perm Steve drteleport.reload", "as Steve /drteleport reload");
            has(out, "sounds.yml (error): Invalid type (should be a value), reset to default.",
                    "gui/tpa.yml (confirmation-menu.size): Invalid value type, reset to default.",
                    "[Fatal] messages.yml: YAML syntax error.");
            // The broken file is left byte for byte on disk, while sounds.yml is rewritten with
            // its default value.
            assertEquals(broken, Files.readString(messages.toPath()));
            assertTrue(Files.readString(sounds.toPath()).contains("ENTITY_VILLAGER_NO"));
            // Messages still arrive with the DrTeleport prefix, so defaults replace the unreadable
            // file.
            has(server.run("as Steve /home nowhere"), "[Steve] DrTeleport » You don't have a home called nowhere.");
        }
    }

    @Test
    void coloursTranslateHexAndMissingMessagesNameTheirKey() throws Exception {
        // Hex digits keep their case: &#12abEF becomes §x followed by §1 §2 §a §b §e §f, and then
        // &l and &c become §l and §c.
        assertEquals("§x§1§2§a§b§e§f§lHi §cthere", MessageUtil.color("&#12abEF&lHi &cthere"));
        assertEquals("", MessageUtil.color(null));
        try (ServerHarness server = new ServerHarness(dir)) {
            // The path named in the reply is prefix + key, here homes. + nothing.
            assertTrue(MessageUtil.getMessage("nothing", "homes.").contains("homes.nothing"));
        }
    }

    @Test
    void locationTextRoundTripsAndBadTextGivesNull() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            Location loc = new Location(Bukkit.getWorld("world"), 1.5, 65, -3.25, 90f, 10f);
            // serialize followed by deserialize must give an equal Location, with the same world,
            // coordinates, yaw and pitch.
            assertEquals(loc, LocationUtil.deserialize(LocationUtil.serialize(loc)));
            assertNull(LocationUtil.deserialize(null));
            // These give null for too few parts, a non-numeric x, and a world the server has not
            // loaded.
            assertNull(LocationUtil.deserialize("world,1,2"));
            assertNull(LocationUtil.deserialize("world,x,2,3,0,0"));
            assertNull(LocationUtil.deserialize("nether,1,2,3,0,0"));
        }
    }
}
