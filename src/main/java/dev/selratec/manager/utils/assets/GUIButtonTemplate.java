package dev.selratec.manager.utils.assets;

import dev.selratec.manager.main;
import dev.selratec.manager.managers.ConfigManager;
import dev.selratec.manager.managers.HeadManager;
import dev.selratec.manager.utils.ConsoleUtil;
import dev.selratec.manager.utils.MessageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Handles building of GUI buttons from configuration files.
 */
public class GUIButtonTemplate {
    
    private final main plugin;
    private final ConfigManager configManager;
    private final HeadManager headManager;
    private final Map<String, ButtonTemplate> templateCache;
    
    public GUIButtonTemplate(main plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.headManager = plugin.getHeadManager();
        this.templateCache = new HashMap<>();
    }
    
    /**
     * Creates a button from GUI configuration with automatic placeholder replacement.
     *
     * @param configType The type of config: "homes", "warps", "tpa"
     * @param buttonPath The path to the button config
     * @param player     The player this button is for
     * @param placeholders Variable number of placeholder pairs [key, value, key, value, ...]
     * @return The created ItemStack
     */
    public ItemStack createButton(String configType, String buttonPath, Player player, String... placeholders) {
        return createButton(configType, buttonPath, player, null, placeholders);
    }
    
    /**
     * Creates a button from GUI configuration with a specific target player for "TARGET" material.
     *
     * @param configType The type of config: "homes", "warps", "tpa"
     * @param buttonPath The path to the button config
     * @param player     The player this button is displayed to
     * @param target     The player whose skull to show if material is TARGET (can be null)
     * @param placeholders Variable number of placeholder pairs
     * @return The created ItemStack
     */
    public ItemStack createButton(String configType, String buttonPath, Player player, OfflinePlayer target, String... placeholders) {
        FileConfiguration guiConfig;
        
        // Any configType other than "homes" or "warps" uses the tpa config.
        if (configType.equals("homes")) {
            guiConfig = configManager.getGuiHomesConfig();
        } else if (configType.equals("warps")) {
            guiConfig = configManager.getGuiWarpsConfig();
        } else {
            guiConfig = configManager.getGuiTpaConfig();
        }

        ConfigurationSection config = guiConfig.getConfigurationSection(buttonPath);
        
        // A missing section yields a plain stone item and a console warning, so a broken config
        // does not stop the GUI from opening.
        if (config == null) {
            ConsoleUtil.warn(String.format("Button path '%s' in %s GUI config is missing.", buttonPath, configType));
            return new ItemStack(Material.STONE);
        }
        
        // No "material" key means STONE.
        String materialName = config.getString("material", "STONE");
        ItemStack item = getItemFromMaterial(materialName, player, target);
        // Guards against the head lookup returning null.
        if (item == null) {
            return new ItemStack(Material.STONE);
        }

        ItemMeta meta = item.getItemMeta();
        
        String name = config.getString("name", "");
        // Placeholders are replaced before colour codes are translated, so & codes inside
        // placeholder values are coloured too.
        name = processPlaceholders(name, placeholders);
        meta.setDisplayName(MessageUtil.color(name));
        
        List<String> lore = config.getStringList("lore");
        // An empty or absent lore list leaves the item's existing lore, for example from a head,
        // untouched.
        if (!lore.isEmpty()) {
            List<String> processedLore = new ArrayList<>();
            for (String loreItem : lore) {
                String processed = processPlaceholders(loreItem, placeholders);
                processedLore.add(MessageUtil.color(processed));
            }
            meta.setLore(processedLore);
        }
        
        // Runs after the lore is set, so the glow line is always the last lore line.
        if (config.getBoolean("glow", false)) {
            addGlow(meta);
        }
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Accepts PLAYER, TARGET, HM:key, Head:key, HEAD_MANAGER_key or a Bukkit material name; only
     * PLAYER and TARGET ignore case.
     */
    private ItemStack getItemFromMaterial(String materialName, Player player, OfflinePlayer target) {
        if (materialName.equalsIgnoreCase("PLAYER")) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            meta.setOwningPlayer(player);
            head.setItemMeta(meta);
            return head;
        }
        
        // A null target gives a head with no owner.
        if (materialName.equalsIgnoreCase("TARGET")) {
            ItemStack head = new ItemStack(Material.PLAYER_HEAD);
            if (target != null) {
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                meta.setOwningPlayer(target);
                head.setItemMeta(meta);
            }
            return head;
        }

        if (materialName.startsWith("HM:") || materialName.startsWith("Head:")) {
            // Takes everything after the first colon: "HM:arrow" gives "arrow".
            String headKey = materialName.substring(materialName.indexOf(":") + 1);
            return headManager.getHead(headKey);
        }
        
        if (materialName.startsWith("HEAD_MANAGER_")) {
            // replace removes every occurrence, so "HEAD_MANAGER_NEXT" gives "NEXT".
            return headManager.getHead(materialName.replace("HEAD_MANAGER_", ""));
        }
        
        // matchMaterial also accepts lowercase and "minecraft:"-prefixed names.
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
            plugin.getLogger().warning("Unknown material: " + materialName + ". Defaulting to STONE.");
            return new ItemStack(Material.STONE);
        }
        
        return new ItemStack(material);
    }
    
    /**
     * Marks an item meta as glowing by appending a blank lore line.
     *
     * @param meta The item meta to add glow to
     */
    private void addGlow(ItemMeta meta) {
        // getLore can be null when the item has no lore yet.
        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }
        // A reset followed by white renders as an empty line.
        lore.add(ChatColor.RESET + "" + ChatColor.WHITE);
        meta.setLore(lore);
    }
    
    /**
     * Processes placeholders in a string by replacing them with provided values.
     *
     * @param text The text containing placeholders
     * @param placeholders Variable number of placeholder pairs
     * @return The text with placeholders replaced
     */
    private String processPlaceholders(String text, String... placeholders) {
        // Pairs are applied in order, so text produced by one replacement can be matched by a
        // later key; an odd trailing key is ignored.
        if (text == null || placeholders.length == 0) return text;
        
        for (int i = 0; i < placeholders.length; i += 2) {
            if (i + 1 < placeholders.length) {
                // Literal replacement of every occurrence, not a regex.
                text = text.replace(placeholders[i], placeholders[i + 1]);
            }
        }
        return text;
    }
    
    /**
     * Clears the template cache (for reloads).
     */
    public void clearCache() {
        templateCache.clear();
        ConsoleUtil.info("GUI Button cache cleared.");
    }
    
    /**
     * Holds button template data.
     */
    public static class ButtonTemplate {
        private final String material;
        private final String name;
        private final List<String> lore;
        private final boolean glow;
        
        public ButtonTemplate(String material, String name, List<String> lore, boolean glow) {
            this.material = material;
            this.name = name;
            this.lore = lore;
            this.glow = glow;
        }
        
        public String getMaterial() {
            return material;
        }
        
        public String getName() {
            return name;
        }
        
        public List<String> getLore() {
            return lore;
        }
        
        public boolean isGlow() {
            return glow;
        }
    }
}
