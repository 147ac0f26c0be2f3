// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items: type, amount, durability (data) and meta; enchantments live in the meta. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this(type, amount, (short) 0);
    }

    public ItemStack(Material type, int amount, short durability) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
        this.durability = durability;
    }

    public ItemStack(ItemStack other) {
        this(other.type, other.amount, other.durability);
        this.meta = other.meta == null ? null : other.meta.clone();
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        if (meta != null) meta = ItemMeta.forType(type, meta);
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public short getDurability() {
        return durability;
    }

    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (a fresh one of the type's kind if none was set). */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? ItemMeta.forType(type, null) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Any meta is accepted and converted to the type's kind, air included, and true is always
        // returned; Bukkit returns false and leaves the stack unchanged when the meta does not fit
        // the type.
        this.meta = itemMeta == null ? null : ItemMeta.forType(type, itemMeta);
        return true;
    }

    private ItemMeta meta() {
        if (meta == null) meta = ItemMeta.forType(type, null);
        return meta;
    }

    public void addUnsafeEnchantment(Enchantment ench, int level) {
        meta().addEnchant(ench, level, true);
    }

    public int removeEnchantment(Enchantment ench) {
        int level = getEnchantmentLevel(ench);
        if (meta != null) meta.removeEnchant(ench);
        return level;
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Same type, durability and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return o.type == type && o.durability == durability && hasItemMeta() == o.hasItemMeta()
                && (!hasItemMeta() || meta.equals(o.meta));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        // The meta is left out of the hash here, whereas Bukkit's ItemStack mixes the meta's hash
        // in; equal stacks still hash alike.
        return (type.hashCode() * 31 + amount) * 31 + durability;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + (durability != 0 ? ":" + durability : "") + " x " + amount
                + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
