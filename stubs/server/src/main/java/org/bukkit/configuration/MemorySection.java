// Stand-in for the Bukkit API (MemorySection): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: an ordered map whose values are plain values, lists or nested sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        Object current = this;
        for (String part : path.isEmpty() ? new String[0] : path.split("\\.", -1)) {
            current = current instanceof MemorySection section ? section.map.get(part) : null;
        }
        return current;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            for (String part : path.substring(0, dot).split("\\.", -1)) {
                Object next = parent.map.get(part);
                if (!(next instanceof MemorySection)) {
                    if (value == null) return;
                    next = new MemorySection();
                    parent.map.put(part, next);
                }
                parent = (MemorySection) next;
            }
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            parent.map.remove(key);
        } else {
            // Lists are stored as copies, so later changes to the caller's list do not show here,
            // unlike Bukkit, which stores the value it is given.
            parent.map.put(key, copyOf(value));
        }
    }

    /** Sections and maps become new sections (deep copies); lists are copied; other values are kept. */
    protected static Object copyOf(Object value) {
        if (value instanceof ConfigurationSection section) {
            MemorySection copy = new MemorySection();
            section.getKeys(false).forEach(key -> copy.map.put(key, copyOf(section.get(key))));
            return copy;
        }
        if (value instanceof Map<?, ?> source) {
            MemorySection copy = new MemorySection();
            source.forEach((key, item) -> {
                if (item != null) copy.map.put(String.valueOf(key), copyOf(item));
            });
            return copy;
        }
        return value instanceof List<?> list ? new ArrayList<>(list) : value;
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    @Override
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
