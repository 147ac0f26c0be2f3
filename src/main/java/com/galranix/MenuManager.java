/*
 * Loads menu definitions from config/menus.yml into per-menu slot-to-item-id maps, builds chest
 * inventories from them, and records which menu each player opened so a slot can later be resolved
 * back to an item id. loadMenus must run before any openMenu call, because config stays null until
 * then. openMenu writes the viewer record, getItemAt reads it with menuSlots, and closeMenu drops
 * it.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 菜单管理器 (config/menus.yml)
 */
public class MenuManager {

    private final BedWarsBO6 plugin;
    private File menuFile;
    private FileConfiguration config;
    /**
     * Player UUID to the id of the menu they last opened; an entry lasts until closeMenu removes
     * it.
     */
    private final Map<UUID, String> openMenus = new HashMap<>();
    // 每个菜单的 slot -> itemId 映射
    private final Map<String, Map<Integer, String>> menuSlots = new HashMap<>();

    public MenuManager(BedWarsBO6 plugin) { this.plugin = plugin; }

    public void loadMenus() {
        menuFile = new File(new File(plugin.getDataFolder(), "config"), "menus.yml");
        if (!menuFile.exists()) plugin.saveResource("config/menus.yml", false);
        config = YamlConfiguration.loadConfiguration(menuFile);
        // Cleared so a reload drops menus that were removed from the file.
        menuSlots.clear();

        ConfigurationSection menus = config.getConfigurationSection("menus");
        if (menus == null) return;
        for (String menuId : menus.getKeys(false)) {
            ConfigurationSection items = menus.getConfigurationSection(menuId + ".items");
            Map<Integer, String> slotMap = new LinkedHashMap<>();
            if (items != null) {
                for (String itemId : items.getKeys(false)) {
                    // 支持 slot: 单个 或 slots: 多个
                    if (items.isList(itemId + ".slots")) {
                        for (Integer s : items.getIntegerList(itemId + ".slots")) {
                            if (s != null && s >= 0) slotMap.put(s, itemId);
                        }
                    } else {
                        // The -1 default leaves an item with no slot key unplaced.
                        int slot = items.getInt(itemId + ".slot", -1);
                        if (slot >= 0) slotMap.put(slot, itemId);
                    }
                }
            }
            menuSlots.put(menuId, slotMap);
        }
        plugin.debug().debug("[Menu] 载入菜单 " + menuSlots.size() + " 个");
    }

    public boolean isViewing(UUID uuid) { return openMenus.containsKey(uuid); }

    public boolean openMenu(Player p, String menuId) { return openMenu(p, menuId, null); }

    public boolean openMenu(Player p, String menuId, Map<String, String> ph) {
        return openMenu(p, menuId, ph, null);
    }

    /** globalPaid: 物品ID集合; 包含的物品自动加发光 */
    public boolean openMenu(Player p, String menuId, Map<String, String> ph, Set<String> globalPaid) {
        ConfigurationSection mc = config.getConfigurationSection("menus." + menuId);
        if (mc == null) { plugin.getLogger().warning("[Menu] 菜单不存在: " + menuId); return false; }
        

        int size = mc.getInt("size", 27);
        // Any size that is not a multiple of 9 falls back to 27; size 20 becomes 27.
        if (size % 9 != 0) size = 27;

        String title = TextUtils.colorize(mc.getString("title", "&6菜单"));
        // Cut to at most 32 characters after colorizing, so colour codes count toward the limit.
        Inventory inv = Bukkit.createInventory(null, size, title.substring(0, Math.min(32, title.length())));

        Map<Integer, String> slotMap = menuSlots.get(menuId);
        if (slotMap != null) {
            for (Map.Entry<Integer, String> entry : slotMap.entrySet()) {
                ConfigurationSection ic = mc.getConfigurationSection("items." + entry.getValue());
                // Skips slots outside the inventory, such as slot 30 in a 27-slot menu.
                if (ic == null || entry.getKey() >= size) continue;
                ItemStack item = ItemUtils.loadItem(ic);
                if (ph != null && !ph.isEmpty()) item = applyPlaceholders(item, ph);
                // Matched by item id, so every slot of a multi-slot item glows.
                if (globalPaid != null && globalPaid.contains(entry.getValue())) item = ItemUtils.addGlow(item);
                inv.setItem(entry.getKey(), item);
            }
        }
        p.openInventory(inv);
        openMenus.put(p.getUniqueId(), menuId);
        plugin.debug().logFunc("openMenu()", p.getName() + " -> " + menuId);
        return true;
    }

    private ItemStack applyPlaceholders(ItemStack item, Map<String, String> ph) {
        // Items without meta are returned unchanged, with no placeholder substitution.
        if (item == null || !item.hasItemMeta()) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        String name = meta.getDisplayName();
        if (name != null) {
            // Each key replaces the text {key}. Pairs run in map iteration order, so a value that
            // itself contains a later key's braces gets substituted again.
            for (var e : ph.entrySet()) name = name.replace("{" + e.getKey() + "}", e.getValue());
            meta.setDisplayName(name);
        }
        if (meta.hasLore()) {
            List<String> newLore = new ArrayList<>();
            for (String line : meta.getLore()) {
                for (var e : ph.entrySet()) line = line.replace("{" + e.getKey() + "}", e.getValue());
                newLore.add(line);
            }
            meta.setLore(newLore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Resolves from the slot map built at load, not from the live inventory. Returns null if no
     * menu is recorded or the slot holds no configured item.
     */
    public String getItemAt(Player p, int slot) {
        String menuId = openMenus.get(p.getUniqueId());
        if (menuId == null) return null;
        Map<Integer, String> slotMap = menuSlots.get(menuId);
        if (slotMap == null) return null;
        return slotMap.get(slot);
    }

    public String getOpenMenu(UUID uuid) { return openMenus.get(uuid); }
    /**
     * Only forgets the record and leaves the player's open inventory untouched.
     */
    public void closeMenu(UUID uuid) { openMenus.remove(uuid); }
}
