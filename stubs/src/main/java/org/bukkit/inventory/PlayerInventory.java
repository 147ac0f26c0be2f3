// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * A player's 36 slots (0-8 hotbar), four armour slots and the held hotbar slot. Indexes 36-39 of
 * getItem/setItem are the armour (boots, leggings, chestplate, helmet).
 */
public class PlayerInventory extends Inventory {
    private final ItemStack[] armor = new ItemStack[4];
    private int heldSlot;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 36, "container.inventory");
    }

    @Override
    public HumanEntity getHolder() {
        return (HumanEntity) super.getHolder();
    }

    @Override
    public ItemStack getItem(int index) {
        if (index >= 36 && index < 40) {
            ItemStack s = armor[index - 36];
            return empty(s) ? null : s;
        }
        return super.getItem(index);
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index >= 36 && index < 40) {
            armor[index - 36] = empty(item) ? null : item.clone();
        } else {
            super.setItem(index, item);
        }
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) out[i] = getItem(36 + i);
        return out;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, items != null && i < items.length ? items[i] : null);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    public ItemStack getItemInHand() {
        return getItem(heldSlot);
    }

    public void setItemInHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    /** Empties the 36 slots and the armour. */
    @Override
    public void clear() {
        super.clear();
        for (int i = 0; i < 4; i++) armor[i] = null;
    }
}
