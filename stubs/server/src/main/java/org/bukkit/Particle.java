// Stand-in for the Bukkit API (Particle): only what the plug-in calls.
package org.bukkit;

public enum Particle {
    FLAME, LAVA, CAMPFIRE_COSY_SMOKE, LARGE_SMOKE, FALLING_SPORE_BLOSSOM, PALE_OAK_LEAVES
}
