/*
 * Tests /rtp: the search and countdown, the cooldown after a success, cancelling on a move,
 * failure when no safe block exists, world borders and world permissions, sending another player,
 * and tab completion. The teleport helper pulls the landing point out of the printed lines.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomTeleportTest {

    @TempDir
    Path dir;

    /** x, y, z of the player's teleport in the world, checked to be a block centre. */
    static double[] teleport(String out, String name, String world) {
        // x and z must end in .5, so a landing off a block centre fails the match; y may be any
        // non-blank token.
        Matcher m = Pattern.compile("\\[" + name + " teleport] " + world + " (-?\\d+\\.5) (\\S+) (-?\\d+\\.5)\n").matcher(out);
        // The failure message carries the whole output, so a failed match shows what the server
        // did print.
        assertTrue(m.find(), "no teleport of " + name + " in " + world + ":\n" + out);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    @Test
    void rtpFindsSafeSpotAfterCountdownThenCooldownAndMoveCancel() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            String search = server.run("join Steve", "join Alex", "as Steve /rtp");
            has(search, "[Steve] DrTeleport » Searching for a safe location...");
            hasNot(search, "[Steve teleport]");
            String done = server.run("tick 25");
            has(done, "[Steve actionbar] Random teleport in 1...");
            double[] at = teleport(done, "Steve", "world");
            assertEquals(65.0, at[1]);
            assertTrue(Math.abs(at[0]) <= 5000 && Math.abs(at[2]) <= 5000, "outside the radius");
            // The message floors each coordinate, so an x of -12.5 would read -13, not -12.
            has(done, "[Steve] DrTeleport » Teleported to " + (int) Math.floor(at[0]) + ", " + (int) Math.floor(at[2]) + " in world.");
            String again = server.run("as Steve /rtp", "tick 25");
            // The second /rtp hits the cooldown and so never starts a new search.
            has(again, "seconds before using random teleport again.");
            hasNot(again, "Searching", "[Steve teleport]");
            // Alex moves to 5, 65, 5 two ticks into the countdown, which cancels it, and no
            // teleport follows within 25 ticks.
            has(server.run("as Alex /rtp", "tick 2", "move Alex 5 65 5"), "[Alex] DrTeleport » Teleport cancelled because you moved.");
            hasNot(server.run("tick 25"), "[Alex teleport]");
        }
    }

    @Test
    void rtpWithNoSafeSpotFailsAndLeavesNoCooldown() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            String[] lines = new String[19];
            lines[0] = "world pit 4";
            lines[1] = "join Steve";
            for (int i = 0; i < 16; i++) {
                // i / 4 - 2 and i % 4 - 2 each run from -2 to 1, so the 16 commands cover a 4 by 4
                // patch of lava at y 64. For example, i = 5 gives -1, -1.
                lines[i + 2] = "setblock pit " + (i / 4 - 2) + " 64 " + (i % 4 - 2) + " LAVA";
            }
            lines[18] = "as Steve /rtp world pit";
            server.run(lines);
            // The first attempt ran in the batch above. Its failure must leave no cooldown, so
            // this second /rtp starts searching again.
            String out = server.run("tick 2", "as Steve /rtp world pit");
            has(out, "No safe location was found. Please try again.", "Searching for a safe location...");
            hasNot(out, "[Steve teleport]", "before using random teleport again");
        }
    }

    @Test
    void rtpWorldStaysInsideBorderAndChecksWorldAndPermission() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            has(server.run("world arena 100", "join Steve", "as Steve /rtp world nowhere"), "World nowhere does not exist.");
            double[] at = teleport(server.run("as Steve /rtp world arena", "tick 25"), "Steve", "arena");
            // World arena was made with 100, and every landing must lie within 50 of the centre on
            // x and z.
            assertTrue(Math.abs(at[0]) <= 50 && Math.abs(at[2]) <= 50, "outside the border");
            // Denying the wildcard world permission refuses the command before any search starts.
            String refused = server.run("join Alex", "perm Alex drteleport.rtp.world.* false", "as Alex /rtp world arena");
            has(refused, "You may not random-teleport in the world arena.");
            hasNot(refused, "Searching");
        }
    }

    @Test
    void rtpForAnotherPlayerNeedsOthersPermission() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            String refused = server.run("world arena 100", "join Steve op", "join Alex", "as Alex /rtp world arena player Steve");
            has(refused, "[Alex] DrTeleport » You don't have permission to do that.");
            hasNot(refused, "Searching");
            String sent = server.run("as Steve /rtp world arena player Alex", "tick 25");
            has(sent, "[Alex] DrTeleport » Searching for a safe location...");
            teleport(sent, "Alex", "arena");
            // Only the target is moved; the sender stays where he is.
            hasNot(sent, "[Steve teleport]");
        }
    }

    @Test
    void rtpTabCompletesKeywordThenWorldNames() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            has(server.run("world arena 100", "join Steve", "tab Steve /rtp "), "[Steve tab] world\n");
            // After the world keyword, the second argument lists both worlds.
            has(server.run("tab Steve /rtp world "), "[Steve tab] world, arena\n");
        }
    }
}
