// Stand-in for the Bukkit API (ConfigurationSection): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Paths are dotted ("a.b.c"); each dot steps into a nested section. */
public interface ConfigurationSection {
    /** Keys in insertion order; deep adds the dotted paths of nested sections too. */
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    /** A nested section comes back as a ConfigurationSection. */
    Object get(String path);
    /** Null removes the path; a ConfigurationSection or a Map is stored as a deep copy; missing sections on the way are created. */
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    boolean getBoolean(String path, boolean def);
    /** Empty (never null) when the path is not a list. */
    List<String> getStringList(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
