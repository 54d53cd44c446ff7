/*
 * Drives tpa, tpahere, deny, cancel, expiry, tpatoggle, tpahereall and back through console lines,
 * with the one-second countdowns the harness writes into config.yml. Sending and accepting each go
 * through a Confirm Request screen where slot 16 confirms and slot 10 cancels. A teleport only
 * happens once enough ticks have run. Each test starts its own server on a new temporary folder.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TeleportTest {

    @TempDir
    Path dir;

    @Test
    void tpaConfirmSendsRequestAndAcceptMovesRequesterToTarget() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // Alex is moved away from spawn so his position differs from Steve's, who stays at 0.5
            // 65 0.5.
            String open = server.run("join Steve", "join Alex", "move Alex 10 65 10", "as Steve /tpa Alex");
            has(open, "[Steve opens] Confirm Request", "Click to send Alex a request");
            // Nothing reaches Alex until Steve confirms on the screen.
            hasNot(open, "[Alex]");
            has(server.run("click Steve 16"), "[Steve] DrTeleport » Teleport request sent to Alex.",
                    "[Alex] Steve wants to teleport to you.", "[Alex] Type /tpaccept to accept or /tpdeny to deny.");
            has(server.run("as Alex /tpaccept"), "[Alex opens] Confirm Request", "Click to accept Steve's request");
            String accept = server.run("click Alex 16");
            has(accept, "They will be teleported to you.", "Alex accepted your request.");
            // Accepting only starts the countdown, so nobody has moved yet.
            hasNot(accept, "teleport] world");
            // Twenty-two ticks outlast the one-second countdown.
            String done = server.run("tick 22");
            has(done, "[Steve teleport] world 10.0 65.0 10.0", "[Steve] DrTeleport » Teleported!");
            // With tpa the requester travels to the target, and the target stays put.
            hasNot(done, "[Alex teleport]");
        }
    }

    @Test
    void tpahereAcceptMovesTargetToRequester() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            has(server.run("join Steve", "join Alex", "move Alex 10 65 10", "as Steve /tpahere Alex", "click Steve 16"),
                    "[Alex] Steve wants you to teleport to them.", "[Steve] You asked Alex to teleport to you.");
            String done = server.run("as Alex /tpaccept", "click Alex 16", "tick 22");
            // With tpahere the target travels to the requester's spot at spawn.
            has(done, "You will be teleported to them.", "[Alex teleport] world 0.5 65.0 0.5");
            hasNot(done, "[Steve teleport]");
        }
    }

    @Test
    void tpaRefusesSelfOfflineRepeatAndCooldownThatStartsOnConfirm() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve", "join Alex", "join Bob");
            has(server.run("as Steve /tpa Steve"), "You can't send a teleport request to yourself.");
            has(server.run("as Steve /tpa Nobody"), "Player Nobody is not online.");
            // the send screen's cancel button records nothing, so no cooldown yet
            String cancelled = server.run("as Steve /tpa Alex", "click Steve 10", "as Steve /tpa Alex");
            hasNot(cancelled, "[Alex]", "Please wait");
            has(cancelled, "[Steve opens] Confirm Request");
            // Confirming sends the request and starts the cooldown, so the next request is refused
            // even though it goes to Bob.
            server.run("click Steve 16");
            has(server.run("as Steve /tpahere Bob"), "seconds before sending another request.");
            // The bypass permission skips the cooldown, which lets the duplicate check against
            // Alex show, and no screen opens.
            String repeat = server.run("perm Steve drteleport.tpa.bypasscooldown", "as Steve /tpa Alex");
            has(repeat, "You have already sent this player a request.");
            hasNot(repeat, "opens");
        }
    }

    @Test
    void denyCancelAndExpiryEndRequests() throws Exception {
        // A cooldown of 0 lets Steve and Bob send one request after another, and an expire time of
        // 1 lets the 100 ticks at the end outlast the request.
        try (ServerHarness server = new ServerHarness(dir, "teleport.cooldown", 0, "teleport.request-expire-time", 1)) {
            server.run("join Steve", "join Alex", "join Bob", "as Steve /tpa Alex", "click Steve 16");
            has(server.run("as Alex /tpdeny"), "[Alex] DrTeleport » You denied the teleport request.", "[Steve] DrTeleport » Alex denied your teleport request.");
            // Denying removes the request, so there is nothing left to accept.
            has(server.run("as Alex /tpaccept"), "You have no pending teleport request.");
            // cancel on the accept screen denies
            has(server.run("as Steve /tpa Alex", "click Steve 16", "as Alex /tpaccept", "click Alex 10"), "Alex denied your teleport request.");
            // a request cancelled while the accept screen is open is not carried out
            server.run("as Bob /tpa Alex", "click Bob 16", "as Alex /tpaccept");
            has(server.run("as Bob /tpacancel"), "[Bob] DrTeleport » Your teleport request was cancelled.", "[Alex] DrTeleport » Bob cancelled their teleport request.");
            // Confirming on the still-open screen finds no request, so nobody is moved.
            has(server.run("click Alex 16"), "[Alex] DrTeleport » You have no pending teleport request.");
            has(server.run("as Bob /tpacancel"), "You have no sent teleport request to cancel.");
            server.run("as Bob /tpahere Alex", "click Bob 16");
            // Expiry tells both sides, and the request is gone afterwards.
            has(server.run("tick 100"), "[Bob] DrTeleport » Your teleport request to Alex has expired.", "[Alex] DrTeleport » The teleport request from Bob has expired.");
            has(server.run("as Alex /tpaccept"), "You have no pending teleport request.");
        }
    }

    @Test
    void tpatoggleRefusesThenAcceptsAgain() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            has(server.run("join Steve", "join Alex", "as Alex /tpatoggle"), "You are no longer accepting tpa requests.");
            String refused = server.run("as Steve /tpa Alex");
            has(refused, "Alex is not accepting teleport requests right now.");
            hasNot(refused, "opens");
            has(server.run("as Alex /tpatoggle"), "You are now accepting tpa requests.");
            has(server.run("as Steve /tpa Alex"), "[Steve opens] Confirm Request");
        }
    }

    @Test
    void tpahereallBringsEveryOtherPlayerAfterCountdownAndNeedsPermission() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            // Steve joins as op, which gives him the tpahereall permission; Alex and Bob are not
            // ops.
            server.run("join Steve op", "join Alex", "join Bob", "move Alex 10 65 10", "move Bob -10 65 -10");
            has(server.run("as Alex /tpahereall"), "[Alex] DrTeleport » You don't have permission to do that.");
            String start = server.run("as Steve /tpahereall");
            has(start, "Teleporting every online player to you.");
            // Bringing everyone also waits for the countdown.
            hasNot(start, "teleport] world");
            String done = server.run("tick 22");
            has(done, "[Alex teleport] world 0.5 65.0 0.5", "[Bob teleport] world 0.5 65.0 0.5");
            // The caller is the destination and is not moved.
            hasNot(done, "[Steve teleport]");
        }
    }

    @Test
    void backReturnsToTeleportStartOrDeathSpot() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve op", "join Alex", "move Alex 5 65 5");
            // Before any teleport there is nothing to go back to.
            has(server.run("as Alex /back"), "There is no previous location to return to.");
            server.run("as Steve /tpahereall", "tick 22");
            // The teleport start is where tpahereall took Alex from, 5 65 5.
            has(server.run("as Alex /back", "tick 22"), "[Alex teleport] world 5.0 65.0 5.0");
            // Dying records the death spot, 30 65 30, which replaces the earlier teleport start,
            // and the player respawns at spawn.
            has(server.run("move Alex 30 65 30", "die Alex"), "Your death location was saved.", "[Alex respawns] world 0.5 65.0 0.5");
            has(server.run("as Alex /back", "tick 22"), "[Alex teleport] world 30.0 65.0 30.0");
        }
    }
}
