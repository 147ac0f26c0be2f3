// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/**
 * A row of item slots. setItem stores a copy; getItem returns the stored stack itself (changing
 * it changes the slot); empty slots read as null.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] items;

    public Inventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (size < 0) throw new IllegalArgumentException("Size must be non-negative");
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    static boolean empty(ItemStack s) {
        return s == null || s.getType() == Material.AIR || s.getAmount() <= 0;
    }

    public ItemStack getItem(int index) {
        ItemStack s = items[index];
        if (empty(s)) {
            items[index] = null;
            return null;
        }
        return s;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) {
            if (getItem(i) == null) return i;
        }
        return -1;
    }

    /**
     * A null material finds nothing here and gives -1, whereas CraftBukkit's inventory throws on a
     * null material.
     */
    public int first(Material material) {
        for (int i = 0; i < items.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material) return i;
        }
        return -1;
    }

    public boolean contains(Material material) {
        return first(material) >= 0;
    }

    /** Fills similar stacks first, then empty slots; what does not fit is returned by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int k = 0; k < stacks.length; k++) {
            ItemStack add = stacks[k];
            if (add == null) throw new IllegalArgumentException("Item cannot be null");
            int remaining = add.getAmount();
            int max = add.getMaxStackSize();
            for (int i = 0; i < items.length && remaining > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(add) && s.getAmount() < max) {
                    int move = Math.min(remaining, max - s.getAmount());
                    s.setAmount(s.getAmount() + move);
                    remaining -= move;
                }
            }
            for (int i = 0; i < items.length && remaining > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack put = add.clone();
                    // Empty slots are filled up to the item's own stack size here, whereas
                    // CraftBukkit caps them at the inventory's maximum stack size.
                    int move = Math.min(remaining, max);
                    put.setAmount(move);
                    items[i] = put;
                    remaining -= move;
                }
            }
            if (remaining > 0) {
                ItemStack rest = add.clone();
                rest.setAmount(remaining);
                left.put(k, rest);
            }
        }
        return left;
    }

    public void clear() {
        for (int i = 0; i < items.length; i++) items[i] = null;
    }

    @Override
    public String toString() {
        return "Inventory{" + type + ", \"" + title + "\", size " + items.length + "}";
    }
}
