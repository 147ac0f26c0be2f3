// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import org.bukkit.Location;

/** Lit TNT; it explodes when its fuse runs out as the server ticks. */
public class TNTPrimed extends Entity {
    private int fuseTicks = 80;

    public TNTPrimed(Location location) {
        super(location, null);
    }

    public int getFuseTicks() {
        return fuseTicks;
    }

    public void setFuseTicks(int ticks) {
        fuseTicks = ticks;
    }
}
