// Stand-in for the Bukkit API (Event): only what the plug-in calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
