/*
 * Builds chest-inventory menus that show one player's career totals, level and daily quest
 * progress, and a paged list of recorded matches, each match drawn as an item whose lore comes
 * from that match's YAML file. Every open method fills the inventory with background panes, places
 * its items, opens it, and then records a MenuState for the viewer in the sessions map.
 * handleClick reads that state to decide what a slot means: it switches menus, turns pages, or
 * closes the inventory and sends the chosen match's details as chat lines. Paging and click
 * lookups must use the same slot arrays and the same stored file list so that a clicked slot
 * resolves to the match it showed.
 */
package com.galranix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatsMenu {

    private final BedWarsBO6 plugin;
    /**
     * Maps a viewer to the menu they were last shown, keyed by viewer and not by the player being
     * viewed; handleClick ignores any player with no entry here.
     */
    private final Map<UUID, MenuState> sessions = new HashMap<>();

    public StatsMenu(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    public boolean isViewing(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
    }

    public void openMainMenu(Player player) {
        // A 27-slot chest (three rows); the three buttons sit in the middle row at slots 11, 13
        // and 15, which handleClick matches on.
        Inventory inv = Bukkit.createInventory(null, 27, "§6菜单"); // 允许 § 颜色代码

        // Background goes in first so the setItem calls below overwrite only the slots that carry
        // buttons.
        fillBackground(inv);

        // 玩游戏
        inv.setItem(11, ItemUtils.createItem(Material.COMPASS, "§a玩游戏",
                "§7选择档位加入对局", "§7", "§e点击打开 1v1 / 2v2 / 3v3 选择"));

        // 对局详情
        inv.setItem(13, ItemUtils.createItem(Material.BOOK, "§b对局详情",
                "§7你的全部历史对局", "§7每场一个图标，点击查看本局详情", "§7", "§e点击打开对局列表"));

        // 数据统计
        ItemStack stats = new ItemStack(Material.SKULL_ITEM, 1, (short) 3);
        SkullMeta meta = (SkullMeta) stats.getItemMeta();
        if (meta != null) {
            meta.setOwner(player.getName());
            meta.setDisplayName("§e" + player.getName() + " 的战绩");
            meta.setLore(buildStatsLore(player.getUniqueId()));
            stats.setItemMeta(meta);
        }
        inv.setItem(15, stats);

        player.openInventory(inv);
        // MAIN has no list and no paging, so entries is null and page is a placeholder 1;
        // handleClick never reads either for this menu type.
        sessions.put(player.getUniqueId(), new MenuState(MenuType.MAIN, player.getUniqueId(), player.getName(), 1, null));
    }

    /**
     * A player with no stats record gets all zeros instead of failing, so a new player still sees
     * a valid summary.
     */
    private List<String> buildStatsLore(UUID uuid) {
        PlayerStats r = plugin.getStatsManager().getStats(uuid);
        int kills = r == null ? 0 : r.getKills();
        int deaths = r == null ? 0 : r.getDeaths();
        int beds = r == null ? 0 : r.getBedsBroken();
        int wins = r == null ? 0 : r.getWins();
        int losses = r == null ? 0 : r.getLosses();
        int draws = r == null ? 0 : r.getDraws();
        int total = r == null ? 0 : r.getGames();
        // With zero deaths the ratio is the kill count itself, avoiding division by zero: 5 kills
        // and 0 deaths show K/D 5.00.
        double kd = deaths == 0 ? kills : (double) kills / deaths;
        long xp = r == null ? 0L : r.getExperience();

        List<String> lore = new ArrayList<>();
        lore.add("§7点击打开完整数据菜单");
        lore.add("§7");
        lore.add("§7击杀 §e" + kills + " §7| 死亡 §e" + deaths + " §7| K/D §e" + String.format("%.2f", kd));
        lore.add("§7拆床 §b" + beds + " §7| 胜 §a" + wins + " §7| 负 §c" + losses + " §7| 平 §7" + draws);
        // Win rate is wins over total games as a percentage with one decimal, for example 3 wins
        // in 8 games gives 37.5%; zero games prints 0.0 directly.
        lore.add("§7总场次 §e" + total + " §7| 胜率 §e" + (total == 0 ? "0.0" : String.format("%.1f", wins * 100.0 / total)) + "%");
        lore.add("§7等级 §b" + plugin.getLevelManager().levelForXp(xp) + " §7| 经验 §e" + xp);
        return lore;
    }

    public void openMatchHistory(Player player, UUID targetId, String targetName, int page) {
        List<String> all = plugin.getMatchRecorder().findPlayerMatches(targetName, "all");
        int pageSize = historySlots.length;
        // Ceiling division with a minimum of one page: 40 files at 18 per page give (40 + 17) / 18
        // = 3 pages, and no files still give page 1 of 1.
        int totalPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        // Out-of-range requests are clamped, so a stale page number (for example after the list
        // shrank) lands on the nearest valid page instead of an empty one.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // 18 icon slots plus one bottom row of 9 for navigation gives a 27-slot inventory; slots
        // 18, 22 and 26 in that row are the arrows handleClick checks.
        Inventory inv = Bukkit.createInventory(null, historySlots.length + 9, "§e对局详情"); // 允许 § 颜色代码

        fillBackground(inv);

        int start = (page - 1) * pageSize;
        for (int i = 0; i < pageSize && start + i < all.size(); i++) {
            String file = all.get(start + i);
            ItemStack icon = buildMatchIcon(file, targetName);
            inv.setItem(historySlots[i], icon);
        }

        // 底部导航
        if (page > 1) {
            inv.setItem(18, ItemUtils.createItem(Material.ARROW, "§e上一页", "§7第 " + (page - 1) + " 页"));
        }
        if (page < totalPages) {
            inv.setItem(26, ItemUtils.createItem(Material.ARROW, "§e下一页", "§7第 " + (page + 1) + " 页"));
        }
        inv.setItem(22, ItemUtils.createItem(Material.ARROW, "§7返回主菜单", "§e点击返回"));

        player.openInventory(inv);
        // The same list used to draw this page is stored, so a later click maps to the file that
        // was actually shown even if new matches are recorded in the meantime.
        sessions.put(player.getUniqueId(), new MenuState(MenuType.MATCH_HISTORY, targetId, targetName, page, all));
    }

    /**
     * Reverse lookup from inventory slot to position in historySlots; -1 means the slot is not a
     * match icon, for example a navigation arrow.
     */
    private int historySlotIndex(int slot) {
        for (int i = 0; i < historySlots.length; i++) {
            if (historySlots[i] == slot) return i;
        }
        return -1;
    }

    /**
     * Every field is read with a default, so a file with missing keys still yields an icon showing
     * "?" or 0 rather than throwing.
     */
    private ItemStack buildMatchIcon(String fileName, String targetName) {
        try {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(
                    new File(plugin.getMatchRecorder().getMatchDirectory(), fileName));

            String time = yml.getString("recorded_at_readable", "?");
            String mode = yml.getString("mode", "?");
            int redScore = yml.getInt("score.red", 0);
            int blueScore = yml.getInt("score.blue", 0);
            String winner = yml.getString("winner", "?");

            // 查找目标玩家的数据
            String playerResult = "?";
            int kills = 0;
            int deaths = 0;
            int beds = 0;
            int xpGained = 0;
            String kdr = "0.00";
            String levelTag = "?";
            boolean mvp = false;

            ConfigurationSection players = yml.getConfigurationSection("players");
            if (players != null) {
                // The player entry is found by case-insensitive name, and the first match wins
                // because of the break; if no entry matches, the personal fields keep their
                // defaults and the icon falls through to PAPER.
                for (String seq : players.getKeys(false)) {
                    ConfigurationSection ps = players.getConfigurationSection(seq);
                    if (ps == null) continue;
                    String name = ps.getString("name", "");
                    if (name != null && name.equalsIgnoreCase(targetName)) {
                        playerResult = ps.getString("result", "?");
                        kills = ps.getInt("kills", 0);
                        deaths = ps.getInt("deaths", 0);
                        beds = ps.getInt("beds", 0);
                        xpGained = ps.getInt("xp_gained", 0);
                        kdr = ps.getString("kdr", "0.00");
                        levelTag = ps.getString("level_tag", "?");
                        mvp = ps.getBoolean("mvp", false);
                        break;
                    }
                }
            }

            String duration = yml.getString("duration_readable", "?");

            Material icon;
            String resultText;
            // The personal result picks both the block icon and its label; any value other than
            // win, lose, draw or abandon, including the "?" default, shows as PAPER with "?".
            if ("win".equalsIgnoreCase(playerResult)) {
                icon = Material.EMERALD_BLOCK;
                resultText = "§a胜";
            } else if ("lose".equalsIgnoreCase(playerResult)) {
                icon = Material.REDSTONE_BLOCK;
                resultText = "§c负";
            } else if ("draw".equalsIgnoreCase(playerResult)) {
                icon = Material.STONE;
                resultText = "§7平";
            } else if ("abandon".equalsIgnoreCase(playerResult)) {
                icon = Material.BARRIER;
                resultText = "§4弃赛";
            } else {
                icon = Material.PAPER;
                resultText = "§7?";
            }

            // Unlike the personal result, the match winner is compared to "draw" case-sensitively;
            // any other value is printed as the winning side's name.
            String winnerColored = "draw".equals(winner) ? "§7平局" : "§e" + winner + " §a胜";

            return ItemUtils.createItem(icon,
                    "§e" + time + " §7| §b" + mode,
                    "§7比分: §c" + redScore + " §7- §9" + blueScore + " §7| 时长: §e" + duration,
                    "§7结果: " + winnerColored + " §7| 个人: " + resultText + (mvp ? " §6[MVP]" : ""),
                    "§7本场: §e" + kills + "杀 §7/ §f" + deaths + "死 §7/ §b" + beds + "床 §7| KD §e" + kdr,
                    "§7等级 §b" + levelTag + " §7| 本场经验 §e" + xpGained,
                    "§e点击查看该局详细信息");
        } catch (Throwable t) {
            plugin.debug().error("[StatsMenu] 构建对局图标失败: " + fileName, t);
            return ItemUtils.createItem(Material.PAPER, "§7" + fileName, "§c读取失败");
        }
    }

    public void openStats(Player player, UUID targetId, String targetName, int page) {
        List<String> all = plugin.getMatchRecorder().findPlayerMatches(targetName, "all");
        int pageSize = statsSlots.length;
        // handleClick pages by the same statsSlots.length, so paging and click indexes agree.
        int totalPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // The title says "my data" when viewers look at themselves, compared case-insensitively by
        // name, and otherwise names the target.
        String invName = "§e" + (player.getName().equalsIgnoreCase(targetName) ? "我的数据" : targetName + " 的数据");
        // The title is cut to at most 32 characters, counting the § colour codes, which keeps it
        // within the inventory title length limit of this Bukkit API.
        if (invName.length() > 32) invName = invName.substring(0, 32);
        Inventory inv = Bukkit.createInventory(null, 27, invName); // 允许 § 颜色代码

        fillBackground(inv);

        // 上方 9 个："玩家数据" 摘要
        PlayerStats r = plugin.getStatsManager().getStats(targetId);
        int kills = r == null ? 0 : r.getKills();
        int deaths = r == null ? 0 : r.getDeaths();
        int beds = r == null ? 0 : r.getBedsBroken();
        int wins = r == null ? 0 : r.getWins();
        int losses = r == null ? 0 : r.getLosses();
        int draws = r == null ? 0 : r.getDraws();
        int total = r == null ? 0 : r.getGames();
        double kd = deaths == 0 ? kills : (double) kills / deaths;

        inv.setItem(0, ItemUtils.createItem(Material.DIAMOND_SWORD, "§c击杀",
                "§7总击杀: §e" + kills));
        inv.setItem(1, ItemUtils.createItem(Material.BONE, "§7死亡",
                "§7总死亡: §e" + deaths));
        inv.setItem(2, ItemUtils.createItem(Material.BOOK, "§eK/D",
                "§7" + String.format("%.2f", kd)));
        inv.setItem(3, ItemUtils.createItem(Material.BED, "§a拆床",
                "§7总拆床: §e" + beds));
        inv.setItem(4, ItemUtils.createItem(Material.EMERALD, "§a胜利",
                "§7总胜场: §e" + wins));
        inv.setItem(5, ItemUtils.createItem(Material.REDSTONE, "§c失败",
                "§7总败场: §e" + losses));
        inv.setItem(6, ItemUtils.createItem(Material.QUARTZ, "§7平局",
                "§7总平局: §e" + draws,
                "§7场次统计: 总 §e" + total + " §7/ 胜 §a" + wins + " §7/ 负 §c" + losses + " §7/ 平 §7" + draws,
                "§7胜率: §e" + (total == 0 ? "0.0" : String.format("%.1f", wins * 100.0 / total)) + "%"));
        // 头像 + 等级（含下次升级进度）
        long xp = r == null ? 0L : r.getExperience();
        // Daily quest progress is read live from the level manager, so it reflects the current
        // day's counts and not anything stored in the stats record.
        int dailyKills = plugin.getLevelManager().getKillQuestCount(targetId);
        int dailyBeds = plugin.getLevelManager().getBedQuestCount(targetId);
        int kt = plugin.getLevelManager().getKillQuestTarget();
        int bt = plugin.getLevelManager().getBedQuestTarget();
        // The player head at slot 7 gathers level progress, peak and streak figures, and the quest
        // lines; every record field falls back to 0 or "none" when the target has no stats.
        inv.setItem(7, ItemUtils.createItemWithAmount(Material.SKULL_ITEM, 1, (short) 3, "§e" + targetName,
                "§7正在查看的玩家",
                "§7等级: " + plugin.getLevelManager().levelForXp(xp),
                "§7经验: §e" + xp + " §7| 升级还需 §e" + plugin.getLevelManager().xpToNextLevel(xp),
                "§7进度: " + plugin.getLevelManager().progressBar(plugin.getLevelManager().levelProgressPercent(xp)) + " §a" + plugin.getLevelManager().levelProgressPercent(xp) + "%",
                "§7",
                "§6战绩统计",
                "§7最高单场击杀: §e" + (r == null ? 0 : r.getPeakKills()) + " §7| 最高单场拆床: §b" + (r == null ? 0 : r.getPeakBeds()),
                "§7MVP 次数: §6" + (r == null ? 0 : r.getMvps()),
                "§7当前连胜: §a" + (r == null ? 0 : r.getStreak()) + " §7| 最高连胜: §a" + (r == null ? 0 : r.getBestStreak()),
                "§7总时长: §e" + formatDuration(r == null ? 0 : r.getPlaytime()) + " §7| 弃赛 §c" + (r == null ? 0 : r.getAbandons()) + " §7| 投降 §c" + (r == null ? 0 : r.getSurrenders()),
                "§7最近对局: §7" + (r != null && r.getLastPlayedAt() > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.getLastPlayedAt())) : "暂无"),
                "§7",
                "§6每日任务（0点重置）",
                "§7击杀 §e" + Math.min(dailyKills, kt) + "/" + kt + (dailyKills >= kt ? " §a已完成" : ""),
                "§7拆床 §e" + Math.min(dailyBeds, bt) + "/" + bt + (dailyBeds >= bt ? " §a已完成" : "")
        ));
        // 返回主菜单箭头
        inv.setItem(8, ItemUtils.createItem(Material.ARROW, "§7返回主菜单", "§e点击返回"));

        // 中间 16 个格子：对局记录图标
        int start = (page - 1) * pageSize;
        for (int i = 0; i < pageSize && start + i < all.size(); i++) {
            String file = all.get(start + i);
            ItemStack icon = buildMatchIcon(file, targetName);
            inv.setItem(statsSlots[i], icon);
        }

        // 底部第 3 行：可选的翻页按钮（在 16 个已用格之外附带）
        if (page > 1) {
            inv.setItem(21, ItemUtils.createItem(Material.ARROW, "§e上一页", "§7第 " + (page - 1) + " 页"));
        }
        if (page < totalPages) {
            inv.setItem(23, ItemUtils.createItem(Material.ARROW, "§e下一页", "§7第 " + (page + 1) + " 页"));
        }

        player.openInventory(inv);
        sessions.put(player.getUniqueId(), new MenuState(MenuType.STATS, targetId, targetName, page, all));
    }

    /**
     * Dispatches on the menu type stored for this viewer; clicks from players with no session, or
     * on slots with no meaning, do nothing.
     */
    public void handleClick(Player player, int slot) {
        MenuState state = sessions.get(player.getUniqueId());
        if (state == null) return;

        if (state.type == MenuType.MAIN) {
            if (slot == 11) {
                plugin.getGameManager().openModeMenu(player);
                // The mode menu is not managed here, so the session is dropped and later clicks in
                // that inventory are not read as main-menu clicks.
                removeSession(player.getUniqueId());
            } else if (slot == 13) {
                openMatchHistory(player, player.getUniqueId(), player.getName(), 1);
            } else if (slot == 15) {
                openStats(player, player.getUniqueId(), player.getName(), 1);
            }
            return;
        }

        if (state.type == MenuType.STATS) {
            // 返回主菜单箭头 (slot 8)
            if (slot == 8) {
                openMainMenu(player);
                return;
            }
            // 上一页
            if (slot == 21 && state.page > 1) {
                openStats(player, state.playerId, state.playerName, state.page - 1);
                return;
            }
            // 下一页
            if (slot == 23) {
                int pageSize = statsSlots.length;
                // The total page count is worked out again from the stored entries using the same
                // formula as openStats, so "next" stops exactly where the arrow stops being drawn.
                int totalPages = Math.max(1, (state.entries.size() + pageSize - 1) / pageSize);
                if (state.page < totalPages) {
                    openStats(player, state.playerId, state.playerName, state.page + 1);
                }
                return;
            }
            // 中间 16 格的对局图标点击 → 显示详情
            int idx = statsSlotIndex(slot);
            if (idx < 0) return;
            // Converts the clicked slot to an index in the full list, for example page 2 and slot
            // 18 (statsSlots index 9) give (2 − 1) × 16 + 9 = 25.
            int globalIdx = (state.page - 1) * statsSlots.length + idx;
            // On a partly filled last page, empty icon slots map past the end of the list and are
            // ignored.
            if (globalIdx >= state.entries.size()) return;
            String file = state.entries.get(globalIdx);
            // The inventory is closed before the details are sent so the chat lines are visible; a
            // null result from getMatchDetails sends an error line instead.
            player.closeInventory();
            List<String> detail = plugin.getMatchRecorder().getMatchDetails(file);
            if (detail != null) {
                for (String line : detail) player.sendMessage(line);
            } else {
                player.sendMessage("§c无法读取该局详情。");
            }
            return;
        }

        if (state.type == MenuType.MATCH_HISTORY) {
            // 返回主菜单
            if (slot == 22) {
                openMainMenu(player);
                return;
            }
            // 上一页
            if (slot == 18 && state.page > 1) {
                openMatchHistory(player, state.playerId, state.playerName, state.page - 1);
                return;
            }
            // 下一页（计算总页数）
            if (slot == 26) {
                int pageSize = historySlots.length;
                int totalPages = Math.max(1, (state.entries.size() + pageSize - 1) / pageSize);
                if (state.page < totalPages) {
                    openMatchHistory(player, state.playerId, state.playerName, state.page + 1);
                }
                return;
            }
            // 点击某场对局图标 → 显示详情
            int idx = historySlotIndex(slot);
            if (idx < 0) return;
            // History pages hold 18 icons, for example page 3 and slot 5 give (3 − 1) × 18 + 5 =
            // 41.
            int globalIdx = (state.page - 1) * historySlots.length + idx;
            if (globalIdx >= state.entries.size()) return;
            String file = state.entries.get(globalIdx);
            player.closeInventory();
            List<String> detail = plugin.getMatchRecorder().getMatchDetails(file);
            if (detail != null) {
                for (String line : detail) player.sendMessage(line);
            } else {
                player.sendMessage("§c无法读取该局详情。");
            }
        }
    }

    /**
     * Black stained glass (data value 15) with a one-space name fills every slot, so unused slots
     * show as blank panes with no visible label.
     */
    private void fillBackground(Inventory inv) {
        ItemStack glass = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 15);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(" ");
            glass.setItemMeta(meta);
        }
        for (int i = 0; i < inv.getSize(); i++) {
            inv.setItem(i, glass);
        }
    }

    /**
     * Seconds are shown only below one hour, and minutes or seconds that follow a larger unit get
     * a leading zero: 3725 gives 1小时02分, 125 gives 2分05秒, 45 gives 45秒, and zero or negative gives
     * 0秒.
     */
    private static String formatDuration(long totalSeconds) {
        if (totalSeconds <= 0) return "0秒";
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        if (h > 0) return h + "小时" + (m < 10 ? "0" + m : String.valueOf(m)) + "分";
        if (m > 0) return m + "分" + (totalSeconds % 60 < 10 ? "0" + totalSeconds % 60 : String.valueOf(totalSeconds % 60)) + "秒";
        return totalSeconds + "秒";
    }

    /**
     * Reverse lookup from inventory slot to position in statsSlots; -1 covers the top row, the
     * arrows at 21 and 23, and any slot outside the list.
     */
    private int statsSlotIndex(int slot) {
        for (int i = 0; i < statsSlots.length; i++) {
            if (statsSlots[i] == slot) return i;
        }
        return -1;
    }

    /**
     * Sixteen match slots for the stats view, one page of matches in openStats and
     * handleClick. Slots 21 and 23 are left out because they hold the page arrows, so a match icon
     * never covers them.
     */
    private static final int[] statsSlots = {9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 22, 24, 25, 26};
    /**
     * Eighteen match slots filling the top two rows of the history view, leaving the bottom row
     * (18–26) free for the navigation arrows.
     */
    private static final int[] historySlots = {0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 10, 11, 12, 13, 14, 15, 16, 17};

    private enum MenuType { MAIN, STATS, MATCH_HISTORY }

    /**
     * Immutable snapshot of one open menu: who is shown, which page, and the exact file list that
     * page was drawn from; entries is null only for MAIN.
     */
    private static class MenuState {
        final MenuType type;
        final UUID playerId;
        final String playerName;
        final int page;
        final List<String> entries;

        MenuState(MenuType type, UUID playerId, String playerName, int page, List<String> entries) {
            this.type = type;
            this.playerId = playerId;
            this.playerName = playerName;
            this.page = page;
            this.entries = entries;
        }
    }
}
