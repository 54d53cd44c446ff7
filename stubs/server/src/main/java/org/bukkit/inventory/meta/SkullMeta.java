// Stand-in for the Bukkit API (SkullMeta): only what the plug-in calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;
    private PlayerProfile profile;

    public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    public void setOwnerProfile(PlayerProfile newProfile) { profile = newProfile; }

    public boolean hasOwner() { return owner != null || profile != null; }
}
