// Stand-in for the Bukkit API (Tag): only what the plug-in calls.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> CAMPFIRES = m -> m == Material.CAMPFIRE || m == Material.SOUL_CAMPFIRE;
    boolean isTagged(T item);
}
