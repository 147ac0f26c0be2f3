// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** A position in a world; reads and writes go to the world's block map. */
public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.getTypeAt(x, y, z);
    }

    public byte getData() {
        return world.getDataAt(x, y, z);
    }

    public void setType(Material type) {
        setType(type, true);
    }

    public void setType(Material type, boolean applyPhysics) {
        world.setBlockRaw(x, y, z, type, (byte) 0);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y, z + face.getModZ());
    }

    /** A snapshot of type and data; containers are Chest (or another InventoryHolder state). */
    public BlockState getState() {
        switch (getType()) {
            case CHEST:
            case TRAPPED_CHEST:
                return new Chest(this);
            case FURNACE:
            case BURNING_FURNACE:
            case DISPENSER:
            case DROPPER:
            case HOPPER:
                return new ContainerState(this);
            default:
                return new BlockState(this);
        }
    }

    @Override
    public String toString() {
        return "Block{" + world.getName() + " " + x + "," + y + "," + z + " " + getType() + "}";
    }
}
