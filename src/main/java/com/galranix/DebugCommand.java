/*
 * Routes admin subcommands for storage maintenance and for in-match debugging. onCommand checks
 * the permission and sends "db" to handleDb, which works through the StorageManager. Every other
 * first argument passes the config debug switch and goes to handleDebug, which needs a Player and,
 * except for "level", the room that player is in. The level branch goes to handleLevel, which
 * finds an online target by name with findOnlinePlayer and parses amounts with parseXp, where -1
 * marks a failure. The only field is the plugin reference, so every call fetches its managers from
 * it fresh.
 */
package com.galranix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bwb db &lt;子命令&gt; / /bwb debug &lt;子命令&gt;
 * 管理员工具：存储连接测试、缓存管理、数据迁移；以及对局内调试辅助。
 */
public class DebugCommand {

    /**
     * Handle through which each manager is fetched at call time; no per-command data is kept on
     * the instance.
     */
    private final BedWarsBO6 plugin;

    public DebugCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * Every route requires dratenex.admin, and every branch returns true, so Bukkit never prints the
     * command's usage line. args[0] is read without a length check, so the caller must pass at
     * least one argument.
     */
    public boolean onCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        // The db branch is tested before the debug switch, so storage tools stay usable when
        // debugging is turned off; only the non-db path is gated by isDebugEnabled.
        if (args[0].equalsIgnoreCase("db")) return handleDb(sender, args);
        if (!plugin.getConfigManager().isDebugEnabled()) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("debug-disabled"));
            return true;
        }
        return handleDebug(sender, args);
    }

    /**
     * Subcommand matching is case-insensitive because args[1] is lowercased first; a lone "db"
     * prints the help list, and any unmatched name falls through to the unknown-command message at
     * the end.
     */
    private boolean handleDb(CommandSender sender, String[] args) {
        StorageManager sm = plugin.getStorageManager();
        if (args.length < 2) {
            sender.sendMessage("§6===== 存储调试 =====");
            sender.sendMessage("§e/bw db test §7- 测试当前存储连接");
            sender.sendMessage("§e/bw db readtest §7- 测试数据读取与完整性");
            sender.sendMessage("§e/bwb db writetest §7- 测试数据写入与保存");
            sender.sendMessage("§e/bw db cache clear §7- 清空缓存");
            sender.sendMessage("§e/bwb db cleanup §7- 自检并清理已不存在对局的残留缓存+本地数据");
            sender.sendMessage("§e/bwb db cleanupfiles §7- 仅自检并清理已不存在对局的本地持久数据");
            sender.sendMessage("§e/bw db migrate §7- YAML -> SQLite/MySQL 迁移");
            sender.sendMessage("§e/bw db resetroom §7- 重置全部房间临时数据");
            sender.sendMessage("§e/bw db checkdata §7- 全局脏数据校验");
            sender.sendMessage("§e/bw db fallback §7- 手动降级为本地文件存储");
            return true;
        }
        String sub = args[1].toLowerCase();
        if (sub.equals("test")) {
            // Only runDbTest sits between the two clock reads, so the reported milliseconds
            // exclude the lookups that build the messages.
            long t = System.currentTimeMillis();
            boolean ok = sm.runDbTest();
            long ms = System.currentTimeMillis() - t;
            // The mode line joins the configured storage type with the live backend's type name in
            // parentheses, plus the cache backend name tagged red when isFallback is true.
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-mode",
                    sm.getStorageType().getName() + "(" + sm.getStorage().getTypeName() + ")",
                    sm.getCache().getBackendName() + (sm.isFallback() ? " §c[已降级]" : "")));
            // On failure the reason text is fixed and is not taken from the test itself.
            if (ok) sender.sendMessage(plugin.getMessageManager().formatMessage("db-ok", sm.getStorage().getTypeName(), ms));
            else sender.sendMessage(plugin.getMessageManager().formatMessage("db-fail", sm.getStorage().getTypeName(), "驱动不可用"));
            return true;
        }
        // Both names run the same runReadWriteTest, then tally stored records per room: two rooms,
        // each with 3 RED counters, 2 BLUE counters and 4 team stats, give rooms 2, counters 10
        // and temps 8.
        if (sub.equals("readtest") || sub.equals("writetest")) {
            String report = sm.runReadWriteTest();
            sender.sendMessage("§7[" + sm.getStorage().getTypeName() + "] " + report);
            int rooms = 0, counters = 0, temps = 0;
            for (GameRoom r : plugin.getGameManager().getAllRooms()) {
                rooms++;
                counters += sm.loadCounters(r.getRoomName(), "RED").size()
                        + sm.loadCounters(r.getRoomName(), "BLUE").size();
                temps += sm.loadTeamStats(r.getRoomName()).size();
            }
            sender.sendMessage("§7校验房间 " + rooms + " 个 | 团队升级记录 " + counters
                    + " 条 | 玩家临时数据 " + temps + " 条");
            return true;
        }
        if (sub.equals("cache")) {
            if (args.length >= 3 && args[2].equalsIgnoreCase("clear")) {
                // The count returned by clearAllRoomCache fills the first slot of db-clear, and 0
                // is passed as the second.
                int before = sm.clearAllRoomCache();
                sender.sendMessage(plugin.getMessageManager().formatMessage("db-clear", before, 0));
            } else {
                sender.sendMessage("§7当前缓存条数: " + sm.countCacheKeys()
                        + " (" + sm.getCache().getBackendName() + ")");
            }
            return true;
        }
        if (sub.equals("migrate")) {
            int migrated = sm.migrateToStorage();
            // A negative result is read as LOCAL mode, where migration does not apply; zero or
            // more is the number of rooms migrated.
            if (migrated < 0) {
                sender.sendMessage("§c当前为 LOCAL 本地文件模式，无需迁移（请先将 storage_mode 改为 SQLITE / MYSQL）");
            } else {
                sender.sendMessage("§a迁移完成，共迁移 " + migrated + " 个房间数据。");
            }
            return true;
        }
        if (sub.equals("cleanup")) {
            // cleanup runs the cache sweep and then the local sweep and reports each count
            // separately; cleanupfiles below runs only the local one.
            int cacheClean = sm.cleanOrphanRooms();
            int localClean = sm.cleanOrphanLocal();
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-cache-clean", cacheClean));
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-local-clean", localClean));
            return true;
        }
        if (sub.equals("cleanupfiles")) {
            int localClean = sm.cleanOrphanLocal();
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-local-clean", localClean));
            return true;
        }
        if (sub.equals("resetroom")) {
            // The room count is taken before resetAll, while the cache key count passed to
            // db-clear is read after it, so the message pairs post-reset keys with the number of
            // rooms reset.
            int n = plugin.getGameManager().getAllRooms().size();
            plugin.getGameManager().resetAll();
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-clear", sm.countCacheKeys(), n));
            return true;
        }
        if (sub.equals("checkdata")) {
            // The sender only sees how many issues there are; each issue text goes to the server
            // log as a warning line.
            List<String> issues = GameDataValidator.collectAllIssues(plugin);
            if (issues.isEmpty()) {
                sender.sendMessage(plugin.getMessageManager().formatMessage("data-check-ok"));
            } else {
                sender.sendMessage(plugin.getMessageManager().formatMessage("data-check-warn", issues.size()));
                plugin.getLogger().warning("===== 数据校验异常 " + issues.size() + " 处 =====");
                for (String s : issues) plugin.getLogger().warning(" - " + s);
            }
            return true;
        }
        if (sub.equals("fallback")) {
            // Switches storage by hand with no confirmation step, then sends a fixed notice.
            sm.fallbackToLocal();
            sender.sendMessage(plugin.getMessageManager().formatMessage("db-fallback"));
            return true;
        }
        sender.sendMessage(plugin.getMessageManager().formatMessage("unknown-command"));
        return true;
    }

    /**
     * The help list is printed before the Player check, so the console can still read it.
     */
    private boolean handleDebug(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§6===== 对局调试 =====");
            sender.sendMessage("§e/bwb debug start §7- 强制触发满编倒计时");
            sender.sendMessage("§e/bwb debug roundwin <red|blue> §7- 强制当前小局判定胜方");
            sender.sendMessage("§e/bwb debug setscore <红分> <蓝分> §7- 直接设置比分");
            sender.sendMessage("§e/bwb debug board §7- 查看当前计分板场景");
            sender.sendMessage("§e/bwb debug respawn §7- 重置全员复活次数");
            sender.sendMessage("§e/bwb debug level §7- 等级系统调试（无需在对局内）");
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player p = (Player) sender;
        // /bwb debug level ...：等级调试，独立于对局（不需要在房间里）
        if (args[1].equalsIgnoreCase("level")) return handleLevel(p, args);
        // Reached only for non-level actions, so the level tools work for a player who is not in
        // any room.
        GameRoom room = plugin.getGameManager().getPlayerRoom(p.getUniqueId());
        if (room == null) {
            p.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return true;
        }
        String sub = args[1].toLowerCase();
        if (sub.equals("start")) {
            // Starting is allowed only in WAITING or COUNTDOWN, so a call during COUNTDOWN
            // triggers startCountdown again.
            if (room.getState() != GameState.WAITING && room.getState() != GameState.COUNTDOWN) {
                p.sendMessage("§c对局已在进行中，不能强制重开（避免覆盖当前对局）。");
                return true;
            }
            room.startCountdown();
            p.sendMessage("§a已强制触发倒计时。");
            return true;
        }
        if (sub.equals("board")) {
            p.sendMessage("§7当前计分板场景: " + plugin.getScoreboardManager().getStateKey(p));
            return true;
        }
        if (sub.equals("reload")) {
            // The boolean result only selects the message: true is reported as a reload from disk,
            // false as storage not being in LOCAL mode.
            boolean ok = plugin.getStorageManager().compactLocal();   // 本地重载=重读 yml，yml 里手工改的会生效
            p.sendMessage(ok ? "§a已从磁盘重新加载存储数据（手工编辑的 yml 已生效）。"
                    : "§c当前存储模式不是 LOCAL 本地文件，无需重载。");
            return true;
        }
        if (sub.equals("respawn")) {
            room.resetLives();
            p.sendMessage("§a已重置全员复活次数。");
            return true;
        }
        if (sub.equals("setscore")) {
            if (args.length < 4) { p.sendMessage("§c用法: /bwb debug setscore <红分> <蓝分>"); return true; }
            int red, blue;
            // Both numbers are parsed before any team is touched, so one bad value leaves both
            // scores unchanged; negative numbers parse and are passed on.
            try { red = Integer.parseInt(args[2]); blue = Integer.parseInt(args[3]); }
            catch (NumberFormatException e) { p.sendMessage("§c用法: /bwb debug setscore <红分> <蓝分>"); return true; }
            room.getRedTeam().setScore(red);
            room.getBlueTeam().setScore(blue);
            // Scores are saved and the scoreboard refreshed before the reply, which reads the
            // values back from the teams rather than echoing the arguments.
            room.saveToStorage();
            room.updateScoreboard();
            p.sendMessage("§a比分已设置: 红 " + room.getRedTeam().getScore() + " - 蓝 " + room.getBlueTeam().getScore());
            return true;
        }
        if (sub.equals("roundwin")) {
            if (args.length < 3) { p.sendMessage("§c用法: /bwb debug roundwin <red|blue>"); return true; }
            // Anything other than "red", in any case, picks BLUE, so "green" becomes BLUE; the
            // color is chosen before the state check.
            TeamColor tc = args[2].equalsIgnoreCase("red") ? TeamColor.RED : TeamColor.BLUE;
            if (room.getState() != GameState.ROUND_RUNNING) {
                p.sendMessage("§c当前不在单局进行中，无法判定。");
                return true;
            }
            // The chosen team is passed as the round winner with BED as the end cause.
            room.endRound(room.getTeam(tc), GameRoom.EndCause.BED);
            p.sendMessage(plugin.getMessageManager().formatMessage("debug-round-win", room.getTeam(tc).getDisplayName()));
            return true;
        }
        sender.sendMessage(plugin.getMessageManager().formatMessage("unknown-command"));
        return true;
    }

    /**
     * /bwb debug level ... —— 等级成长系统的独立调试，无需进入对局，直接找在线玩家验证逻辑。
     *
     *  子命令:
     *   info     <玩家>            查看等级/经验/每日任务进度
     *   add      <玩家> <经验>     向该玩家发放经验（不受每局上限约束）
     *   setxp    <玩家> <经验>     直接写入该玩家总经验（覆盖）
     *   setlevel <玩家> <等级>     直接把玩家设到指定等级
     *   quest    <kill|bed> <玩家> 立即完成对应每日任务并发奖
     *   cap      <玩家> <经验>     预置该玩家本局已得经验
     */
    private boolean handleLevel(Player p, String[] args) {
        LevelManager lm = plugin.getLevelManager();
        if (args.length < 3) {
            p.sendMessage("§6===== 等级系统调试 =====");
            p.sendMessage("§e/bwb debug level info <玩家> §7- 等级 / 经验 / 任务进度");
            p.sendMessage("§e/bwb debug level add <玩家> <经验> §7- 加经验（不受每局上限约束）");
            p.sendMessage("§e/bwb debug level setxp <玩家> <经验> §7- 直接写入总经验");
            p.sendMessage("§e/bwb debug level setlevel <玩家> <等级> §7- 直接把玩家设到指定等级");
            p.sendMessage("§e/bwb debug level quest <kill|bed> <玩家> §7- 立即完成对应每日任务并发奖");
            p.sendMessage("§e/bwb debug level cap <玩家> <经验> §7- 预置本局已得经验（测上限截断）");
            return true;
        }
        // Lowercased so the action names below match in any case.
        String act = args[2].toLowerCase();

        if (act.equals("info")) {
            if (args.length < 4) { p.sendMessage("§c用法: /bwb debug level info <玩家>"); return true; }
            Player t = findOnlinePlayer(args[3]);
            if (t == null) { p.sendMessage("§c未找到在线玩家: §e" + args[3]); return true; }
            showLevelInfo(p, t);
            return true;
        }

        if (act.equals("quest")) {
            // The quest kind comes before the player name here, unlike the other actions, so the
            // name sits at args[4].
            if (args.length < 5 || (!args[3].equalsIgnoreCase("kill") && !args[3].equalsIgnoreCase("bed"))) {
                p.sendMessage("§c用法: /bwb debug level quest <kill|bed> <玩家>");
                return true;
            }
            // Checked before the player lookup, so with quests turned off no stats are changed.
            if (!lm.isQuestsEnabled()) {
                p.sendMessage("§c每日任务当前未开启（config.yml 的 level.quests.enabled=false）。");
                return true;
            }
            Player t = findOnlinePlayer(args[4]);
            if (t == null) { p.sendMessage("§c未找到在线玩家: §e" + args[4]); return true; }
            boolean kill = args[3].equalsIgnoreCase("kill");
            UUID uuid = t.getUniqueId();
            // 让每日进度正好差 1 次 → 再累加一次进度触发「完成+奖励」
            PlayerStats stats = plugin.getStatsManager().getStats(uuid);
            // Stamps the quest date with today's date, formatted yyyy-MM-dd in the server's
            // default time zone, before the progress counter is written.
            stats.setQuestDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            if (kill) {
                // With a kill target of 5 the count is set to 4, and the single increment brings
                // it to 5; the reply shows the configured reward rather than a value returned by
                // the increment.
                stats.setQuestKills(lm.getKillQuestTarget() - 1);
                lm.incrementKillQuest(uuid);
                p.sendMessage("§a已强制完成「击杀任务」并奖励 §e" + lm.getKillQuestReward()
                        + "§a 经验（发放至 " + t.getName() + "）。");
            } else {
                // The bed quest works the same way: a target of 3 gives 2, then one increment
                // reaches 3.
                stats.setQuestBeds(lm.getBedQuestTarget() - 1);
                lm.incrementBedQuest(uuid);
                p.sendMessage("§a已强制完成「拆床任务」并奖励 §e" + lm.getBedQuestReward()
                        + "§a 经验（发放至 " + t.getName() + "）。");
            }
            return true;
        }

        // 以下 add/setxp/setlevel/cap 都要解析经验或等级参数
        if (args.length < 5) { p.sendMessage("§c用法: /bwb debug level " + act + " <玩家> <经验>"); return true; }
        Player t = findOnlinePlayer(args[3]);
        if (t == null) { p.sendMessage("§c未找到在线玩家: §e" + args[3]); return true; }
        UUID uuid = t.getUniqueId();
        // parseXp has already told the sender what was wrong, so a -1 only needs to end the
        // command.
        long v = parseXp(p, args[4]);
        if (v < 0) return true;

        if (act.equals("add")) {
            // 调试加经验：绕过单局上限直接走 addXpUncapped，便于验升级/累计；上限另用 cap 验
            boolean up = lm.addXpUncapped(uuid, v);
            p.sendMessage("§a已向 " + t.getName() + " 发放 §e" + v + "§a 经验"
                    + (up ? "（升级！）" : "") + " §7(调试加经验不受本局上限约束)");
            p.sendMessage("§7累计经验: §e" + lm.getTotalXp(uuid) + " §7| 当前等级: " + lm.formatPlayerLevel(uuid));
        } else if (act.equals("setlevel")) {
            // 传入的是想要的「等级」
            int lv = lm.setLevel(uuid, (int) v);
            p.sendMessage("§a已将 " + t.getName() + " 设为 §e" + lv + " §a级（累计经验 " + lm.getTotalXp(uuid) + "）"
                    + "，当前等级: " + lm.formatPlayerLevel(uuid));
        } else if (act.equals("setxp")) {
            PlayerStats stats = plugin.getStatsManager().getStats(uuid);
            // Writes the total straight onto the stats object and saves it explicitly, without
            // going through LevelManager; the level shown is read afterward.
            stats.setExperience(v);
            plugin.getStatsManager().saveStats(uuid);
            p.sendMessage("§a已将 " + t.getName() + " 总经验设为 §e" + v + "§a，当前等级: " + lm.formatPlayerLevel(uuid));
        } else if (act.equals("cap")) {
            // setXpAwarded takes an int and v is already non-negative, so only the upper end needs
            // clamping. For example, 5000000000 becomes 2147483647.
            int cap = (int) Math.min(v, Integer.MAX_VALUE);
            lm.setXpAwarded(uuid, cap);
            p.sendMessage("§a已将 " + t.getName() + " 本局已得经验预置为 §e" + cap
                    + "§a（上限 " + lm.getMatchXpCap() + "，此后对局经验会被截断；离开房间/下一小局自动清零）。");
        } else {
            p.sendMessage("§c未知操作: " + act + "（可用 info / add / setxp / setlevel / quest / cap）");
        }
        return true;
    }

    /** 输出某玩家的等级/经验/进度/每日任务的概览。 */
    private void showLevelInfo(Player p, Player t) {
        LevelManager lm = plugin.getLevelManager();
        UUID uuid = t.getUniqueId();
        // The total is read once and every line below is derived from that value, so all lines
        // describe the same moment.
        long total = lm.getTotalXp(uuid);
        // The progress percentage toward the next level feeds both the percent text and the
        // progress bar.
        int percent = lm.levelProgressPercent(total);
        // Displayed counts are clamped to the target: with a target of 10 and a count of 12 the
        // text shows 10/10 plus the done marker.
        int k = lm.getKillQuestCount(uuid), b = lm.getBedQuestCount(uuid);
        p.sendMessage("§6===== 等级信息: §e" + t.getName() + " §6=====");
        p.sendMessage("§7等级: " + lm.formatLevelWithColor(total));
        p.sendMessage("§7累计经验: §e" + total);
        p.sendMessage("§7距下一级还需: §e" + lm.xpToNextLevel(total) + " §7| 进度: §a" + percent + "%");
        p.sendMessage("§7进度条: " + lm.progressBar(percent));
        p.sendMessage("§7每日任务: 击杀 §e" + Math.min(k, lm.getKillQuestTarget()) + "/" + lm.getKillQuestTarget()
                + (k >= lm.getKillQuestTarget() ? " §a已完成" : "")
                + " §7| 拆床 §e" + Math.min(b, lm.getBedQuestTarget()) + "/" + lm.getBedQuestTarget()
                + (b >= lm.getBedQuestTarget() ? " §a已完成" : ""));
    }

    /** 按名字找在线玩家（忽略大小写）；离线返回 null。 */
    private Player findOnlinePlayer(String name) {
        // A null name returns null at once instead of being compared.
        if (name == null) return null;
        for (Player pl : Bukkit.getOnlinePlayers()) {
            // The first case-insensitive match among online players is returned.
            if (pl.getName().equalsIgnoreCase(name)) return pl;
        }
        return null;
    }

    /** 解析非负经验参数；非法返回 -1 并提示。 */
    private long parseXp(CommandSender p, String s) {
        try {
            // Long.parseLong accepts a leading sign, so "-5" parses and is then rejected by the
            // sign check, "abc" throws, and "0" is accepted as a valid amount.
            long v = Long.parseLong(s);
            if (v < 0) { p.sendMessage("§c经验不能为负数。"); return -1; }
            return v;
        } catch (NumberFormatException e) {
            p.sendMessage("§c经验必须是整数: " + s);
            return -1;
        }
    }
}
