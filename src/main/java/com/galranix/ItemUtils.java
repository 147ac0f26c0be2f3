/*
 * Builds ItemStacks from configuration sections (material, amount, data value, name, lore, leather
 * color, enchantments, potion effect) and from direct arguments. It also adds a hidden enchantment
 * glint and counts or removes materials in an inventory. loadItemWithLore layers
 * applyPotionSection and an extra lore line on top of loadItem. Text goes through
 * TextUtils.colorize, so '&' codes become colors.
 */
package com.galranix;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ItemUtils {

    /**
     * A null section gives an AIR stack. Items whose meta is null are returned with only their
     * material, amount and data value.
     */
    public static ItemStack loadItem(ConfigurationSection section) {
        if (section == null) return new ItemStack(Material.AIR);
        Material material = parseMaterial(section.getString("material", "AIR"));
        int amount = section.getInt("amount", 1);
        // The data value is cast to short, so values outside the short range wrap around.
        short data = (short) section.getInt("data", 0);
        ItemStack stack = new ItemStack(material, amount, data);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        if (section.contains("display")) {
            meta.setDisplayName(TextUtils.colorize(section.getString("display")));
        }
        if (section.contains("lore")) {
            meta.setLore(TextUtils.colorizeList(section.getStringList("lore")));
        }
        if (section.contains("color") && meta instanceof LeatherArmorMeta) {
            String hex = section.getString("color", "#FF0000").replace("#", "");
            ((LeatherArmorMeta) meta).setColor(Color.fromRGB(Integer.parseInt(hex, 16)));
        }
        // The meta is applied before the enchantments are added. Enchantments live in the meta, so
        // setting this meta afterwards would erase them.
        stack.setItemMeta(meta);
        if (section.contains("enchant")) {
            ConfigurationSection enchantSection = section.getConfigurationSection("enchant");
            if (enchantSection != null) {
                for (String enchant : enchantSection.getKeys(false)) {
                    // Keys are upper-cased before lookup, and unknown names are skipped.
                    // addUnsafeEnchantment allows levels above the normal maximum.
                    Enchantment ench = Enchantment.getByName(enchant.toUpperCase());
                    if (ench != null) {
                        stack.addUnsafeEnchantment(ench, enchantSection.getInt(enchant, 1));
                    }
                }
            }
        }
        return stack;
    }

    /**
     * 在 loadItem 后按 potion 段设置药水效果，并追加一行 lore。
     */
    public static ItemStack loadItemWithLore(ConfigurationSection section, String extraLore) {
        ItemStack stack = loadItem(section);
        if (section != null && section.contains("potion")) {
            applyPotionSection(stack, section.getConfigurationSection("potion"));
        }
        if (extraLore == null || extraLore.isEmpty()) return stack;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        List<String> lore = meta.getLore();
        if (lore == null) lore = new java.util.ArrayList<>();
        lore.add(TextUtils.colorize(extraLore));
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /** 按配置段为药水物品设置自定义药水效果 */
    public static void applyPotionSection(ItemStack stack, ConfigurationSection section) {
        if (stack == null || section == null) return;
        ItemMeta meta = stack.getItemMeta();
        if (!(meta instanceof PotionMeta)) return;
        PotionMeta pm = (PotionMeta) meta;
        PotionEffectType type = PotionEffectType.getByName(section.getString("type", "SPEED"));
        if (type == null) return;
        // Level is used directly as the amplifier, so 0 means the first level, and negative values
        // are raised to 0.
        int level = Math.max(0, section.getInt("level", 0));
        // Duration is given in seconds and converted to ticks: 30 gives 600 ticks. Zero or less
        // becomes 1 tick.
        int durationTicks = Math.max(1, section.getInt("duration", 30) * 20);
        // Clearing first makes the configured effect the only custom effect on the potion.
        pm.clearCustomEffects();
        pm.addCustomEffect(new PotionEffect(type, durationTicks, level), true);
        // Without a display key, the current name is written back.
        pm.setDisplayName(TextUtils.colorize(section.getString("display", pm.getDisplayName())));
        stack.setItemMeta(pm);
    }

    public static Material parseMaterial(String name) {
        if (name == null) return Material.AIR;
        // Tries Bukkit's matcher first. As a fallback it upper-cases the name and turns spaces
        // into underscores, so "gold block" becomes GOLD_BLOCK. Anything unrecognized becomes AIR.
        Material direct = Material.matchMaterial(name);
        if (direct != null) {
            return direct;
        }
        try {
            return Material.valueOf(name.toUpperCase().replace(" ", "_"));
        } catch (IllegalArgumentException ignored) {
            return Material.AIR;
        }
    }

    public static ItemStack createItem(Material material, String name, String... lore) {
        return createItemWithAmount(material, 1, (short) 0, name, lore);
    }

    public static ItemStack createItemWithAmount(Material material, int amount, short data, String name, String... lore) {
        ItemStack stack = new ItemStack(material, amount, data);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        meta.setDisplayName(TextUtils.colorize(name));
        // Lore is set only when at least one line is given, so an item without lore keeps its
        // default.
        if (lore != null && lore.length > 0) {
            java.util.List<String> loreList = new java.util.ArrayList<String>();
            for (String line : lore) {
                loreList.add(TextUtils.colorize(line));
            }
            meta.setLore(loreList);
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Adds a level-1 DURABILITY enchantment for the glint and hides it with HIDE_ENCHANTS. If
     * adding the flag throws, the glint is still applied. Null and AIR stacks come back unchanged.
     */
    public static ItemStack addGlow(ItemStack stack) {
        if (stack == null || stack.getType() == Material.AIR) return stack;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        meta.addEnchant(Enchantment.DURABILITY, 1, true);
        try {
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        } catch (Throwable ignored) {
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Sums the amounts of every stack of the material, whatever its data value.
     */
    public static int countItems(org.bukkit.inventory.Inventory inv, Material material) {
        int count = 0;
        for (ItemStack stack : inv.getContents()) {
            if (stack != null && stack.getType() == material) {
                count += stack.getAmount();
            }
        }
        return count;
    }

    public static boolean removeItems(org.bukkit.inventory.Inventory inv, Material material, int amount) {
        int remaining = amount;
        // Checking the total first means nothing is removed when there is too little.
        if (countItems(inv, material) < amount) return false;

        ItemStack[] contents = inv.getContents();
        // Works through the slots in order, clearing whole stacks and then shrinking the last one.
        // Removing 5 from stacks of 3 and 4 clears the first and leaves 2 in the second.
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack == null || stack.getType() != material) continue;
            if (stack.getAmount() <= remaining) {
                remaining -= stack.getAmount();
                inv.setItem(i, null);
            } else {
                stack.setAmount(stack.getAmount() - remaining);
                remaining = 0;
            }
        }
        return remaining == 0;
    }
}
