// Stand-in for the Bukkit API (Player): only what the plug-in calls.
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void playSound(Location location, Sound sound, float volume, float pitch);
    int getPing();
    boolean isOp();
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    void updateCommands();
    Spigot spigot();
    /**
     * Abstract here; Bukkit's Player.Spigot is concrete and its methods throw
     * UnsupportedOperationException unless overridden.
     */
    abstract class Spigot {
        public abstract void sendMessage(BaseComponent... components);

        public abstract void sendMessage(ChatMessageType type, BaseComponent... components);
    }
}
