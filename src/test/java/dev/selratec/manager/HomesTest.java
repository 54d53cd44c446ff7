/*
 * Exercises player homes end to end: the homes grid, /home with its countdown, /delhome, the
 * /adminhome browser with search, limits from permissions, and saving across restart and reload.
 * Each test scripts joins, clicks, moves and ticks and checks the printed lines.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomesTest {

    @TempDir
    Path dir;

    @Test
    void homesGridCreatesTeleportsAndDeletesAfterTwoConfirmations() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            String out = server.run("join Steve", "as Steve /homes", "click Steve 11");
            // With the default limit the grid starts Home 1 at slot 11 and locks Home 3. Setting a
            // home turns its LIME_BED into a RED_BED and adds a delete dye nine slots below, at
            // 20.
            has(out, "[Steve opens] HOMES", "11 LIME_BED \"Home 1 (not set)\"", "13 BARRIER \"Home 3 (locked)\"",
                    "» Home 1 has been set at your current location.", "11 RED_BED \"Home 1\"", "20 RED_DYE \"Delete Home 1\"");
            out = server.run("move Steve 5.5 65 5.5", "as Steve /home", "click Steve 11", "tick 2");
            has(out, "[Steve opens] HOMES", "[Steve closes]", "Teleporting to your home in 1");
            // Two ticks into the countdown no teleport may have happened yet. It lands within the
            // next 21 ticks at 0.5, 65, 0.5, where Home 1 was set.
            hasNot(out, "[Steve teleport]");
            has(server.run("tick 21"), "[Steve teleport] world 0.5 65.0 0.5", "Teleported to your home Home 1.");

            // Deleting takes two clicks in the confirm menu. The first click on slot 15 only turns
            // it into the orange click-again pane, and only the second click deletes.
            out = server.run("as Steve /homes", "click Steve 20", "click Steve 15");
            has(out, "[Steve opens] Confirm Delete", "15 ORANGE_STAINED_GLASS_PANE \"Click again to delete\"");
            hasNot(out, "has been deleted");
            has(server.run("click Steve 15"), "» Home 1 has been deleted.", "11 LIME_BED \"Home 1 (not set)\"");
        }
    }

    @Test
    void homesMenuDisabledByConfig() throws Exception {
        try (ServerHarness server = new ServerHarness(dir, "homes.use-gui", false)) {
            String out = server.run("join Steve", "as Steve /homes");
            has(out, "The homes menu is disabled. Use /home <name> instead.");
            hasNot(out, "[Steve opens]");
        }
    }

    @Test
    void homeLimitComesFromHighestPermissionAndPicksTheGridTier() throws Exception {
        try (ServerHarness server = new ServerHarness(dir, "homes.default-limit", 6)) {
            String out = server.run("join Steve", "as Steve /homes", "click Steve 11", "click Steve 12");
            // A default limit of 6 shifts the grid so Home 6 is at slot 15 and Home 7 is locked at
            // 16. Clicks on 11 and 12 then set Homes 2 and 3.
            has(out, "15 LIME_BED \"Home 6 (not set)\"", "16 BARRIER \"Home 7 (locked)\"", "Home 2 has been set");
            // Home 2 and 3 set, limit now 2: the free Home 1 is locked by the count
            out = server.run("perm Steve drteleport.homes.create.1", "perm Steve drteleport.homes.create.2", "as Steve /homes", "click Steve 11");
            // Granting create.1 and create.2 gives a limit of 2 even though the default is 6, so
            // the highest permission replaces the default. With two homes already set, even the
            // free Home 1 is locked.
            has(out, "11 BARRIER \"Home 1 (locked)\"", "You can't set more homes. Your limit is 2.");
            hasNot(out, "Home 1 has been set");

            out = server.run("perm Steve drteleport.homes.create.8", "as Steve /homes", "click Steve 33");
            has(out, "31 LIME_BED \"Home 8 (not set)\"", "32 BARRIER \"Home 9 (locked)\"", "42 GRAY_DYE \"Locked 10\"",
                    "Your limit is 8.");
            // create.* widens the grid so that Home 14 still shows unset, at slot 34.
            has(server.run("perm Steve drteleport.homes.create.*", "as Steve /homes"), "34 LIME_BED \"Home 14 (not set)\"");
        }
    }

    @Test
    void homeCommandCountsDownCancelsOnBlockChangeAndCompletesNames() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve", "as Steve /homes", "click Steve 11", "move Steve 5.5 65 5.5");
            String out = server.run("as Steve /home 1", "tick 5", "move Steve 9.5 65 9.5", "tick 25");
            // Moving from block 5 to block 9 five ticks in cancels the countdown, so no teleport
            // follows.
            has(out, "Teleporting to your home in 1", "Teleport cancelled because you moved.");
            hasNot(out, "[Steve teleport]");
            // moving inside the same block keeps the countdown
            out = server.run("as Steve /home 1", "tick 5", "move Steve 9.9 65 9.1", "tick 20");
            has(out, "[Steve teleport] world 0.5 65.0 0.5");
            hasNot(out, "cancelled");

            server.run("move Steve 9.5 65 9.5", "perm Steve drteleport.homes.bypasscooldown");
            has(server.run("as Steve /home 1"), "[Steve teleport] world 0.5 65.0 0.5", "Teleported to your home Home 1.");
            has(server.run("as Steve /home base"), "You don't have a home called base.");
            has(server.run("tab Steve /home h"), "[Steve tab] Home 1");
            // Home 1 typed in full, with its space, finds the same home as the number 1.
            has(server.run("as Steve /home Home 1"), "Teleported to your home Home 1.");
        }
    }

    @Test
    void delhomeDeletesAndReportsUsageAndUnknownNames() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve", "as Steve /homes", "click Steve 11");
            // The number 1 stands for the home named Home 1, as the unknown-name reply that
            // follows shows.
            has(server.run("as Steve /delhome 1"), "Home 1 has been deleted.");
            has(server.run("as Steve /home 1"), "You don't have a home called Home 1.");
            has(server.run("as Steve /delhome"), "Usage: /delhome <name|number>");
            has(server.run("as Steve /delhome 1"), "You don't have a home called Home 1.");
        }
    }

    @Test
    void adminhomeListsPlayersTeleportsDeletesAndSearches() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve", "as Steve /homes", "click Steve 11", "move Steve 5.5 65 5.5", "click Steve 12",
                    "join Admin op", "move Admin 20.5 65 20.5");
            has(server.run("as Steve /adminhome"), "You don't have permission to do that.");

            String out = server.run("as Admin /adminhome", "click Admin 10");
            has(out, "[Admin opens] Player Homes (1/1)", "10 PLAYER_HEAD \"Steve\"", "[Admin opens] Homes of Steve (1/1)",
                    "10 RED_BED \"Home 1\"", "11 RED_BED \"Home 2\" | World: world | X: 5.5 Y: 65.0 Z: 5.5");
            has(server.run("click Admin 10"), "[Admin teleport] world 0.5 65.0 0.5");
            // A shift-right click on a home deletes it. The part of the output after the delete
            // message must no longer list Home 2.
            out = server.run("as Admin /adminhome", "click Admin 10", "click Admin 11 SHIFT_RIGHT");
            has(out, "Deleted home Home 2 of Steve.");
            hasNot(out.substring(out.indexOf("Deleted home")), "\"Home 2\"");
            has(server.run("as Steve /home 2"), "You don't have a home called Home 2.");

            has(server.run("as Admin /adminhome", "click Admin 51", "chat Admin cancel", "tick"),
                    "Type player name in chat.", "Search cancelled.");
            has(server.run("as Admin /adminhome", "click Admin 51", "chat Admin Nobody", "tick"), "Player Nobody not found.");
            // The search matches the lower-case steve to Steve, while the menu title keeps the
            // typed spelling.
            has(server.run("as Admin /adminhome", "click Admin 51", "chat Admin steve", "tick"), "Homes of steve (1/1)", "10 RED_BED \"Home 1\"");
        }
    }

    @Test
    void homesPersistAcrossRestartAndReload() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve", "move Steve 5.5 65 5.5", "as Steve /homes", "click Steve 11");
            server.restart();
            Path file = server.pluginFile("playerdata/homes.yml").toPath();
            // homes.yml keys homes by name and stores each location as world,x,y,z,yaw,pitch text.
            has(Files.readString(file), "Home 1:", "world,5.5,65.0,5.5");
            // the host remembers the name of an owner who joined in an earlier run
            has(server.run("join Admin op", "as Admin /adminhome", "click Admin 10"), "10 PLAYER_HEAD \"Steve\"", "Homes of Steve (1/1)");
            has(server.run("join Steve", "perm Steve drteleport.homes.bypasscooldown", "as Steve /home 1"), "[Steve teleport] world 5.5 65.0 5.5");

            Files.writeString(file, Files.readString(file).replace("Home 1:", "Base:"));
            server.run("drteleport reload");
            // After the key in the file is renamed to Base, a reload lets the lower-case base find
            // it, and the old name no longer works.
            has(server.run("as Steve /home base"), "[Steve teleport] world 5.5 65.0 5.5");
            has(server.run("as Steve /home 1"), "You don't have a home called Home 1.");
        }
    }
}
