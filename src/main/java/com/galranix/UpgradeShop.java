/*
 * Builds and runs a six-row team upgrade chest menu with four tabs in its top row: sharpness,
 * protection, haste and traps. reload reads config/enchant.yml into the tab map, per-type tier
 * lists and an optional trap setting, and it must run before any menu opens so the tabs exist.
 * openMenu finds the player's red or blue team, draws the tab row, then draws either the next
 * enchant tier or the trap item. handleClick maps raw slots back to tab switches or purchases,
 * which it hands to the room's TrapManager, and then asks scheduleReopen to redraw. The three
 * UUID-keyed maps and set hold each player's current tab and pending redraw across these calls.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * 团队升级商店 GUI（Tab：锋利/保护/急迫/陷阱 + 升级按钮）
 */
public class UpgradeShop {
    // --- Menu Structure ---
    private static final String[] menuTabs = {"SHARPNESS", "PROTECTION", "HASTE", "TRAP"};

    private final BedWarsBO6 plugin;
    /**
     * Raw title with & codes; buildMenuTitle strips its colors and appends the tab label, so
     * colors set here never show.
     */
    private String menuTitle = "&8团队升级商人 &7(每小局)";

    // 档位加价（团队升级商店）：默认开启。每队每多 1 人再 +step（默认 2）
    private boolean costScaling = true;
    /**
     * Extra diamonds per team member beyond the first; reload clamps it to zero or more.
     */
    private int costStep = 2;

    // 商品配置（从 enchant.yml 读取）
    private final Map<String, MenuTab> tabs = new LinkedHashMap<>();
    /**
     * Every loaded tier in config order; only read by reload to build enchantsByType.
     */
    private final List<TeamEnchant> enchants = new ArrayList<>();
    /**
     * Tiers keyed by upper-cased type, each list sorted by level ascending, so a search finds the
     * lowest matching level first and the last entry is the highest tier.
     */
    private final Map<String, List<TeamEnchant>> enchantsByType = new HashMap<>();
    /**
     * Null when enchant.yml has no traps.trap section, which hides the trap item and makes clicks
     * on slot 22 do nothing.
     */
    private TrapConfig trap;

    // --- State ---
    private final Map<UUID, String> openMenus = new HashMap<>();    // 玩家打开的 tab
    /**
     * Holds only the latest requested tab per player; a later request before the tick replaces an
     * earlier one.
     */
    private final Map<UUID, String> pendingTab = new HashMap<>();   // 下 tick 重开时要切到的 tab
    /**
     * Cleared inside the scheduled task itself, so a new reopen can be scheduled once the previous
     * one has run.
     */
    private final Set<UUID> reopenScheduled = new HashSet<>();      // 防止重复调度

    /** Tab Item Data */
    private static class MenuTab {
        /**
         * Null or AIR icons are replaced by addDefaultTab for the four built-in keys.
         */
        Material icon;
        String displayName;
        List<String> lore = new ArrayList<>();
    }

    /** Team Enchant Item Data */
    private static class TeamEnchant {
        Material material;
        String displayName;
        String type;        // SHARPNESS / PROTECTION / HASTE
        /**
         * Tier this entry sells; a team whose stat is n is offered the entry whose level is n + 1.
         */
        int level;
        /**
         * Only read to add the top-tier notice after purchase; it does not limit which levels are
         * offered.
         */
        int maxLevel;
        /**
         * Base price before per-member scaling in calculateEnchantCost.
         */
        int cost;
        List<String> lore = new ArrayList<>();
    }

    /** Trap Item Data */
    private static class TrapConfig {
        Material material;
        String displayName;
        int maxCount;           // 最大数量，默认 4
        List<String> lore = new ArrayList<>();
    }

    // --- Constructor ---

    public UpgradeShop(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    // --- Configuration Loading ---

    /**
     * 从 config/enchant.yml 读取团队升级配置
     */
    public void reload() {
        // The file sits in a config subfolder of the plugin data folder; when it is absent, the
        // bundled copy is written there first without overwriting.
        File enchantFile = new File(new File(plugin.getDataFolder(), "config"), "enchant.yml");
        if (!enchantFile.exists()) {
            plugin.saveResource("config/enchant.yml", false);
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(enchantFile);

        // 读取基础配置
        this.menuTitle = config.getString("team_upgrade_title", menuTitle);
        // Missing keys default to scaling on with step 2; a negative step is clamped to 0, which
        // makes every tier cost its base price.
        this.costScaling = config.getBoolean("mode_cost.enabled", true);
        this.costStep = Math.max(0, config.getInt("mode_cost.step", 2));
        plugin.debug().debug("[Shop] 团队升级价格: " + (costScaling
                ? "各级 cost + 每队每多 1 人 +" + costStep + " 钻"
                : "已关闭档位加价（所有档位同价）"));

        // Clearing first makes reload repeatable, so entries removed from the file do not linger
        // from the previous load.
        tabs.clear();
        enchants.clear();
        enchantsByType.clear();

        // 读取标签页配置
        ConfigurationSection tabsSection = config.getConfigurationSection("tabs");
        if (tabsSection != null) {
            for (String tabKey : tabsSection.getKeys(false)) {
                ConfigurationSection tabSection = tabsSection.getConfigurationSection(tabKey);
                if (tabSection == null) continue;

                MenuTab tab = new MenuTab();
                tab.displayName = tabSection.getString("display", tabKey);
                tab.icon = ItemUtils.parseMaterial(tabSection.getString("material", ""));
                tab.lore = TextUtils.colorizeList(tabSection.getStringList("desc"));
                // Keys are upper-cased, so a lowercase sharpness section still matches the
                // built-in SHARPNESS key that the tab row uses.
                tabs.put(tabKey.toUpperCase(), tab);
            }
        }

        // 添加默认TAB（如果配置文件中没定义）
        addDefaultTab("SHARPNESS", "&a锋利", Material.DIAMOND_SWORD);
        addDefaultTab("PROTECTION", "&a保护", Material.DIAMOND_CHESTPLATE);
        addDefaultTab("HASTE", "&a急迫", Material.GOLD_PICKAXE);
        addDefaultTab("TRAP", "&c团队陷阱", Material.TRIPWIRE_HOOK);

        // 读取附魔配置
        ConfigurationSection enchantsSection = config.getConfigurationSection("enchants");
        if (enchantsSection != null) {
            for (String enchantKey : enchantsSection.getKeys(false)) {
                ConfigurationSection eSection = enchantsSection.getConfigurationSection(enchantKey);
                if (eSection == null) continue;

                TeamEnchant ench = new TeamEnchant();
                ench.material = ItemUtils.parseMaterial(eSection.getString("material", "DIAMOND"));
                // A tier whose material is null or AIR is dropped entirely rather than shown with
                // a fallback.
                if (ench.material == null || ench.material == Material.AIR) continue;

                ench.displayName = eSection.getString("display", enchantKey);
                // Upper-cased to match the tab keys, which double as the team stat names passed to
                // getStat.
                ench.type = eSection.getString("type", "SHARPNESS").toUpperCase();
                ench.level = eSection.getInt("level", 1);
                ench.maxLevel = eSection.getInt("max_level", 1);
                ench.cost = eSection.getInt("cost", 1);
                ench.lore = TextUtils.colorizeList(eSection.getStringList("lore"));
                enchants.add(ench);
            }
        }

        // 按类型分组并排序
        for (TeamEnchant ench : enchants) {
            List<TeamEnchant> list = enchantsByType.get(ench.type);
            if (list == null) {
                list = new ArrayList<>();
                enchantsByType.put(ench.type, list);
            }
            list.add(ench);
        }
        for (List<TeamEnchant> list : enchantsByType.values()) {
            Collections.sort(list, new Comparator<TeamEnchant>() {
                public int compare(TeamEnchant o1, TeamEnchant o2) {
                    // Subtraction comparator on level; tiers with equal levels keep config order
                    // because Collections.sort is stable, and the next-tier search then picks the
                    // first of them.
                    return o1.level - o2.level;  // 按等级从低到高排序
                }
            });
        }

        // 读取陷阱配置（trap：陷阱）
        trap = null;
        ConfigurationSection trapSection = config.getConfigurationSection("traps.trap");
        if (trapSection != null) {
            TrapConfig trapConfig = new TrapConfig();
            trapConfig.material = ItemUtils.parseMaterial(trapSection.getString("material", "TRIPWIRE_HOOK"));
            if (trapConfig.material == null || trapConfig.material == Material.AIR) {
                trapConfig.material = Material.TRIPWIRE_HOOK;  // 默认绊线钩
            }
            trapConfig.displayName = trapSection.getString("display", "&c团队陷阱");
            trapConfig.maxCount = trapSection.getInt("max", 4);  // 默认最多 4 个
            trapConfig.lore = TextUtils.colorizeList(trapSection.getStringList("lore"));
            trap = trapConfig;
        }
    }

    /**
     * Ensures a built-in key exists with a usable icon and name; a configured tab keeps its own
     * values except where its icon is null or AIR or its name is null or empty.
     */
    private void addDefaultTab(String key, String displayName, Material icon) {
        MenuTab tab = tabs.get(key);
        if (tab == null) {
            tab = new MenuTab();
            tab.displayName = displayName;
            tab.icon = icon;
            tabs.put(key, tab);
        }
        if (tab.icon == null || tab.icon == Material.AIR) {
            tab.icon = icon;
        }
        if (tab.displayName == null || tab.displayName.isEmpty()) {
            tab.displayName = displayName;
        }
    }

    // --- Menu Display ---

    public void openEnchant(Player player) {
        // Both enchant entry points land on the sharpness tab.
        openMenu(player, "SHARPNESS");
    }

    public void openUpgrade(Player player) {
        openMenu(player, "SHARPNESS");
    }

    /** 打开陷阱标签页 */
    public void openTraps(Player player) {
        openMenu(player, "TRAP");
    }

    /**
     * 打开指定标签页
     */
    public void openMenu(Player player, String tabKey) {
        if (player == null) return;
        // Unknown keys fall back to SHARPNESS, which reload always adds.
        if (!tabs.containsKey(tabKey)) tabKey = "SHARPNESS";

        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return;
        }

        // 获取玩家队伍
        TeamData team = null;
        // Only the red and blue teams are checked; a room member on neither gets the not-in-room
        // message.
        if (room.getRedTeam().hasMember(player.getUniqueId())) {
            team = room.getRedTeam();
        } else if (room.getBlueTeam().hasMember(player.getUniqueId())) {
            team = room.getBlueTeam();
        }
        if (team == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return;
        }

        // 创建菜单（6 行：第一行标签页，下方为商品）
        Inventory inv = Bukkit.createInventory(null, 54, truncateTitle(buildMenuTitle(tabKey)));

        // 填充标签页
        for (int i = 0; i < menuTabs.length; i++) {
            // Tab icons take slots 0 to 3 in menuTabs order; handleClick maps the same indices
            // back to tab keys.
            String tTab = menuTabs[i];
            ItemStack tabIcon = createTabItem(team, tTab, tTab.equals(tabKey));
            inv.setItem(i, tabIcon);
        }

        // 填充商品
        if ("TRAP".equals(tabKey)) {
            fillTrapMenu(inv, team, player);
        } else {
            fillEnchantMenu(inv, team, player, tabKey, room);
        }

        player.openInventory(inv);
        // Recorded only after the inventory opens, so handleClick reads the tab now on screen.
        openMenus.put(player.getUniqueId(), tabKey);
    }

    private String buildMenuTitle(String tabKey) {
        MenuTab tab = tabs.get(tabKey);
        String label = tab != null ? TextUtils.colorize(tab.displayName) : TextUtils.colorize(tabKey);
        // Any colors in the configured title are stripped and replaced with dark gray; the colored
        // tab label follows a gray arrow.
        return TextUtils.colorize("&8" + TextUtils.stripColors(menuTitle) + " &7> ") + label;
    }

    /** 将标题截断至最多 32 字符 */
    private static String truncateTitle(String raw) {
        if (raw == null) return null;
        // Example: a 33-character title keeps its first 32; if the 32nd character is §, the cut
        // moves back to 31 so no bare color prefix is left at the end.
        if (raw.length() <= 32) return raw;
        String t = raw.substring(0, 32);
        // 避免截断 § 颜色码前缀
        if (t.endsWith(String.valueOf('§'))) t = t.substring(0, 31);
        return t;
    }

    private ItemStack createTabItem(TeamData team, String tabKey, boolean selected) {
        MenuTab tab = tabs.get(tabKey);
        // A tab missing from the map shows as plain paper with no name or lore.
        if (tab == null) return new ItemStack(Material.PAPER);

        ItemStack item = new ItemStack(tab.icon != null ? tab.icon : Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        List<String> lore = new ArrayList<>();
        if (selected) {
            meta.setDisplayName(TextUtils.colorize(tab.displayName));
            lore.add(ChatColor.GREEN + "← 正在查看");
        } else {
            // Unselected tabs lose their configured colors and show in gray.
            meta.setDisplayName(ChatColor.GRAY + (TextUtils.stripColors(tab.displayName)));
            lore.add(ChatColor.GRAY + "点击切换");
        }
        String status = describeTabStatus(team, tabKey);
        if (status != null && !status.isEmpty()) lore.add(status);
        meta.setLore(lore);
        item.setItemMeta(meta);
        if (selected) {
            // An unbreaking enchant gives the selected tab a glint; any failure is ignored so the
            // icon still shows.
            try { item.addUnsafeEnchantment(Enchantment.DURABILITY, 1); } catch (Throwable ignored) {}
        }
        return item;
    }

    private String describeTabStatus(TeamData team, String tabKey) {
        if ("SHARPNESS".equals(tabKey)) {
            int lvl = team.getStat("SHARPNESS");
            // Sharpness only reports bought or not bought, whatever the stat's exact value.
            return lvl > 0 ? ChatColor.GREEN + "已购买 锋利 I" : ChatColor.GRAY + "尚未购买";
        }
        if ("PROTECTION".equals(tabKey)) {
            int lvl = team.getStat("PROTECTION");
            // Example: a protection stat of 2 prints a green 2/4 and 0 prints a gray 0/4; the /4
            // here and /2 below are fixed text, not read from the tiers.
            return (lvl > 0 ? ChatColor.GREEN : ChatColor.GRAY) + "保护 " + lvl + "/4";
        }
        if ("HASTE".equals(tabKey)) {
            int lvl = team.getStat("HASTE");
            return (lvl > 0 ? ChatColor.GREEN : ChatColor.GRAY) + "急迫 " + lvl + "/2";
        }
        // TRAP：已购陷阱数 / 上限
        int upgradeLevel = team.getUpgradeLevel();
        // The cap shown falls back to 4 when no trap section was loaded.
        return (upgradeLevel > 0 ? ChatColor.GREEN : ChatColor.GRAY) + "陷阱 " + upgradeLevel + "/" + (trap == null ? 4 : trap.maxCount);
    }

    /** 填充附魔菜单（只显示下一级按钮） */
    private void fillEnchantMenu(Inventory inv, TeamData team, Player player, String tabKey, GameRoom room) {
        // The tab must exist in the map; openMenu's fallback to SHARPNESS ensures that.
        MenuTab tab = tabs.get(tabKey);
        ItemStack tabIcon = new ItemStack(tab.icon != null ? tab.icon : Material.PAPER);
        ItemMeta tabMeta = tabIcon.getItemMeta();
        if (tabMeta != null) {
            List<String> lore = new ArrayList<>(tab.lore);
            lore.add("");
            lore.add(describeTabStatus(team, tabKey));
            tabMeta.setDisplayName(TextUtils.colorize(tab.displayName));
            tabMeta.setLore(lore);
            tabIcon.setItemMeta(tabMeta);
        }
        // Slot 9 is the first cell of the second row, just under the tab bar.
        inv.setItem(9, tabIcon); // 第二行左侧：标签页图标

        List<TeamEnchant> tabEnchants = enchantsByType.get(tabKey);
        // Tabs with no configured tiers show only the slot 9 icon.
        if (tabEnchants == null || tabEnchants.isEmpty()) return;

        int diamonds = countDiamonds(player);
        int currentLevel = team.getStat(tabKey);

        // 查找下一级附魔
        TeamEnchant nextEnch = null;
        for (TeamEnchant ench : tabEnchants) {
            // Example: stat 1 finds the level 2 tier; stat 3 with tiers 1 to 3 finds none.
            if (ench.level == currentLevel + 1) {
                nextEnch = ench;
                break;
            }
        }
        // 如果当前已满级，显示最高级作为提示
        TeamEnchant displayEnch = nextEnch != null ? nextEnch : tabEnchants.get(tabEnchants.size() - 1);
        int finalCost = calculateEnchantCost(room, displayEnch);
        // slotOf(0, 1) is slot 22, the centre of the third row; handleClick checks the same slot.
        inv.setItem(slotOf(0, 1), createEnchantItem(team, diamonds, displayEnch, finalCost));
    }

    /** 档位加价信息（团队升级商店） */
    public int calculateEnchantCost(GameRoom room, TeamEnchant ench) {
        if (ench == null) return 0;
        if (!costScaling) {
            return ench.cost; // 关闭时：不加价
        }
        int n = 1;
        if (room != null && room.getMode() != null) {
            // A team size of 0 or less is treated as 1, so the size term never goes negative.
            n = Math.max(1, room.getMode().getTeamSize());
        }
        int added = costStep * (n - 1);
        // The floor at 0 keeps a negative configured cost from yielding a negative price.
        return Math.max(0, ench.cost + added);
    }

    /** 填充陷阱菜单 */
    private void fillTrapMenu(Inventory inv, TeamData team, Player player) {
        // Tab 标签（第二行左侧）
        MenuTab tabConfig = tabs.get("TRAP");
        // The TRAP tab is always present because reload adds it through addDefaultTab.
        ItemStack tabIcon = new ItemStack(tabConfig.icon != null ? tabConfig.icon : Material.PAPER);
        ItemMeta tabMeta = tabIcon.getItemMeta();
        if (tabMeta != null) {
            List<String> lore = new ArrayList<>(tabConfig.lore);
            lore.add("");
            lore.add(describeTabStatus(team, "TRAP"));
            tabMeta.setDisplayName(TextUtils.colorize(tabConfig.displayName));
            tabMeta.setLore(lore);
            tabIcon.setItemMeta(tabMeta);
        }
        inv.setItem(9, tabIcon); // 第二行左侧：Tab 标签

        // 无陷阱配置则不显示商品
        if (trap == null || trap.material == null) {
            return;
        }

        // 第三行中间：陷阱商品
        int currentCount = team.getUpgradeLevel();  // 已购陷阱数
        int diamonds = countDiamonds(player);
        // The displayed price is count + 1, so 2 traps bought shows 3 diamonds; costScaling plays
        // no part here.
        int nextCost = currentCount + 1;  // 第一颗 1 钻，依次 +1

        // Stack size mirrors traps owned, kept between 1 and the maximum; 0 bought shows 1, and 6
        // bought with max 4 shows 4.
        int displayCount = Math.min(Math.max(currentCount, 1), trap.maxCount);
        ItemStack item = new ItemStack(trap.material, displayCount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        meta.setDisplayName(TextUtils.colorize(trap.displayName));
        List<String> lore = new ArrayList<>();
        for (String line : trap.lore) {
            // Both {n} and {cost} become the next price.
            lore.add(line.replace("{n}", String.valueOf(nextCost)).replace("{cost}", String.valueOf(nextCost)));
        }
        lore.add("");
        // The full check comes first, so a maxed team sees the limit message even with enough
        // diamonds.
        if (currentCount >= trap.maxCount) {
            lore.add(ChatColor.RED + "陷阱已满（最多 " + trap.maxCount + " 个）");
        } else if (diamonds < nextCost) {
            lore.add(ChatColor.GRAY + "下一个花费: " + ChatColor.AQUA + nextCost + " 钻石");
            lore.add(ChatColor.RED + "钻石不足，还差 " + (nextCost - diamonds) + " 颗（现有 " + diamonds + "）");
        } else {
            lore.add(ChatColor.GRAY + "下一个花费: " + ChatColor.AQUA + nextCost + " 钻石");
            lore.add(ChatColor.GREEN + "点击购买（全队生效）");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);

        // 第三行中间槽位
        inv.setItem(22, item);
    }

    /** 创建附魔商品物品 */
    private ItemStack createEnchantItem(TeamData team, int diamonds, TeamEnchant ench, int displayCost) {
        int currentLevel = team.getStat(ench.type);
        boolean purchased = currentLevel >= ench.level;
        // purchased means the team stat has reached this tier and isNextLevel means the tier is
        // exactly one above it; any other tier is drawn locked.
        boolean isNextLevel = !purchased && ench.level == currentLevel + 1; // 是下一级

        // Stack size shows the tier level, kept within 1 to 64.
        ItemStack item = new ItemStack(ench.material, Math.min(Math.max(ench.level, 1), 64));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        List<String> lore = new ArrayList<>();

        if (purchased) {
            meta.setDisplayName(TextUtils.colorize(ench.displayName));
            lore.addAll(ench.lore);
            lore.add("");
            lore.add(ChatColor.GREEN + "已购买（当前已生效）");
            if (ench.level >= ench.maxLevel) {
                lore.add(ChatColor.YELLOW + "已达最高等级");
            }
        } else if (isNextLevel) {
            meta.setDisplayName(TextUtils.colorize(ench.displayName));
            lore.addAll(ench.lore);
            lore.add("");
            // Compares against the scaled price passed in, not the base cost.
            if (diamonds < displayCost) {
                lore.add(ChatColor.RED + "花费: " + ChatColor.RED + displayCost + " 钻石");
                lore.add(ChatColor.RED + "钻石不足，还差 " + (displayCost - diamonds) + " 颗（现有 " + diamonds + "）");
            } else {
                lore.add(ChatColor.GRAY + "花费: " + ChatColor.AQUA + displayCost + " 钻石");
                lore.add(ChatColor.GREEN + "点击购买（全队生效）");
            }
        } else {
            // 锁定状态
            meta.setDisplayName(ChatColor.GRAY + TextUtils.stripColors(ench.displayName));
            lore.add(ChatColor.GRAY + "需先购买上一级");
        }

        meta.setLore(lore);
        item.setItemMeta(meta);

        // 已购买物品显示附魔效果
        if (purchased) {
            try{
                item.addUnsafeEnchantment(Enchantment.DURABILITY, 1);
            } catch (Throwable ignored) {}
        }

        return item;
    }

    /** 商品槽位（中间列）：col 为 1 时位于第三行，否则位于第 rowOffset + 2 行 */
    private int slotOf(int rowOffset, int col) {
        // Example: slotOf(0, 1) gives row 2, slot 22; slotOf(0, 0) gives row 1, slot 13; slotOf(1,
        // 0) also gives slot 22.
        int row = (col == 1 ? 2 : rowOffset + 1);
        return row * 9 + 4; // 中间列
    }

    /** 统计背包中的钻石数量 */
    private int countDiamonds(Player player) {
        return ItemUtils.countItems(player.getInventory(), Material.DIAMOND);
    }

    // --- State Query ---

    public boolean isViewing(UUID uuid) {
        return openMenus.containsKey(uuid);
    }

    public void forgetMenu(UUID uuid) {
        // Removing the entry makes handleClick ignore further clicks and makes any pending reopen
        // skip.
        openMenus.remove(uuid);
    }

    // --- Click Handling ---

    /** 处理点击 */
    public void handleClick(Player player, int rawSlot) {
        UUID uuid = player.getUniqueId();
        // Clicks from players with no recorded menu are ignored.
        if (!openMenus.containsKey(uuid)) return;

        GameRoom room = plugin.getGameManager().getPlayerRoom(uuid);
        if (room == null) {
            // A player no longer in a room has the menu closed rather than acted on.
            player.closeInventory();
            return;
        }

        // 标签页点击
        if (rawSlot >= 0 && rawSlot < menuTabs.length) {
            String targetTab = menuTabs[rawSlot];
            String currentTab = openMenus.get(uuid);
            if (!targetTab.equals(currentTab)) {
                scheduleReopen(player, targetTab);
            }
            return;
        }

        // 商品点击
        String tabKey = openMenus.get(uuid);
        if (tabKey == null) return;
        TrapManager mgr = room.getTrapManager();

        if ("TRAP".equals(tabKey)) {
            // Only slot 22 buys, and only when a trap config is loaded; the purchase itself is
            // handed to TrapManager.buyTrap.
            if (trap != null && rawSlot == 22) {
                mgr.buyTrap(player);
                // Reopening the same tab redraws the count and price after the purchase.
                scheduleReopen(player, tabKey);
            }
            return;
        }

        List<TeamEnchant> tabEnchants = enchantsByType.get(tabKey);
        if (tabEnchants == null) return;
        // Team lookup mirrors openMenu: red first, then blue, else the click is dropped.
        TeamData team = room.getRedTeam().hasMember(uuid)
                ? room.getRedTeam()
                : room.getBlueTeam().hasMember(uuid)
                ? room.getBlueTeam()
                : null;
        if (team == null) return;

        int currentLevel = team.getStat(tabKey);

        // 查找下一级
        TeamEnchant nextEnch = null;
        // The next tier is found from the team's current stat, so a click always targets the tier
        // after the current level, even if the shown item was drawn before a teammate's purchase.
        for (TeamEnchant ench : tabEnchants) {
            if (ench.level == currentLevel + 1) {
                nextEnch = ench;
                break;
            }
        }

        // A maxed team has no next tier, so clicks on slot 22 do nothing.
        if (nextEnch != null && rawSlot == slotOf(0, 1)) {
            int finalCost = calculateEnchantCost(room, nextEnch);
            // The price is recomputed with the same scaling as the display before it is passed to
            // TrapManager with type, level and name.
            mgr.upgradeEnchant(player, nextEnch.type, nextEnch.level, finalCost, nextEnch.displayName);
            scheduleReopen(player, tabKey);
        }
    }

    /**
     * 下个 tick 重开最近请求的 tab（同一玩家只调度一次）。
     */
    private void scheduleReopen(final Player player, String tabKey) {
        final UUID id = player.getUniqueId();
        // The tab is stored before the guard, so a second click in the same tick changes the
        // target without scheduling another task.
        pendingTab.put(id, tabKey);
        if (reopenScheduled.contains(id)) return;
        reopenScheduled.add(id);
        // Delays the redraw by one tick (1L) instead of reopening inside the current click call.
        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
            @Override
            public void run() {
                // Cleared first, so later clicks can schedule again even if this run returns
                // early.
                reopenScheduled.remove(id);
                // Skips when the player went offline or the menu was forgotten in the meantime.
                if (!player.isOnline() || !openMenus.containsKey(id)) return;
                String t = pendingTab.remove(id);
                if (t == null) return;
                openMenu(player, t);
            }
        }, 1L);
    }
}
