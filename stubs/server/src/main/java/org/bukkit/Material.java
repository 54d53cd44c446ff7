// Stand-in for the Bukkit API (Material): only what the plug-in calls.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(false), BEDROCK(true), STONE(true), GRASS_BLOCK(true), DIRT(true), WATER(false), LAVA(false), FIRE(false),
    CACTUS(true), MAGMA_BLOCK(true), CAMPFIRE(true), SOUL_CAMPFIRE(true), SWEET_BERRY_BUSH(false), POWDER_SNOW(false),
    PLAYER_HEAD(true), BARRIER(true), GRAY_STAINED_GLASS_PANE(false), BLACK_STAINED_GLASS_PANE(false),
    LIME_STAINED_GLASS_PANE(false), RED_STAINED_GLASS_PANE(false), GREEN_STAINED_GLASS_PANE(false),
    ORANGE_STAINED_GLASS_PANE(false), YELLOW_STAINED_GLASS_PANE(false), LIGHT_BLUE_STAINED_GLASS_PANE(false),
    OAK_SIGN(false), COMPASS(false), ENDER_PEARL(false), CLOCK(false), NAME_TAG(false), BOOK(false), WRITABLE_BOOK(false),
    MAP(false), FILLED_MAP(false), PAPER(false), GRAY_DYE(false), LIME_DYE(false), RED_DYE(false), RED_BED(true),
    LIME_BED(true), GREEN_CONCRETE(true), RED_CONCRETE(true), EMERALD(false), REDSTONE(false), OAK_DOOR(true),
    IRON_DOOR(true), ARROW(false), SPYGLASS(false), CHEST(true), ENDER_CHEST(true), BEACON(true), NETHER_STAR(false),
    DIAMOND(false), GOLD_INGOT(false), IRON_BARS(false), TORCH(false), OAK_LEAVES(true), GLASS(true);

    private final boolean solid;

    Material(boolean solid) { this.solid = solid; }

    /**
     * A fixed flag per constant here, rather than derived from block properties as in Bukkit.
     */
    public boolean isSolid() { return solid; }

    /** Case-insensitive, with or without "minecraft:"; null if unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, where Bukkit's matchMaterial rejects it with an exception.
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key.replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
