/*
 * Base for per-player particle effects: it holds the plugin and the player, and an active flag
 * that subclasses set in start and clear when the effect ends.
 */
package dev.selratec.manager.animations;

import dev.selratec.manager.main;

import org.bukkit.entity.Player;

public abstract class ParticleAnimation {

    protected final main plugin;
    protected final Player player;
    protected boolean active = false;

    public ParticleAnimation(main plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public abstract void start();
    public abstract void stop();

    public boolean isActive() {
        return active;
    }
}
