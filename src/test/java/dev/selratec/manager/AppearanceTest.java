/*
 * Checks that GUI icons, sounds and colours follow their config files after a reload. It also
 * checks that the vortex animation emits particles while it runs and for a short time after it
 * stops.
 */
package dev.selratec.manager;

import static dev.selratec.manager.ServerHarness.has;
import static dev.selratec.manager.ServerHarness.hasNot;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceTest {

    @TempDir
    Path dir;

    @Test
    void iconsSoundsAndColoursComeFromTheirConfigs() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            StringBuilder homes = new StringBuilder("homes:\n");
            // Twenty-nine owners with one home each fill more than one page of the admin list, so
            // the counter reads (1/2) and the next-page head appears.
            for (int i = 0; i < 29; i++) {
                homes.append("  ").append(UUID.nameUUIDFromBytes(("p" + i).getBytes())).append(":\n    a:\n      location: world,1.0,65.0,1.0,0.0,0.0\n");
            }
            Files.writeString(server.pluginFile("playerdata/homes.yml").toPath(), homes.toString());
            File sounds = server.pluginFile("sounds.yml");
            Files.writeString(sounds.toPath(), Files.readString(sounds.toPath()).replace("ENTITY_EXPERIENCE_ORB_PICKUP:1.0:1.0", "BLOCK_NOTE_BLOCK_BELL:0.5:2.0"));
            String out = server.run("join Steve op", "drteleport reload", "as Steve /adminhome");
            has(out, "(1/2)", "51 PLAYER_HEAD \"Search Player\"", "50 PLAYER_HEAD \"Next Page\"");
            // No & may remain in the output, so every configured text must have gone through
            // colour translation.
            hasNot(out, "No texture found", "&");
            has(server.run("click Steve 50"), "  10 PLAYER_HEAD", "48 PLAYER_HEAD \"Previous Page\"", "49 PLAYER_HEAD \"Go Back\"");

            File heads = server.pluginFile("headmanager.yml");
            // Replacing the SEARCH head value makes slot 51 show a BARRIER after the reload.
            Files.writeString(heads.toPath(), Files.readString(heads.toPath()).replaceFirst("SEARCH: \"[^\"]*\"", "SEARCH: \"bm90IGEgdGV4dHVyZQ==\""));
            out = server.run("drteleport reload", "as Steve /adminhome", "as Steve /homes", "click Steve 10");
            // In this op player's grid Home 1 sits at slot 10. Its click sound must be the edited
            // bell at volume 0.5 and pitch 2.0.
            has(out, "51 BARRIER", "[Steve sound] BLOCK_NOTE_BLOCK_BELL 0.5 2.0", "[Steve] DrTeleport » Home 1 has been set");
            hasNot(out, "ENTITY_EXPERIENCE_ORB_PICKUP");
        }
    }

    @Test
    void vortexSpawnsParticlesEachTickAndScattersOnStop() throws Exception {
        try (ServerHarness server = new ServerHarness(dir)) {
            server.run("join Steve");
            Player steve = Bukkit.getPlayer("Steve");
            main.getInstance().getAnimationManager().startAnimation(steve, "firevortex");
            has(server.run("tick 10"), "[particles] world", "FLAME=");
            main.getInstance().getAnimationManager().stopAnimation(steve);
            // Particles still appear for two ticks after stopAnimation, yet none remain once 40
            // more ticks have passed.
            has(server.run("tick 2"), "[particles] world");
            server.run("tick 40");
            hasNot(server.run("tick 3"), "[particles]");
            main.getInstance().getAnimationManager().startAnimation(steve, "windvortex");
            has(server.run("tick 3"), "FALLING_SPORE_BLOSSOM=");
        }
    }
}
