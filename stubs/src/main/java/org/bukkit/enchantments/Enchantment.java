// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** An enchantment, known by its 1.8 name. */
public class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new LinkedHashMap<>();

    public static final Enchantment PROTECTION_ENVIRONMENTAL = register("PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment PROTECTION_FIRE = register("PROTECTION_FIRE", 4);
    public static final Enchantment PROTECTION_FALL = register("PROTECTION_FALL", 4);
    public static final Enchantment PROTECTION_EXPLOSIONS = register("PROTECTION_EXPLOSIONS", 4);
    public static final Enchantment PROTECTION_PROJECTILE = register("PROTECTION_PROJECTILE", 4);
    public static final Enchantment THORNS = register("THORNS", 3);
    public static final Enchantment DAMAGE_ALL = register("DAMAGE_ALL", 5);
    public static final Enchantment KNOCKBACK = register("KNOCKBACK", 2);
    public static final Enchantment FIRE_ASPECT = register("FIRE_ASPECT", 2);
    public static final Enchantment DIG_SPEED = register("DIG_SPEED", 5);
    public static final Enchantment DURABILITY = register("DURABILITY", 3);
    public static final Enchantment ARROW_DAMAGE = register("ARROW_DAMAGE", 5);
    public static final Enchantment ARROW_KNOCKBACK = register("ARROW_KNOCKBACK", 2);
    public static final Enchantment ARROW_FIRE = register("ARROW_FIRE", 1);
    public static final Enchantment ARROW_INFINITE = register("ARROW_INFINITE", 1);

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

    public String getName() {
        return name;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public static Enchantment getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "Enchantment[" + name + "]";
    }
}
