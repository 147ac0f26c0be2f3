// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** What a player has open: a top inventory above their own. Raw slots count the top first. */
public class InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public int countSlots() {
        return top.getType() == InventoryType.CRAFTING ? 45 : top.getSize() + 36;
    }

    /** The inventory a raw slot belongs to (null outside). */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return null;
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The index inside getInventory(rawSlot): the hotbar follows the 27 upper player slots. */
    public int convertSlot(int rawSlot) {
        if (top.getType() == InventoryType.CRAFTING) {
            if (rawSlot >= 5 && rawSlot <= 8) return 39 - (rawSlot - 5);
            if (rawSlot >= 36) return rawSlot - 36;
            return rawSlot;
        }
        if (rawSlot < top.getSize()) return rawSlot;
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    public InventoryType.SlotType getSlotType(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) return InventoryType.SlotType.OUTSIDE;
        if (top.getType() == InventoryType.CRAFTING) {
            if (rawSlot == 0) return InventoryType.SlotType.RESULT;
            if (rawSlot < 5) return InventoryType.SlotType.CRAFTING;
            if (rawSlot < 9) return InventoryType.SlotType.ARMOR;
            return rawSlot >= 36 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        }
        if (rawSlot < top.getSize()) return InventoryType.SlotType.CONTAINER;
        return rawSlot - top.getSize() >= 27 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    public ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        if (inv == null) return null;
        return inv.getItem(convertSlot(rawSlot));
    }

    public void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv == null) return;
        inv.setItem(convertSlot(rawSlot), item);
    }
}
