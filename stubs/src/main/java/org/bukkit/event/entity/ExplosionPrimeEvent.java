// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to explode with a radius. */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {
    private float radius;

    public ExplosionPrimeEvent(Entity what, float radius) {
        super(what);
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
