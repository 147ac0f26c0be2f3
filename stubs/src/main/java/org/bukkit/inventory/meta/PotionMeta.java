// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.potion.PotionEffect;

/** Meta of a potion: its custom effects. */
public class PotionMeta extends ItemMeta {
    private List<PotionEffect> effects = new ArrayList<>();

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).getType() == effect.getType()) {
                // Overwriting with an identical effect still reports true here, whereas
                // CraftBukkit returns false when amplifier, duration and ambience all match.
                if (!overwrite) return false;
                effects.set(i, effect);
                return true;
            }
        }
        effects.add(effect);
        return true;
    }

    public boolean clearCustomEffects() {
        boolean changed = !effects.isEmpty();
        effects.clear();
        return changed;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta m = (PotionMeta) super.clone();
        m.effects = new ArrayList<>(effects);
        return m;
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && effects.equals(((PotionMeta) o).effects);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + effects.hashCode();
    }
}
