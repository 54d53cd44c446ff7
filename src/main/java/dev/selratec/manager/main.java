/*
 * Plugin entry point that builds the shared managers, keeps a static instance and exposes both
 * through getters. On enable it creates the config, head, button template and animation managers
 * in that order, then the event and command managers. Homes and warps are loaded on the first
 * server tick and saved on disable. The homes, warps and teleport features are stored through
 * setters, so their getters return null until something sets them; the code here checks for null
 * before loading or saving.
 */
package dev.selratec.manager;

import dev.selratec.manager.features.Homes;
import dev.selratec.manager.features.Teleport;
import dev.selratec.manager.features.Warps;
import dev.selratec.manager.managers.AnimationManager;
import dev.selratec.manager.managers.CommandManager;
import dev.selratec.manager.managers.ConfigManager;
import dev.selratec.manager.managers.EventManager;
import dev.selratec.manager.managers.HeadManager;
import dev.selratec.manager.utils.ConsoleUtil;
import dev.selratec.manager.utils.assets.GUIButtonTemplate;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class main extends JavaPlugin {

    private static main instance;
    private ConfigManager configManager;
    private HeadManager headManager;
    private GUIButtonTemplate guiButtonTemplate;
    private AnimationManager animationManager;
    private Homes homesFeature;
    private Warps warpsFeature;
    private Teleport teleportFeature;

    @Override
    public void onEnable() {
        // Set first, so getInstance returns this plugin to anything created below.
        instance = this;

        ConsoleUtil.sendStartupLogo();

        registerManagers();

        // Loading waits for the first tick so it runs after enable has returned, and it is skipped
        // for features that were never set.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (getHomesFeature() != null) {
                    getHomesFeature().getHomeManager().loadHomes();
                }
                if (getWarpsFeature() != null) {
                    getWarpsFeature().getWarpManager().loadWarps();
                }
            }
        }.runTask(this);

        ConsoleUtil.log("&aDrTeleport Enabled!");
    }

    @Override
    public void onDisable() {
        // Saving runs only for features that were set, so without a homes feature nothing is
        // written for homes.
        if (homesFeature != null) {
            homesFeature.getHomeManager().saveHomes();
            ConsoleUtil.log("&aSuccessfully saved all player homes.");
        }

        if (warpsFeature != null) {
            warpsFeature.getWarpManager().saveWarps();
            ConsoleUtil.log("&aSuccessfully saved all warps.");
        }

        ConsoleUtil.log("&cDrTeleport Disabled!");
    }

    private void registerManagers() {
        // The button template takes the config manager, so the config manager must be created
        // before it.
        configManager = new ConfigManager(this);
        headManager = new HeadManager(this);
        guiButtonTemplate = new GUIButtonTemplate(this, configManager);
        animationManager = new AnimationManager(this);

        new EventManager(this);
        new CommandManager(this);
    }

    public static main getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public HeadManager getHeadManager() {
        return headManager;
    }

    public GUIButtonTemplate getGuiButtonTemplate() {
        return guiButtonTemplate;
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    public Homes getHomesFeature() {
        return homesFeature;
    }

    public void setHomesFeature(Homes homesFeature) {
        this.homesFeature = homesFeature;
    }

    public Warps getWarpsFeature() {
        return warpsFeature;
    }

    public void setWarpsFeature(Warps warpsFeature) {
        this.warpsFeature = warpsFeature;
    }

    public Teleport getTeleportFeature() {
        return teleportFeature;
    }

    public void setTeleportFeature(Teleport teleportFeature) {
        this.teleportFeature = teleportFeature;
    }
}
