// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/** Something in a world with a location; kept in its world's entity list until removed. */
public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final UUID uuid;
    private Location location;
    private Vector velocity = new Vector();
    private boolean removed;
    private int fireTicks;
    private String customName;
    private boolean customNameVisible;

    protected Entity(Location location, UUID uuid) {
        this.location = location.clone();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Moves the entity, into another world if the location says so. */
    public boolean teleport(Location to) {
        // No PlayerTeleportEvent is fired and nothing can cancel the move, even when the entity is
        // a player, unlike Bukkit.
        if (to == null || to.getWorld() == null) return false;
        World old = location.getWorld();
        location = to.clone();
        if (old != to.getWorld() && !removed) {
            if (old != null) old.removeEntity(this);
            to.getWorld().addEntity(this);
        }
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector v) {
        velocity = v.clone();
    }

    public boolean isDead() {
        return removed;
    }

    public void remove() {
        removed = true;
        if (getWorld() != null) getWorld().removeEntity(this);
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void setCustomNameVisible(boolean flag) {
        customNameVisible = flag;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", " + location + "}";
    }
}
