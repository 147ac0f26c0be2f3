// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

/** A villager (shop keepers). */
public class Villager extends LivingEntity implements Ageable {
    private boolean ageLock;

    public Villager(Location location) {
        super(EntityType.VILLAGER, location, null);
    }

    @Override
    public void setAgeLock(boolean lock) {
        ageLock = lock;
    }
}
