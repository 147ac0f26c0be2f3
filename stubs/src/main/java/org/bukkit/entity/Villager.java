// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

/** A villager (shop keepers). */
public class Villager extends LivingEntity {
    private boolean ageLock;

    public Villager(Location location) {
        super(location, null);
    }

    public void setAgeLock(boolean lock) {
        ageLock = lock;
    }
}
