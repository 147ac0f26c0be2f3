// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.material.Bed;
import org.bukkit.material.MaterialData;

/** A copy of a block's type and data that is written back by update(). */
public class BlockState {
    private final Block block;
    private Material type;
    private byte data;

    public BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
        this.data = block.getData();
    }

    public Block getBlock() {
        return block;
    }

    public World getWorld() {
        return block.getWorld();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public Material getType() {
        return type;
    }

    public MaterialData getData() {
        return type == Material.BED_BLOCK ? new Bed(data) : new MaterialData(type, data);
    }

    public void setData(MaterialData md) {
        this.data = md.getData();
    }

    public boolean update() {
        return update(false);
    }

    public boolean update(boolean force) {
        return update(force, true);
    }

    /** Writes the snapshot back; unless forced, only when the block still has the snapshot's type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != type) return false;
        block.getWorld().setBlockRaw(block.getX(), block.getY(), block.getZ(), type, data);
        return true;
    }

    @Override
    public String toString() {
        return "BlockState{" + block + " -> " + type + ":" + data + "}";
    }
}
