// Stand-in for the Bukkit API (OfflinePlayer): only what the plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null for a player the server has never seen. */
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
