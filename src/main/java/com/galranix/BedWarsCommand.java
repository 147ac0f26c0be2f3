/*
 * Handles the /bwb command and its tab completion. onCommand lowercases the first argument and
 * routes it to a private handler here, or to the ArenaCommand, DebugCommand or LevelCommand
 * instance built once in the constructor. Most handlers check in a fixed order (player-only, then
 * the dratenex.admin permission, then argument count and room state) before calling one of the
 * plugin's managers. Every private handler here returns true, so Bukkit never prints a usage line;
 * level instead passes on LevelCommand's result. Match listings are sent through sendClickable,
 * which builds click-to-run chat components by reflection and falls back to plain text.
 */
package com.galranix;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * BedWars 主命令处理器
 */
public class BedWarsCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared plugin instance; each handler fetches the managers it needs (game, shop, messages,
     * arena, match recorder, stats menu) through its getters at call time.
     */
    private final BedWarsBO6 plugin;
    /**
     * Receives the full args array for /bwb arena, and also supplies completions for arena
     * arguments in onTabComplete.
     */
    private final ArenaCommand arenaCommand;
    /**
     * Reached through both "db" and "debug", and also receives the full args array, with args[0]
     * still in place.
     */
    private final DebugCommand debugCommand;
    /**
     * Reached through /bwb level. It receives args with the leading "level" removed, so it sees
     * the same arguments as a direct /level.
     */
    private final LevelCommand levelCommand;

    public BedWarsCommand(BedWarsBO6 plugin) {
        this.plugin = plugin;
        this.arenaCommand = new ArenaCommand(plugin);
        this.debugCommand = new DebugCommand(plugin);
        this.levelCommand = new LevelCommand(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        // Only args[0] is lowercased, so "JOIN" and "join" match. Later arguments keep their case,
        // which matters for player names and match file names.
        String sub = args[0].toLowerCase();

        if (sub.equals("help")) {
            sendHelp(sender);
            return true;
        }
        if (sub.equals("join")) {
            return join(sender, args);
        }
        if (sub.equals("leave")) {
            return leave(sender);
        }
        if (sub.equals("shop")) {
            return shop(sender);
        }
        if (sub.equals("upgrade")) {
            return upgrade(sender);
        }
        if (sub.equals("menu")) {
            return menu(sender);
        }
        if (sub.equals("choose")) {
            return choose(sender, args);
        }
        if (sub.equals("start")) {
            return start(sender);
        }
        if (sub.equals("draw")) {
            return draw(sender);
        }
        if (sub.equals("status")) {
            return status(sender);
        }
        if (sub.equals("arena")) {
            // Arena and debug handlers get the whole array with the sub-command name at args[0];
            // only level strips it first.
            return arenaCommand.handleCommand(sender, args);
        }
        if (sub.equals("db") || sub.equals("debug")) { // "debug" 作为 "db" 的别名
            return debugCommand.onCommand(sender, args);
        }
        if (sub.equals("reload")) {
            return reload(sender);
        }
        if (sub.equals("build")) {
            return build(sender);
        }
        if (sub.equals("setmainlobby")) {
            return setMainLobby(sender);
        }
        if (sub.equals("match")) {
            return match(sender, args);
        }
        if (sub.equals("check")) {
            return check(sender, args);
        }
        if (sub.equals("level")) {
            return level(sender, args);
        }
        if (sub.equals("gg")) {
            return gg(sender);
        }

        // Returning true here keeps Bukkit from also printing the command's usage text.
        sender.sendMessage(plugin.getMessageManager().formatMessage("unknown-command"));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        // Colour codes are written inline with the section sign. Gold frames the block, yellow
        // marks player commands and red marks admin commands.
        sender.sendMessage("§6========== BedWars BO6 极速攻防 ==========");
        sender.sendMessage("§e/bwb join <1v1|2v2|3v3> §7- 加入对应档位房间");
        sender.sendMessage("§e/bwb leave §7- 离开房间返回等待大厅");
        sender.sendMessage("§e/bwb menu §7- 打开档位选择菜单（1v1 / 2v2 / 3v3）");
        sender.sendMessage("§e/bwb shop §7- 打开物品商店");
        sender.sendMessage("§e/bwb upgrade §7- 打开团队升级商人（锋利/保护/陷阱）");
        sender.sendMessage("§e/bwb choose <attack|defend> §7- 选边阶段选择首局身份");
        sender.sendMessage("§e/p <...> §7- 组队指令（也可写 /party；create/invite/accept/deny/join/warp/list/kick/transfer/mute/chat）");
        sender.sendMessage("§e/chat <all|party> [消息] §7- 聊天频道（all=全服，party=组队）");
        sender.sendMessage("§e/bwb status §7- 查看当前对局状态");
        sender.sendMessage("§e/bwb level [玩家] §7- 查看起床等级与升级进度（也可直接 /level）");
        sender.sendMessage("§e/bwb gg §7- 队友掉线超时未归后投降（本场战绩不计，经验也不计入）");
        // Admin lines are shown only to holders of dratenex.admin. The commands still check the
        // permission themselves.
        if (sender.hasPermission("dratenex.admin")) {
            sender.sendMessage("§c/bwb arena <...> §7- 竞技场配置（help 看创建顺序）");
            sender.sendMessage("§c/bwb db <test|readtest|writetest|cache clear|migrate|resetroom|checkdata|fallback> §7- 存储调试");
            sender.sendMessage("§c/bwb debug <roundwin|setscore|start|board|respawn|level> §7- 对局/等级调试");
            sender.sendMessage("§c/bwb reload §7- 重载配置");
            sender.sendMessage("§c/bwb build §7- 切换建造模式（默认地图受保护）");
            sender.sendMessage("§c/bwb setmainlobby §7- 设为全局主大厅（上线/离开房间/结算后的统一落点）");
            sender.sendMessage("§c/bwb match <list|view|player> §7- 查看对局（view <玩家名> 看实时对局 / 历史存档在 matches/*.yml，player 支持页码翻页）");
            sender.sendMessage("§c/bwb check <玩家名> §7- 打开该玩家的数据菜单（历史对局 + 总数据）");
            sender.sendMessage("§c/bwb start §7- 强制开局（无需开 debug，无视满员；需在房间内）");
            sender.sendMessage("§c/bwb draw §7- 强制把本场判为平局（需在房间内）");
        }
        sender.sendMessage("§6======================================");
    }

    /**
     * Rejects the console first, then a missing mode, then a key ArenaMode.fromKey does not
     * recognise (it returns null, e.g. for "4v4"). Only then does it hand off to GameManager.
     */
    private boolean join(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§c用法: /bwb join <1v1|2v2|3v3>");
            return true;
        }
        ArenaMode mode = ArenaMode.fromKey(args[1]);
        if (mode == null) {
            sender.sendMessage("§c档位仅支持 1v1 / 2v2 / 3v3（无 4v4）");
            return true;
        }
        // Choosing or creating a room is left to GameManager.join; this method only validates the
        // input.
        plugin.getGameManager().join((Player) sender, mode);
        return true;
    }

    private boolean leave(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        plugin.getGameManager().leave((Player) sender);
        return true;
    }

    /**
     * The mode menu is not opened for a player who already has a room; the already-in-room message
     * is sent instead.
     */
    private boolean menu(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;
        if (plugin.getGameManager().getPlayerRoom(player.getUniqueId()) != null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("already-in-room"));
            return true;
        }
        plugin.getGameManager().openModeMenu(player);
        return true;
    }

    private boolean shop(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        plugin.getShopManager().openShop((Player) sender);
        return true;
    }

    /**
     * Checks, in order: a stance argument exists, the player's room is in SIDE_PICK, the stance
     * parses, and the player belongs to the team that won the side pick. The first three failures
     * share the invalid-side message.
     */
    private boolean choose(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;
        if (args.length < 2) {
            player.sendMessage(plugin.getMessageManager().formatMessage("invalid-side"));
            return true;
        }

        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null || room.getState() != GameState.SIDE_PICK) {
            player.sendMessage(plugin.getMessageManager().formatMessage("invalid-side"));
            return true;
        }

        SideChooser.Stance stance = SideChooser.Stance.fromString(args[1]);
        if (stance == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("invalid-side"));
            return true;
        }
        // A null winner and a player outside the winning team get the same refusal, so castVote is
        // only reached by members of the winning team.
        TeamData winner = room.getSideChooser().getWinner();
        if (winner == null || !winner.hasMember(player.getUniqueId())) {
            player.sendMessage("§c你所在的队伍没有首局身份选择权。");
            return true;
        }
        // Counting the vote and acting on it are left to SideChooser.
        room.getSideChooser().castVote(player, stance);
        return true;
    }

    /**
     * The player check comes before the permission check, so the console gets only-player even
     * when it holds dratenex.admin.
     */
    private boolean start(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        Player player = (Player) sender;
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return true;
        }
        // forceStart reports refusal by returning false. The default text, used when the message
        // key is absent, says the match is already running or over.
        if (!room.forceStart()) {
            player.sendMessage(plugin.getMessageManager().getMessageOrDefault("force-start-fail", "&c对局已在进行中或已结束，无法强制开局。"));
            return true;
        }
        // {0} is filled with the current room size, e.g. a room holding 3 players gives "当前 3 人".
        // The start ignores whether the room is full.
        player.sendMessage(plugin.getMessageManager().getMessageOrDefault("force-start-ok",
                "&a已强制开启本房间的对局（当前 {0} 人，无视满员要求）。",
                String.valueOf(room.getPlayers().size())));
        return true;
    }

    /**
     * Same guard order as start; forceDraw returns false when the room has no match it can end as
     * a draw.
     */
    private boolean draw(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        Player player = (Player) sender;
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
            return true;
        }
        if (!room.forceDraw()) {
            player.sendMessage(plugin.getMessageManager().getMessageOrDefault("force-draw-fail", "&c当前没有进行中的对局，无法强制平局。"));
            return true;
        }
        player.sendMessage(plugin.getMessageManager().getMessageOrDefault("force-draw-ok", "&a已强制本场平局。"));
        return true;
    }

    /**
     * A player sees a detailed view of their own room only. Any other sender, such as the console,
     * gets one summary line per room from getAllRooms.
     */
    private boolean status(CommandSender sender) {
        if (sender instanceof Player) {
            GameRoom room = plugin.getGameManager().getPlayerRoom(((Player) sender).getUniqueId());
            if (room == null) {
                sender.sendMessage(plugin.getMessageManager().formatMessage("not-in-room"));
                return true;
            }
            sender.sendMessage("§6===== 房间 " + room.getRoomName() + " =====");
            sender.sendMessage("§7档位: §e" + room.getMode().getKey() + " §7| 状态: §e" + room.getState().name());
            // Scores are shown by colour (red/blue), while the next line shows roles by teamA
            // (attack) and teamB (defend). The two pairs are separate views of the same two teams.
            sender.sendMessage("§7人数: §e" + room.getPlayers().size() + "/" + room.getMaxPlayers()
                    + " §7| 比分: §c红 " + room.getRedTeam().getScore() + " §7- §9蓝 " + room.getBlueTeam().getScore());
            sender.sendMessage("§7第 §e" + room.getRound() + " §7局 | 进攻: §c" + room.getTeamA().getDisplayName()
                    + " §7| 防守: §9" + room.getTeamB().getDisplayName() + (room.isOvertime() ? " §7[加时]" : ""));
            // Arena completeness shows only when a map is set. An empty reason string from
            // getIncompleteReason is read as complete; anything else is shown after "否".
            if (room.getMap() != null) {
                String reason = plugin.getArenaManager().getIncompleteReason(room.getMap());
                sender.sendMessage("§7竞技场: §e" + room.getMap().getName()
                        + " §7| 配置完整: " + (reason.isEmpty() ? "§a是" : "§c否 " + reason));
            }
            return true;
        }
        for (GameRoom room : plugin.getGameManager().getAllRooms()) {
            sender.sendMessage("§e" + room.getRoomName() + " §7" + room.getMode().getKey()
                    + " " + room.getState().name() + " " + room.getPlayers().size() + "/" + room.getMaxPlayers()
                    + " 比分 " + room.getRedTeam().getScore() + "-" + room.getBlueTeam().getScore());
        }
        return true;
    }

    /**
     * No player check, so the console can reload as long as it holds the permission.
     */
    private boolean reload(CommandSender sender) {
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        // The confirmation is sent after reloadAll and fetches the message manager again at that
        // point.
        plugin.reloadAll();
        sender.sendMessage(plugin.getMessageManager().formatMessage("db-reload"));
        return true;
    }

    private boolean build(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        Player player = (Player) sender;
        // toggle returns the new state, which picks the message.
        boolean on = plugin.getBuildManager().toggle(player.getUniqueId());
        player.sendMessage(on ? "§a建造模式已开启：现在可在竞技场世界编辑方块，退出时请再次输入关闭。"
                : "§e建造模式已关闭。");
        return true;
    }

    private boolean upgrade(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        plugin.getShopManager().openUpgradeMenu((Player) sender);
        return true;
    }

    /**
     * Stores the sender's current position as the lobby used after login, after leaving a room and
     * after a match ends.
     */
    private boolean setMainLobby(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        Player player = (Player) sender;
        Location loc = player.getLocation();
        // The world name, coordinates, yaw and pitch are passed as separate values, so the stored
        // point includes facing as well as position.
        plugin.getConfigManager().setMainLobby(loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        player.sendMessage("§a主大厅已设为当前位置（所有玩家上线 / 离开房间 / 结算后都会回到这里）。");
        return true;
    }

    /**
     * /bwb match 命令：
     * list           —— 列出已存档对局
     * view <文件名>   —— 查看某场对局详情
     * player <名字> [day|month|all] [页码] —— 按玩家 + 时间范围查询（点击查看）
     */
    private boolean match(CommandSender sender, String[] args) {
        // Admin-only but not player-only, so the console can use it. It then relies on the
        // plain-text fallback of sendClickable for its links.
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§c用法:");
            sender.sendMessage("  /bwb match list §7- 列出所有已存档的对局");
            sender.sendMessage("  /bwb match view <文件名> §7- 查看某场对局详情");
            sender.sendMessage("  /bwb match player <玩家名> [day|month|all] [页码] §7- 查某玩家的对局（默认当天，每页 5 场）");
            return true;
        }
        String sub = args[1].toLowerCase();

        // Lists archived files in the order listMatchFiles returns them, which the header presents
        // as newest first. Each entry is a link that runs "match view" on that file.
        if (sub.equals("list")) {
            List<String> files = plugin.getMatchRecorder().listMatchFiles();
            if (files.isEmpty()) {
                sender.sendMessage("§7暂无已存档的对局（每场结束后才会生成 matches/*.yml）。");
                return true;
            }
            sender.sendMessage("§6===== 已存档对局（最新在前，点击查看详情）=====");
            // Caps output at 30 lines. With 45 files, entries 1 to 30 are shown, followed by "共 45
            // 场，仅显示前 30 场".
            int limit = Math.min(files.size(), 30);
            for (int i = 0; i < limit; i++) {
                String name = files.get(i);
                sendClickable(sender, "§e" + (i + 1) + ". §f" + name,
                        "/bwb match view " + name, "§7点击查看本场详情");
            }
            if (files.size() > limit) {
                sender.sendMessage("§7... 共 " + files.size() + " 场，仅显示前 " + limit + " 场");
            }
            return true;
        }

        if (sub.equals("view")) {
            if (args.length < 3) {
                sender.sendMessage("§c用法: /bwb match view <玩家名|存档文件名>");
                return true;
            }
            // 实时对局优先：若该玩家当前正在一场 BedWars 中，直接展示实时信息
            if (showLiveMatch(sender, args[2])) return true;
            List<String> lines = plugin.getMatchRecorder().getMatchDetails(args[2]);
            // A null result from getMatchDetails means no archive; the message covers both failed
            // lookups.
            if (lines == null) {
                sender.sendMessage("§c未找到玩家『" + args[2] + "』的实时对局，也未找到该对局存档文件。");
                return true;
            }
            for (String line : lines) sender.sendMessage(line);
            return true;
        }

        if (sub.equals("player")) {
            if (args.length < 3) {
                sender.sendMessage("§c用法: /bwb match player <玩家名> [day|month|all] [页码]");
                return true;
            }
            String name = args[2];
            // 若玩家当前正在对局中，先提示可点击查看实时对局信息
            if (findPlayerMatch(name) != null) {
                sender.sendMessage("§e" + name + " §7当前正在对局（点击查看实时信息）:");
                sendClickable(sender, "§6▶ 查看 " + name + " 的实时对局信息",
                        "/bwb match view " + name, "§7点击显示该玩家当前对局详情");
            }
            // The period defaults to "day" and is passed unchanged to findPlayerMatches; only the
            // heading text comes from periodName.
            String period = args.length >= 4 ? args[3] : "day";
            int page = 1;
            if (args.length >= 5) {
                // A non-numeric page falls back to 1, and the next line raises zero or negative
                // pages to 1.
                try { page = Integer.parseInt(args[4]); } catch (NumberFormatException ignored) { page = 1; }
            }
            if (page < 1) page = 1;
            List<String> files = plugin.getMatchRecorder().findPlayerMatches(name, period);
            if (files.isEmpty()) {
                sender.sendMessage("§7没有找到 §e" + name + " §7在" + periodName(period) + "的对局。");
                return true;
            }
            int perPage = 5;
            // Ceiling division: 12 files at 5 per page gives (12 + 4) / 5 = 3 pages. The list is
            // non-empty here, so totalPages is at least 1.
            int totalPages = (files.size() + perPage - 1) / perPage;
            // An oversized page is clamped to the last one. For page 7 of 12 files this gives page
            // 3, start 10 and end min(15, 12) = 12, so two entries are shown.
            if (page > totalPages) page = totalPages;
            int start = (page - 1) * perPage;
            int end = Math.min(start + perPage, files.size());
            sender.sendMessage("§6===== " + name + " 的" + periodName(period) + "对局 ("
                    + files.size() + " 场, 第 " + page + "/" + totalPages + " 页) =====");
            for (int i = start; i < end; i++) {
                String f = files.get(i);
                sendClickable(sender, "§7- " + plugin.getMatchRecorder().describeMatch(f, name),
                        "/bwb match view " + f, "§7点击查看本场详情");
            }
            // Navigation links appear only when there is more than one page. The next link is sent
            // before the previous one, and each re-runs the same command with the same name and
            // period.
            if (page > 1 || page < totalPages) {
                String base = "/bwb match player " + name + " " + period + " ";
                if (page < totalPages) {
                    sendClickableLine(sender, "§e[下一页 >>] ", base + (page + 1),
                            "§7点击查看第 " + (page + 1) + " 页");
                }
                if (page > 1) {
                    sendClickableLine(sender, "§7[<< 上一页] ", base + (page - 1),
                            "§7点击查看第 " + (page - 1) + " 页");
                }
            }
            return true;
        }

        sender.sendMessage("§c未知子命令：list / view / player");
        return true;
    }

    /**
     * /bwb check <玩家名>：打开该玩家的数据菜单（历史对局 + 总数据）。
     * 仅管理员可用，传入任意玩家名（在线/离线皆可）。
     */
    private boolean check(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratenex.admin")) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("no-permission"));
            return true;
        }
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§c用法: /bwb check <玩家名>");
            return true;
        }
        String name = args[1];
        // The typed name is resolved to an OfflinePlayer, so players who are not online can be
        // looked up. A null result or a null stored name is reported as not found.
        OfflinePlayer op = Bukkit.getOfflinePlayer(name);
        if (op == null || op.getName() == null) {
            sender.sendMessage("§c未找到玩家：§e" + name);
            return true;
        }
        // The menu opens on page 1 and is labelled with the resolved name rather than the raw
        // argument.
        plugin.getStatsMenuManager().openStats((Player) sender, op.getUniqueId(), op.getName(), 1);
        return true;
    }

    private boolean gg(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().formatMessage("only-player"));
            return true;
        }
        Player player = (Player) sender;
        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        if (room == null) {
            player.sendMessage(plugin.getMessageManager().getMessageOrDefault("gg-no-match", "&c当前不在对局中，无法投降。"));
            return true;
        }
        // Only room membership is checked here. surrender decides whether the surrender is
        // allowed.
        room.surrender(player);
        return true;
    }

    /**
     * /level ... 转交 LevelCommand 处理（经验/等级系统）。
     * 把子参数部分（去掉外层的 level）传入。
     */
    private boolean level(CommandSender sender, String[] args) {
        String[] sub = new String[Math.max(0, args.length - 1)];
        System.arraycopy(args, 1, sub, 0, sub.length);
        // No Command object is available here, so null is passed with the label "level".
        return levelCommand.onCommand(sender, null, "level", sub);
    }

    /** 在所有活跃房间中查找某个玩家正在对局的房间 */
    private GameRoom findPlayerMatch(String playerName) {
        if (playerName == null) return null;
        for (GameRoom r : plugin.getGameManager().getAllRooms()) {
            for (PlayerSession ps : r.getPlayers().values()) {
                // Sessions whose getPlayer returns null cannot match and are skipped.
                Player pl = ps.getPlayer();
                if (pl != null && pl.getName().equalsIgnoreCase(playerName)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** 展示玩家当前所在实时对局信息；若未在对局中返回 false */
    private boolean showLiveMatch(CommandSender sender, String playerName) {
        GameRoom room = findPlayerMatch(playerName);
        if (room == null) return false;
        PlayerSession target = null;
        // The same case-insensitive scan is repeated inside the found room to pick out that
        // player's session for the personal lines below.
        for (PlayerSession ps : room.getPlayers().values()) {
            Player pl = ps.getPlayer();
            if (pl != null && pl.getName().equalsIgnoreCase(playerName)) {
                target = ps;
                break;
            }
        }
        // Each score is coloured with its team's own chat colour rather than a fixed code.
        String redC = room.getRedTeam().getTeam().getChatColor().toString();
        String blueC = room.getBlueTeam().getTeam().getChatColor().toString();
        sender.sendMessage("§6================ 实时对局信息 ================");
        sender.sendMessage("§7房间: §e" + room.getRoomName() + " §7| 档位: §e" + room.getMode().getKey());
        sender.sendMessage("§7状态: §e" + room.getState().name() + " §7| 第 §e" + room.getRound() + " §7小局");
        sender.sendMessage("§7比分: " + redC + "红 " + room.getRedTeam().getScore()
                + " §7- " + blueC + "蓝 " + room.getBlueTeam().getScore());
        sender.sendMessage("§7进攻: " + room.getTeamA().getDisplayName()
                + " §7| 防守: " + room.getTeamB().getDisplayName());
        // 玩家专属信息
        sender.sendMessage("§e▶ " + playerName + " 的专属信息:");
        TeamColor myTeam = target.getSide();
        sender.sendMessage("  §7队伍: " + (myTeam == null ? "§7未分配" : myTeam.getDisplayName()));
        int lives = target.getLives();
        // A negative lives value is shown as unlimited; zero or more is shown as the number.
        sender.sendMessage("  §7剩余复活: " + (lives < 0 ? "§a∞（无限）" : "§e" + lives));
        sender.sendMessage("  §7本局战绩: §c" + target.getKills() + " 杀 §7/ §f" + target.getDeaths() + " 死");
        sender.sendMessage("  §7状态: " + (target.isEliminated() ? "§c已淘汰" : "§a存活"));
        // 队伍成员列表
        sender.sendMessage("§c---------- 红队 ----------");
        sendTeamPlayers(sender, room, TeamColor.RED);
        sender.sendMessage("§9---------- 蓝队 ----------");
        sendTeamPlayers(sender, room, TeamColor.BLUE);
        return true;
    }

    /**
     * Lists one team's members with lives, status and kills/deaths. Members with no session in the
     * room are skipped.
     */
    private void sendTeamPlayers(CommandSender sender, GameRoom room, TeamColor team) {
        TeamData t = room.getTeam(team);
        if (t.getMembers().isEmpty()) {
            sender.sendMessage("  §7（无人）");
            return;
        }
        for (UUID u : t.getMembers()) {
            PlayerSession s = room.getPlayerData(u);
            if (s == null) continue;
            Player pl = s.getPlayer();
            // When the session has no Player, the UUID string is shown in place of a name.
            String n = pl != null ? pl.getName() : u.toString();
            String livesS = s.getLives() < 0 ? "∞" : String.valueOf(s.getLives());
            String status = s.isEliminated() ? "§c淘汰" : "§a存活";
            sender.sendMessage("  §7- " + team.getChatColor() + n + " §7[复活§e" + livesS + "§7, "
                    + status + "§7, " + s.getKills() + "杀/" + s.getDeaths() + "死]");
        }
    }

    /**
     * Any value other than month or all, including "day" and unrecognised input, is labelled as
     * the current day.
     */
    private String periodName(String period) {
        if ("month".equalsIgnoreCase(period)) return "本月";
        if ("all".equalsIgnoreCase(period)) return "全部";
        return "当天";
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>();
            subCommands.addAll(Arrays.asList(
                    "join", "leave", "menu", "shop", "upgrade", "choose", "status",
                    "help", "arena", "db", "debug", "reload", "build", "setmainlobby", "match", "check", "level", "gg"));
            // start and draw are suggested only to admins; the other names, admin ones included,
            // are offered to everyone.
            if (sender.hasPermission("dratenex.admin")) {
                subCommands.add("start");
                subCommands.add("draw");
            }
            return filterByPrefix(subCommands, args[0]);
        }

        // /bwb match 的子命令补全：list / view / player
        if (args.length == 2 && args[0].equalsIgnoreCase("match")) {
            return filterByPrefix(Arrays.asList("list", "view", "player"), args[1]);
        }
        // /bwb match player <玩家名>：补全在线玩家名
        if (args.length == 3 && args[0].equalsIgnoreCase("match") && args[1].equalsIgnoreCase("player")) {
            List<String> names = new ArrayList<>();
            for (Player p : plugin.getServer().getOnlinePlayers()) names.add(p.getName());
            return filterByPrefix(names, args[2]);
        }
        // /bwb match player <玩家名> <period>：补全时间范围
        if (args.length == 4 && args[0].equalsIgnoreCase("match") && args[1].equalsIgnoreCase("player")) {
            return filterByPrefix(Arrays.asList("day", "month", "all"), args[3]);
        }
            // /bwb match view <文件名>：补全历史文件名 + 在线玩家名
            if (args.length == 3 && args[0].equalsIgnoreCase("match") && args[1].equalsIgnoreCase("view")) {
                List<String> names = new ArrayList<>(plugin.getMatchRecorder().listMatchFiles());
                for (Player p : plugin.getServer().getOnlinePlayers()) names.add(p.getName());
                return filterByPrefix(names, args[2]);
            }
            // /bwb level <玩家名>：补全在线玩家名
            if (args.length == 2 && args[0].equalsIgnoreCase("level")) {
                return suggestPlayers(args[1]);
            }
            // /bwb check <玩家名>：补全在线玩家名
            if (args.length == 2 && args[0].equalsIgnoreCase("check")) {
                List<String> names = new ArrayList<>();
                for (Player p : plugin.getServer().getOnlinePlayers()) names.add(p.getName());
                return filterByPrefix(names, args[1]);
            }
        // /bwb debug 的子命令补全
        if (args.length == 2 && args[0].equalsIgnoreCase("debug")) {
            return filterByPrefix(Arrays.asList("test", "readtest", "writetest", "cache",
                    "migrate", "resetroom", "checkdata", "fallback",
                    "start", "board", "reload", "respawn", "setscore", "roundwin", "level"), args[1]);
        }
        // /bwb db 的子命令补全
        if (args.length == 2 && args[0].equalsIgnoreCase("db")) {
            return filterByPrefix(Arrays.asList("test", "readtest", "writetest", "cache",
                    "cleanup", "cleanupfiles", "migrate", "resetroom", "checkdata", "fallback"), args[1]);
        }
        // /bwb db cache -> clear
        if (args.length == 3 && args[0].equalsIgnoreCase("db") && args[1].equalsIgnoreCase("cache")) {
            return filterByPrefix(Arrays.asList("clear"), args[2]);
        }
        // /bwb debug roundwin -> red, blue / /bwb debug cache -> clear
        if (args.length == 3 && args[0].equalsIgnoreCase("debug")) {
            if (args[1].equalsIgnoreCase("roundwin")) {
                return filterByPrefix(Arrays.asList("red", "blue"), args[2]);
            }
            if (args[1].equalsIgnoreCase("cache")) {
                return filterByPrefix(Arrays.asList("clear"), args[2]);
            }
            if (args[1].equalsIgnoreCase("level")) {
                return filterByPrefix(Arrays.asList("info", "add", "setxp", "setlevel", "quest", "cap"), args[2]);
            }
        }
        // /bwb debug level quest ...
        if (args[0].equalsIgnoreCase("debug") && args[1].equalsIgnoreCase("level")) {
            if (args[2].equalsIgnoreCase("quest")) {
                if (args.length == 4) return filterByPrefix(Arrays.asList("kill", "bed"), args[3]);
                if (args.length == 5) return suggestPlayers(args[4]);
            } else if (args.length == 4) {
                return suggestPlayers(args[3]);
            }
        }
        // /bwb join <mode> / /bwb choose <stance>
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("join")) {
                return filterByPrefix(Arrays.asList("1v1", "2v2", "3v3"), args[1]);
            }
            if (args[0].equalsIgnoreCase("choose")) {
                return filterByPrefix(Arrays.asList("attack", "defend"), args[1]);
            }
        }

        // /bwb arena ... 委托给 ArenaCommand 的完整子命令补全
        if (args[0].equalsIgnoreCase("arena") && args.length >= 2) {
            return arenaCommand.completeArguments(args);
        }

        return completions;
    }

    /**
     * Case-insensitive prefix filter that keeps the options' original casing and order. An empty
     * prefix returns every option.
     */
    private List<String> filterByPrefix(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.add(option);
            }
        }
        return result;
    }

    /** 补全在线玩家名（按前缀过滤） */
    private List<String> suggestPlayers(String prefix) {
        List<String> names = new ArrayList<>();
        for (Player p : plugin.getServer().getOnlinePlayers()) names.add(p.getName());
        return filterByPrefix(names, prefix);
    }

    /**
     * 发送一条可点击的消息（反射兼容 Spigot BaseComponent API，无需编译期依赖）。
     * 点击后玩家会执行 {@code command}，悬停显示 {@code hover} 文本。
     */
    private void sendClickable(CommandSender sender, String text, String command, String hover) {
        try {
            Class<?> tcClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> baseClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> clickEventClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> actionClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action");
            Class<?> hoverEventClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent");
            Class<?> hoverActionClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action");
            // The array class is looked up by its JVM binary name because both the HoverEvent
            // constructor and spigot().sendMessage take a BaseComponent[] parameter.
            Class<?> baseArrayClass = Class.forName("[Lnet.md_5.bungee.api.chat.BaseComponent;");

            Object tc = tcClass.getConstructor(String.class).newInstance(text);
            Object runAction = actionClass.getField("RUN_COMMAND").get(null);
            Object clickEvent = clickEventClass.getConstructor(actionClass, String.class).newInstance(runAction, command);
            tcClass.getMethod("setClickEvent", clickEventClass).invoke(tc, clickEvent);
            if (hover != null && !hover.isEmpty()) {
                // The hover step has its own catch, so a failure while building the hover still
                // sends the clickable text without it.
                try {
                    Object showAction = hoverActionClass.getField("SHOW_TEXT").get(null);
                    Object hoverTc = tcClass.getConstructor(String.class).newInstance(hover);
                    Object hoverArr = Array.newInstance(baseClass, 1);
                    Array.set(hoverArr, 0, hoverTc);
                    Object hoverEvent = hoverEventClass.getConstructor(hoverActionClass, baseArrayClass)
                            .newInstance(showAction, hoverArr);
                    tcClass.getMethod("setHoverEvent", hoverEventClass).invoke(tc, hoverEvent);
                } catch (Throwable ignored) {
                }
            }

            // spigot() and sendMessage are found on the runtime classes, so any sender type that
            // exposes them works.
            Object spigot = sender.getClass().getMethod("spigot").invoke(sender);
            Object arr = Array.newInstance(baseClass, 1);
            Array.set(arr, 0, tc);
            spigot.getClass().getMethod("sendMessage", baseArrayClass).invoke(spigot, arr);
        } catch (Throwable t) {
            // API 不可用时降级为纯文本
            sender.sendMessage(text + " §7" + command);
        }
    }

    /** 发送同一行的可点击消息（用于在一行内放多个按钮） */
    private void sendClickableLine(CommandSender sender, String text, String command, String hover) {
        // Delegates straight to sendClickable with the same four arguments.
        sendClickable(sender, text, command, hover);
    }
}
