// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** An enchantment, known by its 1.8 name. */
public class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = register("PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment DAMAGE_ALL = register("DAMAGE_ALL", 5);
    public static final Enchantment DURABILITY = register("DURABILITY", 3);

    private final String name;
    private final int maxLevel;

    protected Enchantment(String name, int maxLevel) {
        this.name = name;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment e = new Enchantment(name, maxLevel);
        BY_NAME.put(name, e);
        return e;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static Enchantment getByName(String name) {
        // Upper-cases the name first, unlike Bukkit's case-sensitive lookup, and knows only the
        // three names registered above.
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "Enchantment[" + name + "]";
    }
}
