package dev.selratec.manager.utils;

import dev.selratec.manager.main;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * A utility class for playing sounds.
 */
public class SoundUtil {

    /**
     * Plays a sound to a player from the configuration file.
     *
     * @param player        The player to play the sound to.
     * @param soundCategory The category of the sound in sounds.yml.
     */
    public static void playSound(Player player, String soundCategory) {
        playSound(player.getLocation(), soundCategory, player);
    }

    /**
     * Plays a sound at a location from the configuration file.
     *
     * @param location      The location to play the sound at.
     * @param soundCategory The category of the sound in sounds.yml.
     */
    public static void playSound(Location location, String soundCategory) {
        // This overload plays the sound at the location, which other players can hear.
        playSound(location, soundCategory, null);
    }

    /**
     * Entry format is NAME[:volume[:pitch]]; "BLOCK_NOTE_BLOCK_PLING:0.5" gives volume 0.5 and the
     * default pitch 1.0.
     */
    private static void playSound(Location location, String soundCategory, Player player) {
        // Read on every play, so a reload's new sounds.yml is used at once.
        FileConfiguration soundsConfig = main.getInstance().getConfigManager().getSoundsConfig();
        if (soundsConfig == null) {
            ConsoleUtil.warn("sounds.yml is not loaded. Cannot play sound: " + soundCategory);
            return;
        }

        String soundString = soundsConfig.getString(soundCategory);
        // A missing or empty key means "no sound" and is not logged.
        if (soundString == null || soundString.isEmpty()) return;

        String[] parts = soundString.split(":");
        Sound sound;
        float volume = 1.0f;
        float pitch = 1.0f;

        try {
            // Upper-cased so lowercase names in sounds.yml still match the enum.
            sound = Sound.valueOf(parts[0].toUpperCase());
            if (parts.length > 1) volume = Float.parseFloat(parts[1]);
            if (parts.length > 2) pitch = Float.parseFloat(parts[2]);
        } catch (IllegalArgumentException e) {
            ConsoleUtil.warn("Invalid sound in sounds.yml: " + soundString);
            return;
        }

        // With a player only that player hears it; without one it is played in the world for
        // everyone nearby.
        if (player != null) {
            player.playSound(location, sound, volume, pitch);
        } else {
            location.getWorld().playSound(location, sound, volume, pitch);
        }
    }
}
