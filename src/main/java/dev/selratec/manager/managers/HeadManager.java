package dev.selratec.manager.managers;

import dev.selratec.manager.main;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Manages the creation and loading of custom player skulls from Base64 textures.
 * Reads texture values from `headmanager.yml`.
 */
public class HeadManager {

    private final main plugin;
    /**
     * Keyed by the Base64 texture itself rather than the config key, so two keys with the same
     * texture share one entry.
     */
    private final Map<String, ItemStack> cachedHeads = new HashMap<>();
    private FileConfiguration headConfig;

    public HeadManager(main plugin) {
        this.plugin = plugin;
        this.headConfig = plugin.getConfigManager().getHeadManagerConfig();

        // --- PRE-LOAD ALL HEADS ON STARTUP ---
        preLoadAllHeads();
    }

    /**
     * Pre-loads all heads from headmanager.yml into the cache on server start.
     */
    public void preLoadAllHeads() {
        if (headConfig == null) return;
        // This only warms the cache. Textures that fail are not cached and are retried on each
        // later request.
        for (String key : headConfig.getKeys(false)) {
            String base64 = headConfig.getString(key);
            if (base64 != null && !base64.isEmpty()) {
                try {
                    createHeadFromBase64(base64);
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to preload head for key: " + key);
                }
            }
        }
    }

    /**
     * Gets a head ItemStack using a registered key from the config.
     *
     * @param key The key for the head texture in `headmanager.yml`.
     * @return An ItemStack of the requested player head.
     */
    public ItemStack getHead(String key) {
        if (key == null) {
            plugin.getLogger().warning("Tried to get head with null key. Defaulting to PLAYER_HEAD.");
            return new ItemStack(Material.PLAYER_HEAD);
        }

        String texture = getTextureFromKey(key);
        if (texture == null) {
            plugin.getLogger().warning("No texture found for key: " + key + ". Defaulting to PLAYER_HEAD.");
            return new ItemStack(Material.PLAYER_HEAD);
        }

        return createHeadFromBase64(texture);
    }

    /**
     * "Magic String" handler for GUI icons.
     * Allows menus to use strings like "HM:KEY", "Head:KEY" or "HEAD_MANAGER_KEY",
     * otherwise the string is matched as a material name.
     *
     * @param materialString The material or custom head string.
     * @return An ItemStack of the requested head or a basic material.
     */
    public ItemStack getHeadFromMaterial(String materialString) {
        if (materialString == null) return new ItemStack(Material.PLAYER_HEAD);

        if (materialString.startsWith("HM:") || materialString.startsWith("Head:")) {
            // Everything after the first colon is the key, e.g. "HM:sword" gives "sword".
            String headKey = materialString.substring(materialString.indexOf(":") + 1);
            return getHead(headKey);
        }
        if (materialString.startsWith("HEAD_MANAGER_")) {
            // replace removes every occurrence, e.g. "HEAD_MANAGER_SWORD" gives "SWORD".
            String headKey = materialString.replace("HEAD_MANAGER_", "");
            return getHead(headKey);
        }

        Material mat = Material.matchMaterial(materialString);
        // Unknown material names fall back to a plain player head, so callers never get null.
        return new ItemStack(mat != null ? mat : Material.PLAYER_HEAD);
    }

    /**
     * Reads the Base64 texture string from the `headmanager.yml` config, trying
     * the uppercase key first and then the key as given.
     */
    private String getTextureFromKey(String key) {
        // Taken again on every lookup, so the headmanager.yml of a reload is used at once.
        this.headConfig = plugin.getConfigManager().getHeadManagerConfig();
        if (this.headConfig == null) {
            plugin.getLogger().warning("Head config is not loaded!");
            return null;
        }

        // Check the uppercase key first.
        String texture = this.headConfig.getString(key.toUpperCase());

        // If not found, check the original key as a fallback.
        if (texture == null) {
            texture = this.headConfig.getString(key);
        }

        return texture;
    }

    /**
     * Constructs a player head ItemStack from a Base64 texture string using the PlayerProfile API.
     *
     * @param base64 The Base64 string of the texture.
     * @return An ItemStack with the player head.
     */
    public ItemStack createHeadFromBase64(String base64) {
        if (cachedHeads.containsKey(base64)) {
            return cachedHeads.get(base64).clone(); // Return a clone to avoid modifying the cached version
        }

        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();

        // A missing meta yields an untextured head that is not cached.
        if (meta == null) {
            return head;
        }

        try {
            // Create a temporary player profile with a random UUID.
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());
            PlayerTextures textures = profile.getTextures();

            // Decode the texture string
            String decodedJson = new String(Base64.getDecoder().decode(base64));

            // Simple parsing to find the URL. This avoids needing a JSON library.
            int urlStartIndex = decodedJson.indexOf("\"url\":\"") + 7;
            int urlEndIndex = decodedJson.indexOf("\"", urlStartIndex);
            String textureUrl = decodedJson.substring(urlStartIndex, urlEndIndex);

            // Set the texture from the URL
            textures.setSkin(new URL(textureUrl));
            profile.setTextures(textures);

            // Apply the profile to the SkullMeta
            meta.setOwnerProfile(profile);

        } catch (MalformedURLException e) {
            plugin.getLogger().log(Level.SEVERE, "Invalid texture URL found while creating skull", e);
            // Error items are not cached, so a bad texture is logged again on every request.
            return new ItemStack(Material.BARRIER); // Return a barrier on error
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "An unexpected error occurred while creating custom skull", e);
            return new ItemStack(Material.BARRIER);
        }

        head.setItemMeta(meta);
        // The original stays in the cache and only clones leave this method. Edits to a returned
        // item never reach the cached copy.
        cachedHeads.put(base64, head); // Store the original in the cache
        return head.clone(); // Return a clone
    }
}
