// Stand-in for the Bukkit API (World): only what the plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.generator.WorldInfo;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);
    /** The y of the highest block that is not air. */
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    int getMaxHeight();
    WorldBorder getWorldBorder();
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
