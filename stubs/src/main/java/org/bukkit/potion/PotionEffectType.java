// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A potion effect kind, known by its 1.8 name. */
public class PotionEffectType {
    private static final Map<String, PotionEffectType> BY_NAME = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("SPEED");
    public static final PotionEffectType SLOW = register("SLOW");
    public static final PotionEffectType FAST_DIGGING = register("FAST_DIGGING");
    public static final PotionEffectType SLOW_DIGGING = register("SLOW_DIGGING");
    public static final PotionEffectType INCREASE_DAMAGE = register("INCREASE_DAMAGE");
    public static final PotionEffectType JUMP = register("JUMP");
    public static final PotionEffectType CONFUSION = register("CONFUSION");
    public static final PotionEffectType BLINDNESS = register("BLINDNESS");
    public static final PotionEffectType WEAKNESS = register("WEAKNESS");
    public static final PotionEffectType POISON = register("POISON");
    public static final PotionEffectType WITHER = register("WITHER");

    private final String name;

    protected PotionEffectType(String name) {
        this.name = name;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType t = new PotionEffectType(name);
        BY_NAME.put(name, t);
        return t;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name gives null here, unlike Bukkit, which throws IllegalArgumentException; only the
     * eleven names registered above are known, so REGENERATION, for example, also gives null.
     */
    public static PotionEffectType getByName(String name) {
        return name == null ? null : BY_NAME.get(name.toUpperCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + name + "]";
    }
}
