// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory: an ordered map whose section values are nested MemorySections. */
public class MemorySection implements ConfigurationSection {
    /**
     * Sections here have no defaults behind them, so a missing path gives the getter's def
     * argument (or null, 0, false). Bukkit would first look in the configuration's default
     * section.
     */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection) {
                for (String k : ((MemorySection) e.getValue()).getKeys(true)) out.add(e.getKey() + "." + k);
            }
        }
        return out;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** The section holding the path's last part (sections on the way made if create), or null. */
    private MemorySection holder(String[] parts, boolean create) {
        MemorySection s = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object o = s.map.get(parts[i]);
            if (!(o instanceof MemorySection)) {
                if (!create) return null;
                o = new MemorySection();
                s.map.put(parts[i], o);
            }
            s = (MemorySection) o;
        }
        return s;
    }

    @Override
    public Object get(String path) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        // The separator is always '.', whereas Bukkit takes it from the root configuration's
        // options.
        String[] parts = path.split("\\.", -1);
        MemorySection s = holder(parts, false);
        return s == null ? null : s.map.get(parts[parts.length - 1]);
    }

    @Override
    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        String[] parts = path.split("\\.", -1);
        MemorySection s = holder(parts, value != null);
        if (s == null) return;
        if (value == null) {
            s.map.remove(parts[parts.length - 1]);
        } else {
            s.map.put(parts[parts.length - 1], value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot create section at empty path");
        String[] parts = path.split("\\.", -1);
        MemorySection created = new MemorySection();
        holder(parts, true).map.put(parts[parts.length - 1], created);
        return created;
    }

    // ---------------- typed getters ----------------

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    /** The list at the path, or an empty one. */
    private List<?> list(String path) {
        return get(path) instanceof List<?> l ? l : List.of();
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Number) {
                out.add(((Number) o).intValue());
            } else if (o instanceof String) {
                try {
                    out.add(Integer.valueOf(((String) o).trim()));
                } catch (NumberFormatException ignored) {
                }
            } else if (o instanceof Character) {
                out.add((int) (Character) o);
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        for (Object o : list(path)) {
            if (o instanceof Map) out.add((Map<?, ?>) o);
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }
}
