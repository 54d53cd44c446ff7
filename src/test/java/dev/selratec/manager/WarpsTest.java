/*
 * Exercises warps end to end: /setwarp with its name rules, per-player limits and its desc:, pass:
 * and alias: options; the countdown that moving cancels; password prompts answered in chat; the
 * warning on unsafe spots that a second try overrides; the Warps menu with its create, own,
 * public, teleport and shift-right delete buttons; /delwarp ownership and tab completion; and data
 * kept across a restart. Warp names match without regard to case, so spawn finds Spawn.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarpsTest {

    @TempDir
    Path dir;

    @Test
    void setwarpAppliesNameRulesLimitsAndAdminAliases() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            String out = server.run("join Admin op", "join Steve", "move Admin 10.5 65 10.5", "as Admin /setwarp Spawn alias:hub");
            has(out, "[console] Unknown command", "Warp Spawn has been created at your current location.");
            // The alias works as a command of its own and runs the same countdown as /warp.
            has(server.run("as Steve /hub", "tick 21"), "[Steve teleport] world 10.5 65.0 10.5", "Teleported to warp Spawn.");

            has(server.run("as Steve /setwarp"), "Usage: /setwarp <name>");
            // Spawn already exists, and the check ignores case.
            has(server.run("as Steve /setwarp spawn"), "A warp called spawn already exists.");
            has(server.run("as Steve /setwarp bad-name"), "Warp names may only contain letters, numbers and underscores.");
            has(server.run("as Steve /setwarp one alias:mine"), "Warp one has been created");
            // The alias option from a player who is not op creates the warp but registers no
            // command.
            has(server.run("as Steve /mine"), "Unknown command");
            // Without a permission a player may own one warp.
            has(server.run("as Steve /setwarp two"), "You can't create more warps. Your limit is 1.");
            // The multiple.2 node raises the limit to two, so the third warp is refused.
            out = server.run("perm Steve drteleport.warps.create.multiple.2", "as Steve /setwarp two", "as Steve /setwarp three");
            has(out, "Warp two has been created", "Your limit is 2.");
            hasNot(out, "Warp three has been created");
        }
    }

    @Test
    void warpCountsDownCancelsOnMoveAndCompletesNames() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Admin op", "join Steve", "move Admin 10.5 65 10.5", "as Admin /setwarp Far", "as Admin /setwarp Spawn");
            // Moving during the countdown cancels it, and the 25 ticks that follow show it does
            // not resume.
            String out = server.run("as Steve /warp far", "tick 5", "move Steve 3.5 65 3.5", "tick 25");
            has(out, "Teleporting to the warp in 1", "Teleport cancelled because you moved.");
            hasNot(out, "[Steve teleport]");
            has(server.run("as Steve /warp far", "tick 21"), "[Steve teleport] world 10.5 65.0 10.5", "Teleported to warp Far.");
            has(server.run("as Steve /warp nope"), "There is no warp called nope.");
            out = server.run("tab Steve /warp f");
            // Completion matches the typed prefix without regard to case and lists only matching
            // warps, so Spawn is left out.
            has(out, "[Steve tab] Far");
            hasNot(out, "Spawn");
        }
    }

    @Test
    void passwordWarpsAskInChatAndUnsafeSpotsNeedARepeat() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Admin op", "join Steve", "move Admin 10.5 65 10.5",
                    "as Admin /setwarp Vault desc:Gold room pass:abc extra alias:vault");
            // The creator teleports on this line with no password asked and no ticks run.
            has(server.run("as Admin /warp vault"), "[Admin teleport] world 10.5 65.0 10.5");
            // Slot 13 opens the public list, whose lore lines are printed joined by " | ".
            has(server.run("as Steve /warps", "click Steve 13"), "\"Vault\" | | Gold room | Owner: Admin");

            // The wrong answer is kept out of chat, and the player stays where he is.
            String out = server.run("as Steve /vault", "chat Steve wrong", "tick");
            has(out, "Warp Vault is protected. Type its password in chat", "Wrong password. You were not teleported.");
            hasNot(out, "<Steve> wrong", "[Steve teleport]");
            // Typing cancel ends the prompt without teleporting.
            has(server.run("as Steve /warp vault", "chat Steve cancel", "tick"), "Password entry cancelled.");
            has(server.run("as Steve /warp vault", "chat Steve abc", "tick 22"), "[Steve teleport] world 10.5 65.0 10.5");

            // The new warp is 80 blocks up in the air, so it fails the safety check.
            server.run("move Admin 0.5 80 0.5", "as Admin /setwarp sky");
            out = server.run("as Steve /warp sky", "tick 25");
            has(out, "That location doesn't look safe.");
            hasNot(out, "[Steve teleport]");
            // A second try right after the warning goes ahead at the player's own risk.
            has(server.run("as Steve /warp sky", "tick 21"), "Teleporting to an unsafe location at your own risk.", "[Steve teleport] world 0.5 80.0 0.5");

            // A magma block under the spot also makes it unsafe.
            server.run("move Admin 20.5 65 20.5", "as Admin /setwarp hot", "setblock world 20 64 20 MAGMA_BLOCK");
            has(server.run("as Steve /warp hot"), "That location doesn't look safe.");
        }
    }

    @Test
    void warpsMenuCreatesListsTeleportsAndDeletes() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Admin op", "join Steve", "as Admin /setwarp Spawn pass:abc");
            has(server.run("as Steve /warps"), "[Steve opens] Warps Menu", "11 PLAYER_HEAD \"Create Warp\"");
            // /warp with no name opens the same menu, and slot 11 asks for a name in chat.
            has(server.run("as Steve /warp", "click Steve 11", "chat Steve cancel", "tick"), "Type the name of the new warp in chat.", "Warp creation cancelled.");

            // The chat answer takes the same options as /setwarp, is not broadcast, and reopens
            // the menu.
            String out = server.run("move Steve 5.5 65 5.5", "as Steve /warp", "click Steve 11", "chat Steve base desc:My cozy place pass:pw alias:x", "tick");
            has(out, "Warp base has been created", "[Steve opens] Warps Menu");
            hasNot(out, "<Steve>");
            out = server.run("click Steve 15");
            // Slot 15 lists the player's own warps, with the delete hint on each.
            has(out, "[Steve opens] My Warps (1/1)",
                    "10 ENDER_PEARL \"base\" | | My cozy place | Created: ", "| This warp requires a password. | Left-Click to teleport | Shift + Right-Click to Delete");
            // Teleporting to one's own warp from this menu asks no password.
            out = server.run("move Steve 0.5 65 0.5", "click Steve 10", "tick 21");
            has(out, "[Steve teleport] world 5.5 65.0 5.5");
            hasNot(out, "is protected");

            // Shift-right-click on another player's warp in the public list deletes nothing.
            out = server.run("as Steve /warp", "click Steve 13", "click Steve 10 SHIFT_RIGHT");
            has(out, "10 NETHER_STAR \"Spawn\" | | Server public warp | Owner: Admin", "11 ENDER_PEARL \"base\"");
            // Spawn's lore ends at the teleport line for Steve, with no delete hint.
            has(out, "| Left-Click to teleport\n  11 ENDER_PEARL");
            hasNot(out, "Spawn has been deleted");
            has(server.run("as Steve /warp", "click Steve 15", "click Steve 10 SHIFT_RIGHT"), "Warp base has been deleted.");
            // Admin can delete a warp he created from the public list.
            has(server.run("as Admin /warp", "click Admin 13", "click Admin 10 SHIFT_RIGHT"), "Warp Spawn has been deleted.");
            has(server.run("as Steve /warp spawn"), "There is no warp called spawn.");
        }
    }

    @Test
    void delwarpOnlyForOwnerOrAdminAndRemovesAlias() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Admin op", "join Steve", "as Admin /setwarp Spawn alias:hub", "as Steve /setwarp mine");
            // Steve is offered only his own warp, while Admin is offered every warp.
            has(server.run("tab Steve /delwarp "), "[Steve tab] mine\n");
            has(server.run("tab Admin /delwarp "), "Spawn", "mine");
            has(server.run("as Steve /delwarp Spawn"), "You can only delete warps that you own.");
            has(server.run("as Steve /delwarp"), "Usage: /delwarp <name>");
            has(server.run("as Admin /delwarp spawn"), "Warp spawn has been deleted.");
            // Deleting the warp also removes its alias command.
            has(server.run("as Steve /hub"), "[Steve] Unknown command");
            has(server.run("as Admin /delwarp mine"), "Warp mine has been deleted.");
        }
    }

    @Test
    void warpsAndAliasesPersistAcrossRestart() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Admin op", "move Admin 10.5 65 10.5", "as Admin /setwarp Spawn pass:abc alias:hub");
            // Restarting saves and reloads on the same folder, so the password and the alias
            // survive.
            server.restart();
            has(server.run("join Steve", "as Steve /hub", "chat Steve abc", "tick 22"), "Warp Spawn is protected", "[Steve teleport] world 10.5 65.0 10.5");
        }
    }
}
