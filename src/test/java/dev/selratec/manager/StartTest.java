/*
 * Checks that a fresh start on an empty folder enables the homes, warps, teleport and RTP
 * features, creates the message, sound, head, menu and home data files, opens the homes menu for a
 * joined player, and saves homes when the console stop line runs.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @TempDir
    Path dir;

    @Test
    void startEnablesFeaturesCopiesConfigsAndSavesOnStop() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            has(server.all(), "Homes feature has been enabled.", "Warps feature has been enabled.",
                    "Teleport feature has been enabled.", "Random Teleport (RTP) feature has been enabled.", "DrTeleport Enabled!");
            for (String name : new String[] {"messages.yml", "headmanager.yml", "sounds.yml", "gui/homes.yml", "gui/warps.yml", "gui/tpa.yml", "playerdata/homes.yml"}) {
                org.junit.jupiter.api.Assertions.assertTrue(server.pluginFile(name).exists(), name);
            }
            // The stop line runs through run so its save message is captured; close() then calls
            // stop again, which returns at once because the server is already stopped.
            has(server.run("join Steve", "as Steve /homes", "stop"), "[Steve opens] HOMES", "Successfully saved all player homes.");
        }
    }
}
