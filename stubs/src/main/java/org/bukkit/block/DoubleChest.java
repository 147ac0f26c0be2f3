// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side sharing one inventory view (the stand-in does not join chests). */
public class DoubleChest implements InventoryHolder {
    private final Chest left;

    public DoubleChest(Chest left) {
        this.left = left;
    }

    public InventoryHolder getLeftSide() {
        return left;
    }

    @Override
    public Inventory getInventory() {
        return left.getInventory();
    }
}
