/*
 * Runs an inventory-based shop driven by config/shop.yml. reload parses the file into category
 * buttons, per-category item lists with page numbers, and control slots. openCategory then draws
 * one category page into a 54-slot inventory and records the player's ViewState. handleClick reads
 * that ViewState to route a click to page navigation, category switching, quick-buy removal,
 * favouriting or purchase, and redraws one tick later through scheduleOpen. purchase charges iron,
 * gold or diamonds, enforces the tool, sword, armour and shears ownership rules, gives the item
 * and copies tool, armour and shears state into the player's session. reload must run before any
 * menu opens, because every lookup reads the maps it fills.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 商店引擎
 *
 * - 读取 config/shop.yml
 * - 自动生成分类按钮
 * - 自动分页
 * - 快捷栏收藏
 */
public class ShopManager {

    private final BedWarsBO6 plugin;

    /**
     * Both are set by reload. config also holds the __shop_cat and __shop_item sections built from
     * list-form YAML; they exist only in this in-memory object and are rebuilt from a fresh config
     * on the next reload.
     */
    private File configFile;
    private FileConfiguration config;

    private String shopTitle;
    private String quickBuyTitle;

    /** 快捷购买默认商品（shop.yml 的 quickbuy_default） */
    private final java.util.List<String> quickBuyIds = new java.util.ArrayList<>();

    // 分类按钮
    private final Map<Integer, String> slotCategories = new HashMap<>();
    /**
     * Maps a category id to its config section. The keys decide which categories loadItems reads,
     * and the sections supply button items and display names. A category with no slot is stored
     * here but never gets a button.
     */
    private final Map<String, ConfigurationSection> categorySections = new HashMap<>();

    // 控制按钮（上一页/下一页/关闭）
    private int prevSlot = 45;
    private int nextSlot = 53;
    /**
     * -1 means there is no close button; handleClick tests it only when it is zero or more.
     */
    private int closeSlot = -1;

    // 分类商品（包含页码）
    private final Map<String, List<ShopItem>> categoryItems = new HashMap<>();
    /**
     * Holds the highest zero-based page index per category. For example, items on pages 0 and 2
     * give 2. A category with no items maps to 0, which means a single page.
     */
    private final Map<String, Integer> categoryPages = new HashMap<>();

    /**
     * One configured shop entry. id keys quick-buy lists and messages and is not required to be
     * unique, because findItemById returns the first match. slot and page place the entry in the
     * category view. section carries every other field read later: material, cost, cost_type,
     * amount, action, potion and extra_material.
     */
    private static class ShopItem {
        String id;

        int slot;

        int page;
        ConfigurationSection section;
    }

    /**
     * Maps a player to the category and page last opened. An entry here marks the player as inside
     * the shop, so handleClick and the delayed reopen act only while it exists. It is removed by
     * the close button or by clearViewState.
     */
    private final Map<UUID, ViewState> viewStates = new HashMap<>();

    /**
     * Reused across redraws of the same player; openCategory overwrites both fields each time it
     * renders.
     */
    private static class ViewState {
        String categoryId;

        int page;
    }

    // 延迟刷新商店
    private final Map<UUID, String> pendingCategories = new HashMap<>();

    /**
     * Holds the page of the pending reopen, kept in step with pendingCategories. Both are removed
     * by the scheduled task.
     */
    private final Map<UUID, Integer> pendingPages = new HashMap<>();

    /**
     * Players who already have a reopen task queued. Later requests in the same tick only
     * overwrite the pending category and page, so several clicks collapse into one redraw that
     * shows the last request.
     */
    private final Set<UUID> scheduledPlayers = new HashSet<>();

    public ShopManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * Rebuilds all config-derived state from config/shop.yml, first copying the bundled default
     * there when the file is missing. The order matters. Categories load before items, because
     * items are read per category id. Items load before quick-buy defaults, because those are
     * checked against loaded item ids. Control slots keep their earlier values when the controls
     * section is absent. Player view states and pending reopens are not reset.
     */
    public void reload() {
        File dir = new File(plugin.getDataFolder(), "config");
        configFile = new File(dir, "shop.yml");

        if (!configFile.exists()) {
            plugin.saveResource("config/shop.yml", false);
        }

        config = YamlConfiguration.loadConfiguration(configFile);

        shopTitle = TextUtils.colorize(config.getString("shop_title", "&8物品商店"));
        quickBuyTitle = TextUtils.colorize(config.getString("quick_buy_title", "&8快捷购买"));

        // Clearing first means categories or items removed from the file disappear after a reload.
        // quickBuyIds is cleared separately, inside loadQuickBuyDefaults.
        slotCategories.clear();
        categorySections.clear();
        categoryItems.clear();
        categoryPages.clear();

        // 1) 分类按钮 —— 优先读 map 形式，其次兼容旧的 list 形式
        loadCategories();

        // 2) 控制
        ConfigurationSection controls = config.getConfigurationSection("controls");
        // Each slot falls back to its default when its key is missing; a missing close.slot leaves
        // the shop without a close button.
        if (controls != null) {
            prevSlot = controls.getInt("prev_page.slot", 45);
            nextSlot = controls.getInt("next_page.slot", 53);
            closeSlot = controls.getInt("close.slot", -1);
        }

        // 3) 商品
        loadItems();

        // 4) 快捷购买预设
        loadQuickBuyDefaults();

        // 5) 日志（debug 级别）
        int total = 0;
        // Totals the loaded items for the debug line only; nothing else reads this count.
        for (List<ShopItem> l : categoryItems.values()) {
            total += l.size();
        }
        plugin.debug().debug("[Shop] 载入分类 " + categoryItems.size() + " 个 / 商品 " + total + " 个");
    }

    /**
     * Fills slotCategories and categorySections. The map form wins: when categories is a section,
     * the list form is never read. In list form each entry needs an id, and its map is copied into
     * a synthetic section __shop_cat.<index>, so the rest of the class reads both forms the same
     * way. A missing or negative slot gives no button. When two categories share a slot, the later
     * one overwrites the earlier one in slotCategories.
     */
    @SuppressWarnings("unchecked")
    private void loadCategories() {
        ConfigurationSection catSection = config.getConfigurationSection("categories");
        if (catSection != null) {
            // 正确的 map 形式：categories: { warrior: {...}, ... }
            for (String id : catSection.getKeys(false)) {
                ConfigurationSection cat = catSection.getConfigurationSection(id);
                if (cat == null) {
                    continue;
                }

                // The -1 default marks a category that exists only for direct opening, with no
                // button.
                int slot = cat.getInt("slot", -1);
                if (slot >= 0) {
                    slotCategories.put(slot, id);
                }
                categorySections.put(id, cat);
            }
            return;
        }

        // 兼容旧的 list 形式
        if (config.isList("categories")) {
            List<Map<?, ?>> mapList = config.getMapList("categories");
            for (int i = 0; i < mapList.size(); i++) {
                Map<?, ?> m = mapList.get(i);
                if (m.get("id") == null) {
                    continue;
                }

                // String.valueOf lets numeric ids such as 1 become the string "1".
                String id = String.valueOf(m.get("id"));
                ConfigurationSection sec = createSection(config, "__shop_cat." + i, m);

                // toInt accepts only Number values, so a quoted slot such as "8" is treated as
                // missing.
                int slot = toInt(m.get("slot"), -1);
                if (slot >= 0) {
                    slotCategories.put(slot, id);
                }
                categorySections.put(id, sec);
            }
        }
    }

    /**
     * Builds categoryItems and categoryPages for each category id. Item entries may be a section
     * of named sub-sections or a list of maps; list entries are copied into
     * __shop_item.<category>.<index> sections. Children of the map form that are not sections are
     * skipped. A category with no items entry still gets an empty list and max page 0, so
     * openCategory shows it as one empty page.
     */
    private void loadItems() {
        Set<String> catKeys = categorySections.keySet();
        // With no categories configured, each key under items becomes a category without a button,
        // so none of them can be reached from a category click.
        if (catKeys.isEmpty()) {
            // 极端情况：没有分类时，尝试直接把 items 下所有 key 当作分类
            ConfigurationSection itemsRoot = config.getConfigurationSection("items");
            if (itemsRoot != null) {
                catKeys = itemsRoot.getKeys(false);
            }
        }

        for (String catKey : catKeys) {
            List<ShopItem> items = new ArrayList<>();
            int maxPage = 0;

            ConfigurationSection section = config.getConfigurationSection("items." + catKey);
            if (section != null) {
                for (String itemKey : section.getKeys(false)) {
                    ConfigurationSection is = section.getConfigurationSection(itemKey);
                    if (is == null) {
                        continue;
                    }
                    items.add(readItem(is));
                }
            } else if (config.isList("items." + catKey)) {
                List<?> list = config.getMapList("items." + catKey);
                for (int i = 0; i < list.size(); i++) {
                    // getMapList yields only maps, so this cast holds for every element.
                    Map<?, ?> m = (Map<?, ?>) list.get(i);
                    items.add(readItem(createSection(config, "__shop_item." + catKey + "." + i, m)));
                }
            }

            // 找最大页
            for (ShopItem si : items) {
                // The largest page seen becomes the category's last page. Item pages are not
                // checked to be contiguous, so a gap still counts towards the page total.
                if (si.page > maxPage) {
                    maxPage = si.page;
                }
            }

            categoryItems.put(catKey, items);
            categoryPages.put(catKey, maxPage);
        }
    }

    /**
     * Defaults: a missing id becomes "item", a missing slot becomes -1, and a missing page becomes
     * 0. openCategory skips slots outside 0..53, so an item without a slot is never drawn.
     */
    private ShopItem readItem(ConfigurationSection section) {
        ShopItem item = new ShopItem();
        item.id = section.getString("id", "item");
        item.slot = section.getInt("slot", -1);
        item.page = section.getInt("page", 0);
        item.section = section;
        return item;
    }

    // 创建配置段（存储 map 数据）
    private ConfigurationSection createSection(ConfigurationSection parent, String path, Map<?, ?> map) {
        // The section is created at the given path inside the loaded config and filled
        // recursively, so it behaves like a section parsed from the file.
        ConfigurationSection section = parent.createSection(path);
        fillSection(section, map);
        return section;
    }

    // 填充配置段（递归处理嵌套 map）
    @SuppressWarnings("unchecked")
    private void fillSection(ConfigurationSection section, Map<?, ?> map) {
        // Nested maps become sub-sections, so getConfigurationSection works on them (for example
        // potion). Entries with a null key or value are dropped, and lists and scalars are stored
        // unchanged.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            String key = String.valueOf(entry.getKey());
            if (entry.getValue() instanceof Map) {
                ConfigurationSection sub = section.createSection(key);
                fillSection(sub, (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    // 安全转int
    private static int toInt(Object o, int def) {
        // Fractional numbers are truncated, so 8.9 gives 8. Strings and null fall through to def.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }

        return def;
    }

    public boolean hasViewState(UUID uuid) {
        return viewStates.containsKey(uuid);
    }

    public void clearViewState(UUID uuid) {
        viewStates.remove(uuid);
    }

    /**
     * The shop always opens on the quick-buy view at page 0.
     */
    public void openShop(Player player) {
        openCategory(player, "quickbuy", 0);
    }

    /**
     * Returns the field itself rather than a copy, so a caller that edits it changes the defaults
     * until the next reload.
     */
    public java.util.List<String> getQuickBuyIds() {
        return quickBuyIds;
    }

    /**
     * Validates quickbuy_default. Each entry is trimmed, blanks are dropped, ids that match no
     * loaded item are dropped with a warning, and only the first occurrence of each id is kept, in
     * config order. It depends on categoryItems being loaded first.
     */
    private void loadQuickBuyDefaults() {
        quickBuyIds.clear();

        java.util.List<String> defaults = config.getStringList("quickbuy_default");
        if (defaults == null) {
            return;
        }

        for (String raw : defaults) {
            if (raw == null || raw.trim().isEmpty()) {
                continue;
            }
            String id = raw.trim();

            // 只允许引用存在的商品 id
            if (findItemById(id) != null) {
                if (!quickBuyIds.contains(id)) {
                    quickBuyIds.add(id);
                }
            } else {
                plugin.debug().warn("[Shop] quickbuy_default 里的商品 id 不存在，已忽略: " + id);
            }
        }
    }

    /** 打开升级菜单 */
    public void openUpgradeMenu(Player player) {
        plugin.getEnchantManager().openUpgrade(player);
    }

    /**
     * Draws one category page. The page is clamped to 0..maxPage; for example, a request for page
     * 3 when maxPage is 1 shows page 1, so prev or next past either end just redraws the edge
     * page. Drawing runs in this order: category buttons, the resource chest in slot 8, items,
     * then the bottom-row filler and arrows. A later step overwrites an earlier one on a shared
     * slot. An unknown id shows only buttons and the bottom row.
     */
    public void openCategory(Player player, String categoryId, int page) {
        // quickbuy and unknown ids normally have no entry here, so they get maxPage 0 and a single
        // page without arrows.
        int maxPage = categoryPages.containsKey(categoryId) ? categoryPages.get(categoryId) : 0;

        if (page < 0) {
            page = 0;
        }

        if (page > maxPage) {
            page = maxPage;
        }

        String title = buildTitle(categoryId, page, maxPage);
        // The inventory has 54 slots, six rows. addNavigation reserves the bottom row, 45..53, so
        // only slots 0..44 stay visible for buttons and items.
        Inventory inv = Bukkit.createInventory(null, 54, trimTitle(title));

        // 分类按钮
        for (Map.Entry<Integer, String> e : slotCategories.entrySet()) {
            ConfigurationSection cat = categorySections.get(e.getValue());
            if (cat == null) {
                continue;
            }

            // Only the button whose id equals the category being shown is drawn as selected.
            ItemStack btn = buildCategoryButton(cat, e.getValue(), e.getValue().equals(categoryId));
            inv.setItem(e.getKey(), btn);
        }

        // 资源显示
        addResourceSummary(player, inv);

        // Quick-buy shows the player's stored favourites instead of a configured item list, and it
        // ignores page.
        if ("quickbuy".equals(categoryId)) {
            fillQuickBuy(player, inv);
        } else {
            List<ShopItem> items = categoryItems.get(categoryId);
            if (items != null) {
                for (ShopItem si : items) {
                    // Only items on the current page are drawn; the rest stay in the list for the
                    // other pages.
                    if (si.page != page) {
                        continue;
                    }

                    if (si.slot < 0 || si.slot >= 54) {
                        continue;
                    }

                    // Hides pickaxes and axes that are not exactly one tier above what the player
                    // carries, so each tool line shows only its next upgrade.
                    if (resolveQuickBuyItem(player, si) == null) {
                        continue;
                    }

                    // false selects the category-view hints ("right click to add" and the shift
                    // hint) instead of the quick-buy ones.
                    ItemStack shopItem = buildQuickBuyItem(player, si, false);
                    inv.setItem(si.slot, shopItem);
                }
            }
        }

        // 上一页/下一页
        addNavigation(inv, maxPage > 0, page, maxPage);

        // The ViewState is recorded after the inventory opens.
        player.openInventory(inv);

        ViewState state = viewStates.get(player.getUniqueId());
        if (state == null) {
            state = new ViewState();
        }
        state.categoryId = categoryId;
        state.page = page;
        viewStates.put(player.getUniqueId(), state);
    }

    /**
     * Cuts titles longer than 32 characters. If the cut leaves a trailing § colour prefix, that
     * character is dropped too: a 40-character title whose 32nd character is § becomes 31
     * characters. Length counts UTF-16 chars, colour codes included.
     */
    private static String trimTitle(String title) {
        if (title == null) {
            return null;
        }

        if (title.length() > 32) {
            // 标题最长 32 字符（含颜色码 §x），避免截断在 § 符号上导致显示错误
            String trimmed = title.substring(0, 32);
            if (trimmed.endsWith(String.valueOf('§'))) {
                trimmed = trimmed.substring(0, 31);
            }

            return trimmed;
        }
        return title;
    }

    /**
     * Quick-buy uses quickBuyTitle. A known category gets the shop title with its colours stripped
     * and recoloured dark grey, then " > " and the category display name. An unknown id falls back
     * to shopTitle. The page suffix is one-based, so page 0 with maxPage 2 appends (1/3).
     */
    private String buildTitle(String categoryId, int page, int maxPage) {
        String title;

        if ("quickbuy".equals(categoryId)) {
            title = quickBuyTitle;
        } else {
            ConfigurationSection cat = categorySections.get(categoryId);
            if (cat == null) {
                title = shopTitle;
            } else {
                // 大标题（商店）+ 当前分类名（分类）
                String catName = TextUtils.colorize(cat.getString("display", categoryId));
                title = TextUtils.colorize("&8" + TextUtils.stripColors(shopTitle) + " &7> ") + catName;
            }
        }

        // 多页才显示页码
        if (maxPage > 0) {
            title = title + TextUtils.colorize(" &7(" + (page + 1) + "/" + (maxPage + 1) + ")");
        }

        return title;
    }

    /**
     * Counts the iron, gold and diamonds in the player's inventory and shows them on a chest in
     * slot 8. It is skipped when a category button uses slot 8, so the button is never
     * overwritten. Because every purchase reopens the menu, the counts are refreshed after each
     * buy.
     */
    private void addResourceSummary(Player player, Inventory inv) {
        // 槽位 8 被分类按钮占用时不显示资源
        if (slotCategories.containsKey(8)) {
            return;
        }

        int iron = ItemUtils.countItems(player.getInventory(), Material.IRON_INGOT);
        int gold = ItemUtils.countItems(player.getInventory(), Material.GOLD_INGOT);
        int diamond = ItemUtils.countItems(player.getInventory(), Material.DIAMOND);

        ItemStack summary = ItemUtils.createItem(
                Material.CHEST,
                "§e我的资源",
                new String[]{
                    "§7铁锭: §f" + iron,
                    "§7金锭: §6" + gold,
                    "§7钻石: §b" + diamond,
                    "§7",
                    "§7资源只在本小局有效"
                }
        );

        inv.setItem(8, summary);
    }

    /**
     * Builds a button from the category section through ItemUtils.loadItem. A null result becomes
     * an air stack, which leaves the slot empty. The selected category keeps its coloured name,
     * gains a "browsing" lore line and gets a level-1 durability enchantment for a glow; a failure
     * there is ignored. Other categories get a grey, colour-stripped name and a "click to switch"
     * line.
     */
    private ItemStack buildCategoryButton(ConfigurationSection section, String fallbackName, boolean selected) {
        ItemStack base = ItemUtils.loadItem(section);
        if (base == null) {
            return new ItemStack(Material.AIR);
        }

        ItemMeta meta = base.getItemMeta();
        if (meta == null) {
            return base;
        }

        String display = section.getString("display", fallbackName);
        List<String> lore = new ArrayList<>(TextUtils.colorizeList(section.getStringList("lore")));

        if (selected) {
            meta.setDisplayName(TextUtils.colorize(display));
            lore.add(ChatColor.GREEN + "← 正在浏览");
            base.setItemMeta(meta);
            // 选中的分类加附魔光效
            try {
                base.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
            } catch (Throwable ignored) {
            }
        } else {
            meta.setDisplayName(ChatColor.GRAY + TextUtils.stripColors(display));
            lore.add(ChatColor.GRAY + "点击切换分类");
            base.setItemMeta(meta);
        }

        // Meta is read back after the enchantment is added, so the lore is applied on top of the
        // stack's current state and both end up on the item.
        ItemMeta finalMeta = base.getItemMeta();
        if (finalMeta != null) {
            finalMeta.setLore(lore);
            base.setItemMeta(finalMeta);
        }

        return base;
    }

    /**
     * Fills the bottom row, 45..53, with stained-glass panes of data value 15 named " ". When the
     * category has more than one page, the prev and next slots are left for arrows instead. Arrows
     * come from controls.prev_page and controls.next_page and are greyed when the move is
     * impossible, such as prev on page 0. An arrow slot outside 0..53 is not drawn.
     */
    private void addNavigation(Inventory inv, boolean hasPages, int page, int maxPage) {
        // 填充底栏
        ItemStack filler = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 15);
        ItemMeta fm = filler.getItemMeta();
        if (fm != null) {
            fm.setDisplayName(" ");
            filler.setItemMeta(fm);
        }

        for (int i = 45; i <= 53; i++) {
            if (hasPages && (i == prevSlot || i == nextSlot)) {
                continue;
            }
            inv.setItem(i, filler);
        }

        if (!hasPages) {
            return;
        }

        ConfigurationSection prev = config.getConfigurationSection("controls.prev_page");
        ConfigurationSection next = config.getConfigurationSection("controls.next_page");

        if (prevSlot >= 0 && prevSlot < 54) {
            inv.setItem(prevSlot, buildNavArrow(prev, page > 0));
        }

        if (nextSlot >= 0 && nextSlot < 54) {
            inv.setItem(nextSlot, buildNavArrow(next, page < maxPage));
        }
    }

    // 构建导航箭头（根据是否可用变灰）
    private ItemStack buildNavArrow(ConfigurationSection section, boolean enabled) {
        // With no config section, or when loadItem returns null, a plain arrow is used.
        ItemStack arrow;
        if (section != null) {
            arrow = ItemUtils.loadItem(section);
        } else {
            arrow = new ItemStack(Material.ARROW);
        }

        if (arrow == null) {
            arrow = new ItemStack(Material.ARROW);
        }

        // Greying only touches an arrow that already has a display name: its colours are stripped
        // and it gets a grey prefix. A nameless arrow looks the same enabled or disabled.
        if (!enabled) {
            // 灰色
            if (arrow.hasItemMeta()) {
                ItemMeta meta = arrow.getItemMeta();
                if (meta.hasDisplayName()) {
                    String name = meta.getDisplayName();
                    meta.setDisplayName(ChatColor.GRAY + TextUtils.stripColors(name));
                    arrow.setItemMeta(meta);
                }
            }
        }

        return arrow;
    }

    /**
     * Places the quick-buy entries in slots 9..44 (36 slots) in list order, one per slot. Nothing
     * is drawn when the player is in no game room. handleClick maps a click back with index slot -
     * 9, so this layout and that index must stay in step.
     */
    private void fillQuickBuy(Player player, Inventory inv) {
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            return;
        }

        int slot = 9;
        for (ShopItem si : buildQuickBuyList(player)) {
            if (slot < 45) {
                inv.setItem(slot, buildQuickBuyItem(player, si, true));
            } else {
                break;
            }

            slot++;
        }
    }

    /**
     * Builds the displayed stack. The price line, or "free" when cost is 0 or less, is passed to
     * ItemUtils.loadItemWithLore. After that come the amount per click, the resources owned or
     * missing, and the click instructions last. Entries with an action are function buttons and
     * get neither resource nor click lines. Example: cost 12 iron with 5 iron owned shows "short
     * by 7".
     */
    private ItemStack buildQuickBuyItem(Player player, ShopItem si, boolean quickBuy) {
        int cost = getPrice(si, player);
        String costType = getCostType(si);
        int have = ItemUtils.countItems(player.getInventory(), costMaterial(costType));
        int amount = si.section.getInt("amount", 1);
        boolean isUpgrade = si.section.contains("action");
        String costLabel = cost > 0 ? TextUtils.colorize("&7价格: &e" + cost + " ") + costLabel(costType) : TextUtils.colorize("&7免费");

        ItemStack item = ItemUtils.loadItemWithLore(si.section, costLabel);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // 购买数量（单次点击能买几个）
        if (amount > 1) {
            lore.add(ChatColor.GRAY + "数量: " + ChatColor.WHITE + "x" + amount + " 个/次");
        }

        // 功能按钮（带 action）不显示资源与操作说明
        if (!isUpgrade) {
            // 资源需求/现有（仅可购买类商品显示）
            if (cost > 0) {
                if (have >= cost) {
                    lore.add(ChatColor.GRAY + "现有: " + ChatColor.WHITE + have + ChatColor.GRAY + " " + ChatColor.stripColor(costLabel(costType)));
                } else {
                    int lack = cost - have;
                    lore.add(ChatColor.RED + "资源不足：还差 " + lack + " " + ChatColor.stripColor(costLabel(costType)) + ChatColor.DARK_GRAY + " (现有 " + have + ")");
                }
            }

            // 操作说明（保持最后一段）
            lore.add("");
            if (quickBuy) {
                lore.add(ChatColor.GRAY + "左键购买   " + ChatColor.DARK_GRAY + "|" + ChatColor.GRAY + "   右键从快捷栏移除");
            } else {
                lore.add(ChatColor.GRAY + "左键购买   " + ChatColor.DARK_GRAY + "|" + ChatColor.GRAY + "   右键加入快捷购买");
                // The shift hint appears only in category view, and only when one click gives more
                // than one item.
                if (amount > 1) {
                    lore.add(ChatColor.GRAY + "Shift + 左键：一次买满背包");
                }
            }
        }

        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Any type other than GOLD or DIAMOND, compared case-insensitively, is shown as iron, the same
     * as costMaterial.
     */
    private String costLabel(String costType) {
        if ("GOLD".equalsIgnoreCase(costType)) {
            return ChatColor.GOLD + "金锭";
        }
        if ("DIAMOND".equalsIgnoreCase(costType)) {
            return ChatColor.AQUA + "钻石";
        }
        return ChatColor.WHITE + "铁锭";
    }

    /**
     * Obsidian is priced by the room's mode key: 4 in 2v2, 8 in 3v3, and 2 otherwise or when the
     * player is in no room. getCostType makes the currency diamonds.
     */
    private int obsidianPrice(Player player) {
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            return 2;
        }

        String size = room.getMode().getKey();
        if ("2v2".equals(size)) {
            return 4;
        }
        if ("3v3".equals(size)) {
            return 8;
        }
        return 2;
    }

    /**
     * Only an item whose id is exactly obsidian uses the mode-based price; every other item reads
     * cost, where the default 0 means free.
     */
    private int getPrice(ShopItem si, Player player) {
        if ("obsidian".equals(si.id)) {
            return obsidianPrice(player);
        }
        return si.section.getInt("cost", 0);
    }

    private String getCostType(ShopItem si) {
        if ("obsidian".equals(si.id)) {
            return "DIAMOND";
        }
        return si.section.getString("cost_type", "IRON");
    }

    /**
     * Searches all categories in order; the first id match wins. When ids repeat across
     * categories, HashMap iteration order decides which one is returned.
     */
    private ShopItem findItemById(String id) {
        for (List<ShopItem> items : categoryItems.values()) {
            for (ShopItem si : items) {
                if (si.id.equals(id)) {
                    return si;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new flat list on each call. Its order follows categoryItems iteration and then each
     * category's config order.
     */
    private java.util.List<ShopItem> allItems() {
        java.util.List<ShopItem> list = new ArrayList<>();
        for (List<ShopItem> items : categoryItems.values()) {
            list.addAll(items);
        }
        return list;
    }

    // 解析品级：不是镐/斧 → 自身；正好是下一档 → 自身；否则 → null（隐藏）。
    private ShopItem resolveQuickBuyItem(Player player, ShopItem si) {
        Material type = ItemUtils.parseMaterial(si.section.getString("material", "AIR"));
        if (!isPickaxeOrAxe(type)) {
            return si;
        }

        Material best = findBestTool(player, toolKind(type));
        int bestTier = best == null ? 0 : toolTier(best);
        int itemTier = toolTier(type);
        // With no tool of that kind carried, bestTier is 0 and only tier-1 (wood) items show.
        // Carrying a stone pickaxe (tier 2) shows only tier-3 (iron) pickaxes.
        if (itemTier == bestTier + 1) {
            return si;
        }

        return null;
    }

    // 找某类工具的下一档商品，没有则返回 null
    private ShopItem findUpgradeItem(Player player, String kind) {
        Material best = findBestTool(player, kind);
        int bestTier = best == null ? 0 : toolTier(best);
        // Returns the first item found at the next tier. When several items share that tier, as
        // stone and gold both do at 2, allItems order picks one.
        return findItemByTier(kind, bestTier + 1);
    }

    // 构建快捷栏显示列表
    private java.util.List<ShopItem> buildQuickBuyList(Player player) {
        // Reads the player's saved ids from stats, not quickBuyIds. Unknown ids are skipped. Each
        // tool kind adds at most one entry, and that entry is the player's next upgrade whatever
        // tier was favourited. The list is capped at 36 to fit slots 9..44.
        java.util.List<ShopItem> result = new ArrayList<>();
        PlayerStats stats = plugin.getStatsManager().getStats(player.getUniqueId());

        // 存储已处理的工具类型（去重）
        java.util.Set<String> seenTools = new java.util.HashSet<>();

        // 遍历快捷栏ID列表
        for (String id : stats.getQuickBuyIds()) {
            if (result.size() >= 36) {
                break; // 最多36个物品
            }

            ShopItem item = findItemById(id);
            if (item == null) {
                continue;
            }

            Material type = ItemUtils.parseMaterial(item.section.getString("material", "AIR"));

            // 如果是镐/斧，只保留下一档进阶版本
            if (isPickaxeOrAxe(type)) {
                String kind = toolKind(type);
                // A second favourited pickaxe or axe of the same kind would show the same upgrade
                // again, so only the first one counts.
                if (seenTools.contains(kind)) {
                    continue; // 该类型工具已处理过
                }
                seenTools.add(kind);

                // 找到当前最佳工具，显示下一档可购买的版本
                ShopItem upgrade = findUpgradeItem(player, kind);
                // A null here means the player already holds the top tier, or no item exists for
                // the next one.
                if (upgrade != null) {
                    result.add(upgrade);
                }
                // 如果已有最高档，不显示该工具（无法继续进阶）
            } else {
                // 非工具（如方块/羊毛），直接显示
                result.add(item);
            }
        }

        return result;
    }

    /**
     * Removes an entry on right-click in quick-buy. For a pickaxe or axe, the item shown is the
     * computed upgrade, which may not be the id stored. So every stored id of the same tool kind
     * is removed, which also clears the line from the view. Any other item removes only its own
     * id. Stats are saved and the player is told afterwards.
     */
    private void removeQuickBuyItem(Player player, ShopItem item) {
        PlayerStats stats = plugin.getStatsManager().getStats(player.getUniqueId());
        java.util.List<String> quickIds = stats.getQuickBuyIds();
        Material type = ItemUtils.parseMaterial(item.section.getString("material", "AIR"));

        if (isPickaxeOrAxe(type)) {
            String kind = toolKind(type);
            java.util.List<String> removed = new ArrayList<>();
            for (String id : quickIds) {
                ShopItem other = findItemById(id);
                if (other == null) {
                    continue;
                }
                Material otherType = ItemUtils.parseMaterial(other.section.getString("material", "AIR"));
                if (isPickaxeOrAxe(otherType) && kind.equals(toolKind(otherType))) {
                    removed.add(id);
                }
            }
            // Matches are collected first and removed together, because removing inside the loop
            // would modify quickIds while iterating it.
            quickIds.removeAll(removed);
        } else {
            quickIds.remove(item.id);
        }

        plugin.getStatsManager().saveStats(player.getUniqueId());
        player.sendMessage(plugin.getMessageManager().formatMessage("quickbuy-removed", item.id));
    }

    private ShopItem findItemByTier(String kind, int tier) {
        for (ShopItem si : allItems()) {
            Material type = ItemUtils.parseMaterial(si.section.getString("material", "AIR"));
            if (!isPickaxeOrAxe(type)) {
                continue;
            }

            if (!kind.equals(toolKind(type))) {
                continue;
            }

            if (toolTier(type) == tier) {
                return si;
            }
        }

        return null;
    }

    /**
     * Returns false only when the player has no ViewState, so the caller can tell shop clicks from
     * other clicks; every other path returns true. The checks run in a set order, which decides
     * overlaps: close, prev, next, category buttons, then the quick-buy or category item. Every
     * redraw goes through scheduleOpen rather than opening the inventory directly.
     */
    public boolean handleClick(Player player, int slot, boolean rightClick, boolean shiftClick) {
        ViewState state = viewStates.get(player.getUniqueId());
        if (state == null) {
            return false;
        }

        // 控制按钮
        if (closeSlot >= 0 && slot == closeSlot) {
            player.closeInventory();
            viewStates.remove(player.getUniqueId());
            return true;
        }

        // Prev and next are checked even on single-page views, where the slot shows filler.
        // openCategory clamps the page, so such a click just redraws the same page.
        if (slot == prevSlot) {
            scheduleOpen(player, state.categoryId, state.page - 1);

            return true;
        }

        if (slot == nextSlot) {
            scheduleOpen(player, state.categoryId, state.page + 1);

            return true;
        }

        // 分类按钮
        if (slotCategories.containsKey(slot)) {
            String newCat = slotCategories.get(slot);
            // Clicking the category already shown does nothing and needs no redraw.
            if (!newCat.equals(state.categoryId)) {
                scheduleOpen(player, newCat, 0);
            }

            return true;
        }

        // 快捷购买模式
        if ("quickbuy".equals(state.categoryId)) {
            // The list is rebuilt from the player's current stats and inventory, the same inputs
            // fillQuickBuy used, so index slot - 9 points at the entry drawn there. Clicks outside
            // 9..44 or past the list end are consumed with no effect.
            java.util.List<ShopItem> quickItems = buildQuickBuyList(player);
            int idx = slot - 9;
            if (idx >= 0 && idx < quickItems.size()) {
                ShopItem item = quickItems.get(idx);
                if (rightClick) {
                    removeQuickBuyItem(player, item);
                    scheduleOpen(player, "quickbuy", 0);
                } else {
                    purchase(player, item, shiftClick);
                    scheduleOpen(player, "quickbuy", 0);
                }
            }

            return true;
        }

        // findItemAt applies the same page, slot and tool-tier filter used when drawing, so only
        // visible items can be bought.
        ShopItem item = findItemAt(player, state.categoryId, state.page, slot);
        if (item == null) {
            return true;
        }

        // Right-click only toggles the favourite and does not redraw; the category view looks the
        // same whether or not the item is favourited.
        if (rightClick) {
            toggleQuickBuyItem(player, item);
            return true;
        }

        purchase(player, item, shiftClick);
        // The redraw refreshes resource counts, tool tiers and affordability lines after the
        // purchase.
        scheduleOpen(player, state.categoryId, state.page);
        return true;
    }

    /**
     * Records the latest target and queues at most one reopen per player, one tick later. If two
     * nexts arrive in the same tick, both are computed from the same state.page, so the view moves
     * forward one page. The task gives up if by then the player is offline or has left the shop
     * (no ViewState); otherwise it opens the last requested category and page.
     */
    private void scheduleOpen(Player player, String categoryId, int page) {
        UUID uuid = player.getUniqueId();
        pendingCategories.put(uuid, categoryId);
        pendingPages.put(uuid, page);

        if (scheduledPlayers.contains(uuid)) {
            return;
        }

        scheduledPlayers.add(uuid);
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before any checks, so a request made during or after this
                // run can queue a new task.
                scheduledPlayers.remove(uuid);

                if (!player.isOnline() || !viewStates.containsKey(uuid)) {
                    return;
                }

                Integer p = pendingPages.remove(uuid);
                String cat = pendingCategories.remove(uuid);
                if (cat == null) {
                    return;
                }

                openCategory(player, cat, p == null ? 0 : p);
            }
        }, 1L);
    }

    private ShopItem findItemAt(Player player, String categoryId, int page, int slot) {
        List<ShopItem> items = categoryItems.get(categoryId);
        if (items == null) {
            return null;
        }

        // Matches both page and slot outside the bottom row (covered by filler or arrows), then
        // applies the tool-tier visibility rule.
        for (ShopItem si : items) {
            if (si.page == page && si.slot == slot && slot < 45) {
                // 镐/斧等品级物品：不是下一档则不可点击
                if (resolveQuickBuyItem(player, si) != null) {
                    return si;
                }
            }
        }

        return null;
    }

    /**
     * Adds or removes the item id in the player's stored list. Removal always works; adding is
     * refused once the list size reaches the configured quick-buy slot count. contains is checked
     * before adding, so this path never stores a duplicate. Function buttons with an action are
     * refused with a hint.
     */
    private void toggleQuickBuyItem(Player player, ShopItem item) {
        // 某些条目本身就是“功能按钮”（比如打开强化/陷阱菜单），不加入快捷购买。
        if (item.section.contains("action")) {
            player.sendMessage(plugin.getMessageManager().formatMessage("quickbuy-hint"));
            return;
        }

        PlayerStats stats = plugin.getStatsManager().getStats(player.getUniqueId());
        java.util.List<String> itemIds = stats.getQuickBuyIds();

        if (itemIds.contains(item.id)) {
            itemIds.remove(item.id);
            player.sendMessage(plugin.getMessageManager().formatMessage("quickbuy-removed", item.id));
        } else {
            if (itemIds.size() >= plugin.getConfigManager().getQuickBuySlots()) {
                player.sendMessage(plugin.getMessageManager().formatMessage("quickbuy-full"));
                return;
            }

            itemIds.add(item.id);
            player.sendMessage(plugin.getMessageManager().formatMessage("quickbuy-added", item.id));
        }

        plugin.getStatsManager().saveStats(player.getUniqueId());
    }

    /**
     * Action entries open another menu and return before any cost. Next come room membership, the
     * material, the tool, sword, armour and shears ownership rules, and inventory space. Currency
     * is removed only after every check passes, so a refused purchase has charged nothing.
     * Afterwards tool, armour and shears state is copied into the PlayerSession, and the room's
     * trap manager reapplies enchantments.
     */
    private void purchase(Player player, ShopItem si, boolean bulk) {
        ConfigurationSection section = si.section;

        String action = section.getString("action", "");
        if ("OPEN_ENCHANT".equals(action)) {
            plugin.getEnchantManager().openEnchant(player);
            return;
        }
        if ("OPEN_UPGRADE".equals(action)) {
            plugin.getEnchantManager().openUpgrade(player);
            return;
        }
        if ("OPEN_TRAPS".equals(action)) {
            plugin.getEnchantManager().openTraps(player);
            return;
        }

        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return;
        }

        // data may be null; each later use of it is guarded.
        PlayerSession data = room.getPlayerData(player.getUniqueId());

        Material type = ItemUtils.parseMaterial(section.getString("material", "AIR"));
        // An unparsable material or air ends the purchase silently, with no message and no charge.
        if (type == null || type == Material.AIR) {
            return;
        }

        // 1) 工具进阶：只允许买“更高档”的镐/斧，已有同档或更高就提示。
        if (isPickaxeOrAxe(type)) {
            Material best = findBestTool(player, toolKind(type));
            // Example: carrying an iron pickaxe (tier 3) and buying stone (tier 2) gives the owned
            // message, while buying iron again gives the same-tool message.
            if (best != null && toolTier(best) >= toolTier(type)) {
                if (best == type) {
                    player.sendMessage(plugin.getMessageManager().formatMessage("shop-tool-same"));
                } else {
                    player.sendMessage(plugin.getMessageManager().formatMessage("shop-tool-owned", toolLabel(best), toolLabel(type)));
                }
                return;
            }
        }

        // 1.5) 剑：已有同档或更高就不许再买。
        if (isSword(type)) {
            Material bestSword = findBestSword(player);
            // Swords use the same tier table: wood 1, stone or gold 2, iron 3, diamond 4.
            if (bestSword != null && toolTier(bestSword) >= toolTier(type)) {
                player.sendMessage(plugin.getMessageManager().formatMessage("shop-sword-owned", tierName(bestSword), tierName(type)));
                return;
            }
        }

        // 1.6) 盔甲：已有更高（或同档）同槽就不能买。
        int armorSlot = armorSlot(type);
        if (armorSlot >= 0) {
            // armorSlot's index matches the getArmorContents order, boots first and helmet last.
            ItemStack worn = player.getInventory().getArmorContents()[armorSlot];
            if (worn != null && worn.getType() != Material.AIR && toolTier(worn.getType()) >= toolTier(type)) {
                player.sendMessage(plugin.getMessageManager().formatMessage("shop-armor-owned", tierName(type)));
                return;
            }
        }

        // 1.7) 剪刀只能买一把：已有就不许再买。
        if (type == Material.SHEARS && ItemUtils.countItems(player.getInventory(), Material.SHEARS) > 0) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-tool-same"));
            return;
        }

        // 1.8) 背包装不下就不让买小物品；替换已有镐/斧/剑的购买和盔甲不占新格，不该被“背包满”拦住。
        if (player.getInventory().firstEmpty() == -1
            && countFittingItems(player, type, section.getInt("amount", 1)) < 1
            && !(isPickaxeOrAxe(type) && findBestTool(player, toolKind(type)) != null)
            && !(isSword(type) && findBestSword(player) != null) && armorSlot(type) < 0) {
            // Reached only when there is no empty slot, no partly filled stack of the same
            // material has room for one purchase, and the buy neither replaces a carried tool or
            // sword nor is armour. Example: amount 16 with the only wool stack at 60 of 64 leaves
            // room for 4, and 4 / 16 = 0 purchases.
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-inv-full"));
            return;
        }

        // 2) 扣费 + 给予
        int cost = getPrice(si, player);
        String costType = getCostType(si);
        Material costMat = costMaterial(costType);
        int amount = section.getInt("amount", 1);
        // Only one purchase is checked against have here; bulk buying derives its count from have
        // afterwards.
        int have = ItemUtils.countItems(player.getInventory(), costMat);

        // 资源不足则不允许购买
        if (cost > 0 && have < cost) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-no-money", cost, costType));
            return;
        }

        // Bulk buying applies only to items that are not tools, swords or armour. Example: cost 4
        // with 30 iron owned gives 7 purchases. If space fits only 5, it becomes 5. The count is
        // capped at 32 and floored at 1. Free items start from 1 purchase.
        int times = 1;
        if (bulk && !isPickaxeOrAxe(type) && !isSword(type) && armorSlot(type) < 0) {
            // Shift 买满：可买次数 = 资源 ÷ 单价，受背包空间限制，最多 32 次。
            times = cost > 0 ? have / cost : 1;
            int cap = countFittingItems(player, type, amount);
            if (times > cap) {
                times = cap;
            }
            if (times > 32) {
                times = 32;
            }
            if (times < 1) {
                times = 1;
            }
        }

        if (cost > 0) {
            // times never exceeds have / cost, so cost * times stays within what the player holds;
            // for example 7 * 4 = 28 of 30.
            ItemUtils.removeItems(player.getInventory(), costMat, cost * times);
        }

        // The stack is loaded from the section, made unbreakable if it has durability, and
        // stripped of name and lore if it is a block.
        ItemStack give = stripBlockMeta(makeUnbreakable(ItemUtils.loadItem(section)));
        // amount is per purchase; bulk buying adds this same stack times times.
        give.setAmount(amount);

        if (section.contains("potion")) {
            ItemUtils.applyPotionSection(give, section.getConfigurationSection("potion"));
        }

        // 羊毛/陶瓦/玻璃变队色
        if (type == Material.WOOL || type == Material.STAINED_CLAY || type == Material.STAINED_GLASS || type == Material.GLASS || type == Material.THIN_GLASS) {
            // Plain glass and panes are switched to their stained forms so that the colour data
            // set next has an effect.
            if (give.getType() == Material.GLASS || give.getType() == Material.THIN_GLASS) {
                give.setType(give.getType() == Material.THIN_GLASS ? Material.STAINED_GLASS_PANE : Material.STAINED_GLASS);
            }

            // Sets the team colour data on the stack: 14 for red, 11 for blue, and 0 for a player
            // on neither team.
            give.setDurability(teamWoolDamage(player, room));
        }

        // Weaker tools of the same kind are cleared before the new one is added, so the new tool
        // is never removed.
        if (isPickaxeOrAxe(type)) {
            // 进阶：下位同类直接删除
            removeWeakerTools(player, toolKind(type), toolTier(type));
        }

        // Armour goes to its slot when better than what is worn; otherwise it is added to the
        // inventory. The ownership check above has already refused equal or higher tiers.
        if (armorSlot(give.getType()) >= 0) {
            if (!tryEquipArmor(player, give)) {
                player.getInventory().addItem(give);
            }
        } else if (isSword(give.getType())) {
            if (!trySwapSword(player, give)) {
                player.getInventory().addItem(give);
            }
        } else {
            // Each purchase adds its own clone, so addItem never receives the same stack object
            // twice.
            for (int k = 0; k < times; k++) {
                player.getInventory().addItem(give.clone());
            }
        }

        // 3) 镐/斧进阶：同步到玩家本局数据
        if (data != null && isPickaxeOrAxe(type)) {
            // The pickaxe and the axe are saved separately.
            // Either is replaced only by a strictly higher tier.
            ItemStack saved = give.clone();
            // The saved copy is the stack given, so it keeps the unbreakable flag and any meta
            // from the section.
            int tier = toolTier(saved.getType());
            if (toolKind(saved.getType()).equals("PICKAXE")) {
                if (data.getSavedPickaxe() == null || toolTier(data.getSavedPickaxe().getType()) < tier) {
                    data.setSavedPickaxe(saved);
                }
            } else {
                if (data.getSavedAxe() == null || toolTier(data.getSavedAxe().getType()) < tier) {
                    data.setSavedAxe(saved);
                }
            }
        }

        // 附属材料
        String extra = section.getString("extra_material", "");
        if (extra != null && !extra.isEmpty()) {
            Material m = ItemUtils.parseMaterial(extra);
            if (m != null) {
                ItemStack extraItem = makeUnbreakable(new ItemStack(m, amount));
                if (armorSlot(m) >= 0) {
                    if (!tryEquipArmor(player, extraItem)) {
                        player.getInventory().addItem(extraItem);
                    }
                } else {
                    player.getInventory().addItem(extraItem);
                }
            }
        }

        // 4) 记录当前护甲
        if (data != null && armorSlot(give.getType()) >= 0) {
            // Taken after every equip step, including extra_material, so the session holds the
            // final worn set.
            data.setArmor(player.getInventory().getArmorContents());
        }

        // 5) 剪刀：记录标记
        if (data != null && type == Material.SHEARS) {
            data.setShearsSaved(true);
        }

        // Enchantments are reapplied after every completed purchase, so new gear picks up the
        // room's current ones.
        room.getTrapManager().applyEnchants(player);
        // The bulk message reports totals: amount 16 over 7 purchases at 4 iron reports 112 items
        // for 28 iron.
        if (times > 1) {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-bought-max", si.id,
                amount * times, cost * times, costType));
        } else {
            player.sendMessage(plugin.getMessageManager().formatMessage("shop-bought", si.id, cost, costType));
        }
        // Resends the inventory so the client shows the changed slots.
        player.updateInventory();
    }

    // 镐/斧判定：以 _PICKAXE / _AXE 结尾
    private static boolean isPickaxeOrAxe(Material m) {
        return m != null && (m.name().endsWith("_PICKAXE") || m.name().endsWith("_AXE"));
    }

    // 工具类别：PICKAXE / AXE
    private static String toolKind(Material m) {
        // Assumes isPickaxeOrAxe already holds; any other name returns AXE.
        return m.name().endsWith("_PICKAXE") ? "PICKAXE" : "AXE";
    }

    // 品级：皮革 0 < 木 1 < 锁链/石/金 2 < 铁 3 < 钻石 4
    private static int toolTier(Material m) {
        // Shared by tools, swords and armour. Prefixes are tested in the order shown, and a name
        // matching none of them ranks 0, level with leather.
        if (m == null) {
            return 0;
        }
        String n = m.name();
        if (n.startsWith("LEATHER")) {
            return 0;
        }
        if (n.startsWith("CHAINMAIL")) {
            return 2;
        }
        if (n.startsWith("WOOD")) {
            return 1;
        }
        if (n.startsWith("STONE") || n.startsWith("GOLD")) {
            return 2;
        }
        if (n.startsWith("IRON")) {
            return 3;
        }
        if (n.startsWith("DIAMOND")) {
            return 4;
        }
        return 0;
    }

    /**
     * Returns the pickaxe label for names ending _PICKAXE and the axe label for anything else,
     * including non-tools.
     */
    private static String toolLabel(Material m) {
        if (m == null) {
            return "工具";
        }
        return m.name().endsWith("_PICKAXE") ? "镐" : "斧";
    }

    /**
     * 判断某个物品是否为镐/斧。
     */
    public static boolean isTool(Material mat) {
        // Public wrapper over the private pickaxe-or-axe name test.
        return isPickaxeOrAxe(mat);
    }

    /**
     * 镐/斧降一档：
     *   石/金 → 木；铁 → 石；钻石 → 铁。
     * 木及以下、非镐/斧返回 null。
     */
    public static Material baseTool(Material mat) {
        if (!isPickaxeOrAxe(mat)) {
            return null;
        }
        int tier = toolTier(mat);
        if (tier <= 1) {
            return null;
        }
        String kind = toolKind(mat);
        // Examples: DIAMOND_PICKAXE becomes IRON_PICKAXE, IRON_AXE becomes STONE_AXE, and GOLD_AXE
        // (tier 2) becomes WOOD_AXE. The result depends on ItemUtils.parseMaterial resolving the
        // built name.
        if (tier >= 4) {
            return ItemUtils.parseMaterial("IRON_" + kind);
        }
        if (tier == 3) {
            return ItemUtils.parseMaterial("STONE_" + kind);
        }
        return ItemUtils.parseMaterial("WOOD_" + kind);
    }

    /**
     * 把一件高档镐/斧降一档：替换材质，绿色名字并设为不可破坏。
     */
    public static ItemStack downgradeTool(ItemStack item) {
        // The new stack keeps only the amount, a green tier name and the unbreakable flag; the
        // original's enchantments and lore are not carried over. Meta failures are ignored and
        // return the stack unnamed.
        if (item == null || !isPickaxeOrAxe(item.getType())) {
            return item;
        }
        Material base = baseTool(item.getType());
        if (base == null || base == item.getType()) {
            return item;
        }
        ItemStack result = new ItemStack(base, item.getAmount());
        try {
            ItemMeta meta = result.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.GREEN + tierName(base) + toolLabel(base));
                meta.spigot().setUnbreakable(true);
                result.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }
        return result;
    }

    // 玩家当前同类最高档
    private Material findBestTool(Player player, String kind) {
        // Returns null when no tool of that kind is in the inventory contents. On equal tiers the
        // first one found is kept.
        Material best = null;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !isPickaxeOrAxe(item.getType())) {
                continue;
            }
            if (!kind.equals(toolKind(item.getType()))) {
                continue;
            }
            if (best == null || toolTier(item.getType()) > toolTier(best)) {
                best = item.getType();
            }
        }

        return best;
    }

    // 玩家当前最高档剑
    private Material findBestSword(Player player) {
        // Returns null when the inventory contents hold no sword. On equal tiers the first one
        // found is kept.
        Material best = null;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || !isSword(item.getType())) {
                continue;
            }
            if (best == null || toolTier(item.getType()) > toolTier(best)) {
                best = item.getType();
            }
        }
        return best;
    }

    // 材质品级中文名（仅文案用）
    private static String tierName(Material m) {
        // Used only in messages and names. An unmatched material returns its raw enum name.
        if (m == null) {
            return "装备";
        }
        String n = m.name();
        if (n.startsWith("LEATHER")) {
            return "皮质";
        }
        if (n.startsWith("CHAINMAIL")) {
            return "锁链";
        }
        if (n.startsWith("WOOD")) {
            return "木";
        }
        if (n.startsWith("STONE")) {
            return "石";
        }
        if (n.startsWith("GOLD")) {
            return "金";
        }
        if (n.startsWith("IRON")) {
            return "铁";
        }
        if (n.startsWith("DIAMOND")) {
            return "钻";
        }
        return n;
    }

    // 删除比目标档位低的同类镐/斧
    private void removeWeakerTools(Player player, String kind, int tier) {
        // Clears every slot holding the same tool kind at a lower tier; equal and higher tiers
        // stay.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            if (item == null || !isPickaxeOrAxe(item.getType())) {
                continue;
            }

            if (!kind.equals(toolKind(item.getType()))) {
                continue;
            }

            if (toolTier(item.getType()) < tier) {
                player.getInventory().setItem(i, null);
            }
        }
    }

    /**
     * 按堆叠上限算出背包（空格 + 同类未满的堆）还能装下多少次购买的数量。
     */
    private int countFittingItems(Player player, Material mat, int amountPerBuy) {
        // Empty slots add a full stack each, and same-material stacks add their free room.
        // Example: stack size 64, one empty slot and one stack of 60 give 68, and with amount 16
        // that is 4 purchases. Materials that do not stack count 1 per empty slot.
        int stack = Math.max(1, new ItemStack(mat).getMaxStackSize());
        int capacity = 0;
        for (ItemStack slot : player.getInventory().getContents()) {
            if (slot == null || slot.getType() == Material.AIR) {
                capacity += stack;
            } else if (slot.getType() == mat) {
                capacity += Math.max(0, stack - slot.getAmount());
            }
        }
        return capacity / Math.max(1, amountPerBuy);
    }

    // 清理方块道具信息
    private static ItemStack stripBlockMeta(ItemStack item) {
        // Items that are not blocks are returned unchanged; blocks lose any display name and lore
        // from the shop section.
        if (item == null || item.getType() == Material.AIR || !item.getType().isBlock()) {
            return item;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(null);
        meta.setLore(null);
        item.setItemMeta(meta);
        return item;
    }

    // 有耐久的物品设为不可破坏
    public static ItemStack makeUnbreakable(ItemStack item) {
        // Only items with durability are changed, and the unbreakable flag is set through the
        // spigot meta view. Any failure there is ignored and the item is returned unchanged.
        if (item == null || item.getType() == Material.AIR || item.getType().getMaxDurability() <= 0) {
            return item;
        }

        // 去耐久：统一设 Unbreakable，盔甲/镐/剑/剪刀都不再掉耐久
        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.spigot().setUnbreakable(true);
                item.setItemMeta(meta);
            }
        } catch (Throwable ignored) {
        }
        return item;
    }

    // 盔甲槽位（装备栏索引：BOOTS 0, LEGGINGS 1, CHEST 2, HELMET 3），非盔甲返回 -1
    private static int armorSlot(Material m) {
        // Decided by suffix alone; null and non-armour return -1.
        String n = m == null ? "" : m.name();
        if (n.endsWith("_HELMET")) {
            return 3;
        }
        if (n.endsWith("_CHESTPLATE")) {
            return 2;
        }
        if (n.endsWith("_LEGGINGS")) {
            return 1;
        }
        if (n.endsWith("_BOOTS")) {
            return 0;
        }
        return -1;
    }

    // 剑判定：以 _SWORD 结尾
    private static boolean isSword(Material m) {
        return m != null && m.name().endsWith("_SWORD");
    }

    // 装备到对应槽；同槽已有更高（或同档）盔甲就不替换、返回 false
    private boolean tryEquipArmor(Player player, ItemStack item) {
        // Writes into the array from getArmorContents and sets it back. The replaced piece is
        // discarded, not returned to the inventory.
        int slot = armorSlot(item.getType());
        if (slot < 0) {
            return false;
        }

        ItemStack[] armor = player.getInventory().getArmorContents();
        ItemStack worn = armor[slot];
        if (worn != null && worn.getType() != Material.AIR && toolTier(worn.getType()) >= toolTier(item.getType())) {
            return false;
        }

        armor[slot] = item;
        player.getInventory().setArmorContents(armor);
        return true;
    }

    // 物品栏已有剑则就地替换，没有剑返回 false
    private boolean trySwapSword(Player player, ItemStack item) {
        // The first sword in inventory order is overwritten in place; nothing is returned to the
        // player.
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            ItemStack slot = contents[i];
            if (slot != null && isSword(slot.getType())) {
                player.getInventory().setItem(i, item);
                return true;
            }
        }

        return false;
    }

    // 队色羊毛 damage
    private short teamWoolDamage(Player player, GameRoom room) {
        // Returns the legacy wool colour data: 14 is red and 11 is blue. A player on neither team
        // gets 0, white.
        if (room.getRedTeam().hasMember(player.getUniqueId())) {
            return 14;
        }
        if (room.getBlueTeam().hasMember(player.getUniqueId())) {
            return 11;
        }

        return 0;
    }

    /**
     * Uses the same mapping as costLabel; an unknown or missing type costs iron ingots.
     */
    private Material costMaterial(String type) {
        if ("GOLD".equalsIgnoreCase(type)) {
            return Material.GOLD_INGOT;
        }
        if ("DIAMOND".equalsIgnoreCase(type)) {
            return Material.DIAMOND;
        }
        return Material.IRON_INGOT;
    }
}
