// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Server side: the state of a furnace, dispenser, dropper or hopper, holding its inventory. */
class ContainerState extends BlockState implements InventoryHolder {
    ContainerState(Block block) {
        super(block);
    }

    @Override
    public Inventory getInventory() {
        return getWorld().getContainerInventory(this, getX(), getY(), getZ());
    }
}
