/*
 * Keeps at most one running particle animation per player, keyed by the player's UUID. Starting an
 * animation stops and discards the player's current one, builds a vortex for a recognised name,
 * then starts and records it, while stopping removes the entry before halting it.
 */
package dev.selratec.manager.managers;

import dev.selratec.manager.animations.ParticleAnimation;
import dev.selratec.manager.animations.VortexAnimation;
import dev.selratec.manager.main;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Particle;
import org.bukkit.entity.Player;

public class AnimationManager {

    private final main plugin;
    private final Map<UUID, ParticleAnimation> activeAnimations = new HashMap<>();

    public AnimationManager(main plugin) {
        this.plugin = plugin;
    }

    public void startAnimation(Player player, String name) {
        // Runs even for an unknown name, so such a request still ends the player's current
        // animation.
        stopAnimation(player);
        ParticleAnimation anim = null;
        // Matched case-insensitively, so "FireVortex" selects the fire branch below.
        if (name.equalsIgnoreCase("windvortex")) {
            anim = new VortexAnimation(plugin, player,
                    new VortexAnimation.VParticleType(Particle.FALLING_SPORE_BLOSSOM),
                    new VortexAnimation.VParticleType(Particle.FALLING_SPORE_BLOSSOM),
                    new VortexAnimation.VParticleType(Particle.PALE_OAK_LEAVES));
        } else if (name.equalsIgnoreCase("firevortex")) {
            anim = new VortexAnimation(plugin, player,
                    new VortexAnimation.VParticleType(Particle.FLAME),
                    new VortexAnimation.VParticleType(Particle.LAVA),
                    new VortexAnimation.VParticleType(Particle.CAMPFIRE_COSY_SMOKE),
                    new VortexAnimation.VParticleType(Particle.LARGE_SMOKE));
        }
        if (anim != null) {
            anim.start();
            activeAnimations.put(player.getUniqueId(), anim);
        }
    }

    public void stopAnimation(Player player) {
        // Removing first means a second stop call finds nothing and does nothing.
        ParticleAnimation anim = activeAnimations.remove(player.getUniqueId());
        if (anim != null) {
            anim.stop();
        }
    }
}
