/*
 * Decides whether a location is safe to stand in, and lets a player confirm an unsafe teleport by
 * repeating it. isSafe checks the blocks below, at the feet and at the head, and uses isHazardous
 * to reject fire, lava and similar blocks. safeTeleport returns true for a safe spot. For an
 * unsafe spot it records the time per player in a shared static map and returns false, and a
 * repeat of the same location within 60 seconds returns true.
 */
package dev.selratec.manager.utils.assets;

import dev.selratec.manager.utils.MessageUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class SafeTP {

    /**
     * Player UUID to exact Location to the time of the last refused attempt; Location equality
     * includes world, coordinates, yaw and pitch.
     */
    private static final Map<UUID, Map<Location, Long>> unsafeTeleportAttempts = new ConcurrentHashMap<>();

    /**
     * Safe means a solid block below, passable blocks at feet and head, and no hazard at any of
     * the three.
     */
    public static boolean isSafe(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return false;
        }

        Location feet = loc.clone();
        Location head = loc.clone().add(0, 1, 0);
        Location ground = loc.clone().subtract(0, 1, 0);

        Block groundBlock = ground.getBlock();
        Block feetBlock = feet.getBlock();
        Block headBlock = head.getBlock();

        // Air, water and lava below all fail here.
        if (!groundBlock.getType().isSolid()) {
            return false;
        }
        // Magma, cactus and campfires are solid, so they are checked as ground too.
        if (isHazardous(groundBlock)) return false;
        if (isHazardous(feetBlock)) return false;
        if (!feetBlock.isPassable() || !headBlock.isPassable()) return false;
        return !isHazardous(headBlock);
    }

    public static boolean safeTeleport(Player p, Location loc) {
        if (isSafe(loc)) {
            return true;
        }

        long now = System.currentTimeMillis();
        Map<Location, Long> attempts = unsafeTeleportAttempts.get(p.getUniqueId());
        if (attempts != null && attempts.containsKey(loc)) {
            long lastAttemptTime = attempts.get(loc);
            // Example: refused at 0 ms, a retry at 59999 ms passes, while one at 60000 ms is
            // refused again and restarts the window.
            if (now - lastAttemptTime < 60000) { // 60 seconds cache
                MessageUtil.sendMessage(p, "teleport.unsafe-bypassed", "");
                return true;
            }
        }

        MessageUtil.sendMessage(p, "teleport.unsafe-location", "");
        // Recording the refusal is what arms the bypass for the next request.
        unsafeTeleportAttempts.computeIfAbsent(p.getUniqueId(), k -> new HashMap<>()).put(loc, now);
        return false;
    }

    // Helper method to check if block is hazardous
    private static boolean isHazardous(Block block) {
        Material type = block.getType();
        return type == Material.LAVA ||
               type == Material.FIRE ||
               type == Material.CACTUS ||
               type == Material.MAGMA_BLOCK ||
               type == Material.CAMPFIRE ||
               Tag.CAMPFIRES.isTagged(type) ||
               type == Material.SWEET_BERRY_BUSH ||
               type == Material.POWDER_SNOW;
    }
}
