package dev.selratec.manager.managers;

import dev.selratec.manager.main;
import dev.selratec.manager.utils.ConsoleUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns every YAML file the plugin reads. Resource configs are checked against the copies bundled
 * in the JAR. Player data files under playerdata start empty if missing.
 */
public class ConfigManager {

    private final main plugin;
    private final File dataFolder;

    // Config files
    private FileConfiguration messagesConfig;
    private FileConfiguration headManagerConfig;
    private FileConfiguration soundsConfig;
    private FileConfiguration guiHomesConfig;
    private FileConfiguration guiWarpsConfig;
    private FileConfiguration guiTpaConfig;
    private FileConfiguration guiTeamsConfig;

    // Data files
    private FileConfiguration homesConfig;
    private File homesFile;
    private FileConfiguration warpsConfig;
    private File warpsFile;
    private FileConfiguration signaturesConfig;
    private File signaturesFile;

    public ConfigManager(main plugin) {
        this.plugin = plugin;
        this.dataFolder = plugin.getDataFolder();
        loadAllConfigs();
    }

    /**
     * Loads all config and data files into memory.
     * Resource configs are validated against their defaults from the JAR; data files are created if missing.
     */
    public void loadAllConfigs() {
        // --- Clear the log report at the start of a full load/reload ---
        ConsoleUtil.clearValidationLog();

        // saveDefaultConfig writes config.yml only when it is missing. reloadConfig then replaces
        // the cached copy so that a reload picks up edits.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();

        // --- Resource Config Files (with validation) ---
        messagesConfig = loadAndValidateResource("messages.yml");
        headManagerConfig = loadAndValidateResource("headmanager.yml");
        soundsConfig = loadAndValidateResource("sounds.yml");
        guiHomesConfig = loadAndValidateResource("gui/homes.yml");
        guiWarpsConfig = loadAndValidateResource("gui/warps.yml");
        guiTpaConfig = loadAndValidateResource("gui/tpa.yml");

        // --- Data Storage Files (can be created on first run) ---
        File playerDataFolder = new File(dataFolder, "playerdata");
        if (!playerDataFolder.exists()) {
            // The folder must exist before the data files below are created inside it.
            playerDataFolder.mkdirs();
        }
        this.homesFile = new File(playerDataFolder, "homes.yml");
        this.warpsFile = new File(playerDataFolder, "warps.yml");
        this.signaturesFile = new File(playerDataFolder, "signatures.yml");

        homesConfig = loadOrCreateDataFile(homesFile);
        warpsConfig = loadOrCreateDataFile(warpsFile);
        signaturesConfig = loadOrCreateDataFile(signaturesFile);
    }

    /**
     * Reloads the plugin's data from disk.
     */
    public void reloadAllConfigs() {
        loadAllConfigs(); // This also handles the log clearing
        try {
            homesConfig.load(homesFile);
            warpsConfig.load(warpsFile);
            signaturesConfig.load(signaturesFile);
        } catch (Exception e) {
            ConsoleUtil.logValidationFatal("playerdata", "Failed to reload player data: " + e.getMessage());
        }
    }

    /**
     * Loads a config file and validates it against the default.
     * - Uses the default in memory on syntax errors.
     * - Adds missing keys from default.
     * - Resets keys with wrong types to default.
     * - Saves the fixed config back to disk.
     */
    private FileConfiguration loadAndValidateResource(String resourcePath) {
        File file = new File(dataFolder, resourcePath);
        // Copying the bundled file first means a first run loads the shipped defaults from disk.
        if (!file.exists()) {
            plugin.saveResource(resourcePath, false);
        }

        // --- Load default config ---
        FileConfiguration defaultConfig = new YamlConfiguration();
        try (InputStream stream = plugin.getResource(resourcePath); InputStreamReader reader = new InputStreamReader(stream)) {
            if (stream == null) {
                ConsoleUtil.severe("Could not find default resource " + resourcePath + " in JAR. This is a plugin error.");
                return new YamlConfiguration();
            }
            defaultConfig.load(reader);
        } catch (Exception e) {
            ConsoleUtil.severe("Could not load default config " + resourcePath + " from JAR. This is a plugin error.");
            return new YamlConfiguration();
        }

        // --- Load user's config ---
        FileConfiguration userConfig = new YamlConfiguration();
        try {
            userConfig.load(file);
        } catch (InvalidConfigurationException e) {
            ConsoleUtil.logValidationFatal(resourcePath, "YAML syntax error. " + e.getMessage());
            // The broken file is left on disk untouched and only the in-memory settings fall back.
            // The user's edits survive until the syntax is corrected.
            return defaultConfig; // Use default config in memory if user's is broken
        } catch (IOException e) {
            ConsoleUtil.logValidationFatal(resourcePath, "Could not read file. " + e.getMessage());
            return defaultConfig;
        }

        // --- Validate and fix user's config against default ---
        // Returns true only if changes were made
        boolean modified = validateAndFix(userConfig, defaultConfig, resourcePath, "");

        // --- Save the fixed config back to disk ---
        if (modified) {
            try {
                // The file is written only when something was restored or reset, so a file that
                // validates is never rewritten.
                userConfig.save(file);
                ConsoleUtil.info("Saved auto-fixed configuration to " + resourcePath);
            } catch (IOException saveException) {
                ConsoleUtil.error("Failed to save auto-fixed config: " + resourcePath);
            }
        }

        // Keys present only in the user's file are kept. Validation only adds or resets keys that
        // the default defines.
        return userConfig;
    }

    /**
     * Recursively validates user config against default config.
     * Fixes problems by restoring from default and logs them.
     * @return true if any changes were made, false otherwise.
     */
    private boolean validateAndFix(ConfigurationSection userConfig, ConfigurationSection defaultConfig, String file, String path) {
        // getKeys(false) means each call sees a single level. Nested sections are handled by
        // recursion, with the dotted path kept for logging, e.g. "gui" then "gui.title".
        boolean modified = false;
        Set<String> defaultKeys = defaultConfig.getKeys(false);
        // Only the root returns early on an empty default. An empty nested section simply loops
        // zero times.
        if (defaultKeys.isEmpty() && path.isEmpty()) return false; // Empty default file

        for (String key : defaultKeys) {
            String fullPath = path.isEmpty() ? key : path + "." + key;

            // 1. Check if key is missing
            if (!userConfig.contains(key)) {
                // For a missing section this copies the whole default subtree in one step.
                userConfig.set(key, defaultConfig.get(key));
                ConsoleUtil.logValidationFix(file, fullPath, "Missing setting, restored from default.");
                modified = true;
                continue;
            }

            // 2. Check if types are mismatched
            if (defaultConfig.isConfigurationSection(key)) {
                if (userConfig.isConfigurationSection(key)) {
                    if (validateAndFix(userConfig.getConfigurationSection(key), defaultConfig.getConfigurationSection(key), file, fullPath)) {
                        modified = true;
                    }
                } else {
                    userConfig.set(key, defaultConfig.get(key));
                    ConsoleUtil.logValidationError(file, fullPath, "Invalid type (should be a section), reset to default.");
                    modified = true;
                }
            } else {
                if (userConfig.isConfigurationSection(key)) {
                    userConfig.set(key, defaultConfig.get(key));
                    ConsoleUtil.logValidationError(file, fullPath, "Invalid type (should be a value), reset to default.");
                    modified = true;
                } else if (!isSimilarType(userConfig.get(key), defaultConfig.get(key))) {
                    userConfig.set(key, defaultConfig.get(key));
                    ConsoleUtil.logValidationError(file, fullPath, "Invalid value type, reset to default.");
                    modified = true;
                }
            }
        }
        return modified;
    }

    /**
     * Helper to check if two objects are the same type.
     */
    private boolean isSimilarType(Object user, Object def) {
        // A null on either side counts as a mismatch, so the caller resets that key.
        if (user == null || def == null) return false;
        if (user.getClass().equals(def.getClass())) return true;
        return (user instanceof Number && def instanceof Number);
    }


    private FileConfiguration loadOrCreateDataFile(File file) {
        if (!file.exists()) {
            try {
                // If creation fails, the load below still runs and yields a config, so callers
                // never receive null.
                file.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create " + file.getName() + "!");
                e.printStackTrace();
            }
        }

        try {
            return YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load " + file.getName() + "! Creating a new one. " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * Errors are logged and swallowed. The in-memory data is kept, so after a failed save the disk
     * lags behind memory.
     */
    private void saveConfig(FileConfiguration config, File file) {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + file.getName() + "!");
            e.printStackTrace();
        }
    }

    // --- Getter and Save Methods ---
    public FileConfiguration getMessagesConfig() { return messagesConfig; }
    public FileConfiguration getHeadManagerConfig() { return headManagerConfig; }
    public FileConfiguration getSoundsConfig() { return soundsConfig; }
    public FileConfiguration getGuiHomesConfig() { return guiHomesConfig; }
    public FileConfiguration getGuiWarpsConfig() { return guiWarpsConfig; }
    public FileConfiguration getGuiTpaConfig() { return guiTpaConfig; }
    public FileConfiguration getHomesConfig() { return homesConfig; }
    public void saveHomesConfig() { saveConfig(homesConfig, homesFile); }
    public FileConfiguration getWarpsConfig() { return warpsConfig; }
    public void saveWarpsConfig() { saveConfig(warpsConfig, warpsFile); }
    public FileConfiguration getSignaturesConfig() { return signaturesConfig; }
    public void saveSignaturesConfig() { saveConfig(signaturesConfig, signaturesFile); }
}
