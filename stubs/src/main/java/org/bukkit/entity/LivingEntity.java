// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health and potion effects. Health reaching 0 is death. */
public class LivingEntity extends Entity {
    private double health = 20;
    private double maxHealth = 20;
    private boolean removeWhenFarAway = true;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Player killer;

    protected LivingEntity(Location location, UUID uuid) {
        super(location, uuid);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double value) {
        if (value < 0 || value > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + value + ")");
        }
        boolean wasAlive = health > 0;
        health = value;
        if (wasAlive && value <= 0) onHealthZero();
    }

    /** Server side: sets health without the range check or death. */
    public void setHealthRaw(double value) {
        health = Math.max(0, Math.min(maxHealth, value));
    }

    /** Server side: what happens when health reaches 0 (a non-player is removed). */
    protected void onHealthZero() {
        remove();
    }

    public double getMaxHealth() {
        return maxHealth;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    /** Without force an effect of the same type already present is kept. */
    public boolean addPotionEffect(PotionEffect effect, boolean force) {
        if (effects.containsKey(effect.getType()) && !force) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    /** Server side: counts effect durations down by one tick, dropping expired ones. */
    public void tickPotionEffects() {
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() <= 1) {
                effects.remove(e.getType());
            } else {
                effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(),
                        e.isAmbient(), e.hasParticles()));
            }
        }
    }

    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    public Player getKiller() {
        return killer;
    }

    /** Server side: the player credited with the last death. */
    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
