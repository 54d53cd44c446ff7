// Stand-in for the Bukkit API (PluginManager): only what the plug-in calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    /** Every public @EventHandler method with one Event parameter becomes a handler. */
    void registerEvents(Listener listener, Plugin plugin);
    /** Calls, in registration order, the handlers of the event's own class (not those of its superclasses). */
    void callEvent(Event event);
}
