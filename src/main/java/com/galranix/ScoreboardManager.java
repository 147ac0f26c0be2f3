/*
 * Builds and refreshes a per-player sidebar, red/blue tab-list prefixes and room-based player
 * visibility from the state of each player's game room. A repeating scheduler task calls
 * updatePlayer for every online player. That method maps the room to a state key and fills
 * placeholder text from scoreboard.yml or built-in fallbacks. renderBoard then writes up to
 * fifteen lines into fixed team-backed slots, updateTeams rebuilds tabr/tabb, and updateVisibility
 * hides or shows other players. The boards map holds each player's cached title, lines, team
 * fingerprint and hidden set, so unchanged values are not sent again, and reload must run before
 * any update because config is only loaded there.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Team;

/**
 * 侧边计分板更新器。
 * 每个玩家拥有自己的 Scoreboard，15 行固定槽位 + Team 前后缀更新，避免闪烁。
 * 同时维护 "tabr"/"tabb" 两支队伍，为对局中的玩家加上红 / 蓝队前缀；
 * 并按房间隔离玩家之间的可见性。
 */
public class ScoreboardManager {

    /**
     * Distinct color-code strings used as the invisible score entries of the sidebar slots; slot i
     * uses colorCodes[i], so only the first fifteen are ever used.
     */
    private static final String[] colorCodes = {
            "§0", "§1", "§2", "§3", "§4", "§5", "§6", "§7",
            "§8", "§9", "§a", "§b", "§c", "§d", "§e", "§f"
    };

    private final BedWarsBO6 plugin;
    private File configFile;
    private FileConfiguration config;

    /**
     * One board per player UUID: added on first render, dropped by removeBoard or shutdown.
     */
    private final Map<UUID, PlayerBoard> boards = new HashMap<>();
    private BukkitTask refreshTask;
    /**
     * When true every visible slot gets score 0; otherwise slot i gets 15 - i, so the top line
     * shows 15 and the fifteenth shows 1.
     */
    private boolean hideNumbers = true;

    private static class PlayerBoard {
        org.bukkit.scoreboard.Scoreboard scoreboard;
        Objective objective;
        /**
         * teams[i] owns slot i: its single entry is colorCodes[i], and its prefix and suffix carry
         * the visible text.
         */
        Team[] teams = new Team[15];
        /**
         * A null entry never equals a rendered line, which is always non-null, so it forces that
         * slot to be rewritten.
         */
        String[] lastLines = new String[15];
        String lastTitle = "";
        /** 上次构建 tabr/tabb 队伍时的状态指纹；不变则跳过，避免无意义重建导致闪烁 */
        String lastState = null;
        /** 当前对本人隐藏的玩家（用于增量 hide / show） */
        final java.util.Set<UUID> hiddenPlayers = new java.util.HashSet<>();
    }

    public ScoreboardManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * The bundled default is copied only when the file is missing, so user edits survive;
     * hide-numbers defaults to true.
     */
    public void reload() {
        configFile = new File(new File(plugin.getDataFolder(), "config"), "scoreboard.yml");
        if (!configFile.exists()) {
            plugin.saveResource("config/scoreboard.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        hideNumbers = config.getBoolean("hide-numbers", true);
        // 重置缓存强制下次刷新
        for (PlayerBoard b : boards.values()) {
            // Nulling the caches makes every slot and the title differ on the next render, so new
            // settings such as hide-numbers apply even when the text is unchanged.
            for (int i = 0; i < 15; i++) b.lastLines[i] = null;
            b.lastTitle = null;
        }
    }

    public void startRefreshTask() {
        // Clamped to at least one tick, so a configured 0 or negative period still yields a valid
        // timer.
        long period = Math.max(1, plugin.getConfigManager().getScoreboardRefreshTicks());
        // Cancelling the old timer keeps repeated calls from leaving two refresh loops running.
        if (refreshTask != null) refreshTask.cancel();
        // The first run is delayed by 20 ticks, then repeats every period ticks.
        refreshTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // The per-player catch keeps one failing player from stopping the refresh for
                    // everyone after them in the loop.
                    try {
                        updatePlayer(p);
                    } catch (Throwable t) {
                        plugin.debug().error("计分板刷新异常: " + p.getName(), t);
                    }
                }
            }
        }, 20L, period);
    }

    public void shutdown() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        // The keys are copied because removeBoard removes entries from the map during this loop;
        // boards of offline players are just dropped by clear below.
        for (UUID uuid : new ArrayList<>(boards.keySet())) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) removeBoard(p);
        }
        boards.clear();
    }

    /**
     * renderBoard creates the board on first use, so the two boards.get calls below must run after
     * it; if creation failed they pass null and both methods return early.
     */
    public void updatePlayer(Player player) {
        if (player == null || !player.isOnline()) return;

        GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
        String stateKey = getStateName(room);

        // Removing the board also shows any players the viewer had hidden, and the early return
        // skips visibility isolation for this player.
        if ("lobby".equals(stateKey) && !plugin.getConfigManager().isLobbyScoreboardEnabled()) {
            removeBoard(player);
            return;
        }

        List<String> lines = new ArrayList<>();
        String title;

        // The configured section is used when it has a title key or a non-empty lines list;
        // otherwise a single built-in status line is shown.
        if (config.contains(stateKey + ".title") || !config.getStringList(stateKey + ".lines").isEmpty()) {
            title = TextUtils.colorize(config.getString(stateKey + ".title", "&6BedWars BO6"));
            for (String ln : config.getStringList(stateKey + ".lines")) {
                lines.add(TextUtils.colorize(replacePlaceholders(ln, buildPlaceholders(room, player))));
            }
        } else {
            title = TextUtils.colorize("&6BedWars 极速攻防 BO6");
            lines.add(TextUtils.colorize(replacePlaceholders(getStatusText(room, stateKey), buildPlaceholders(room, player))));
        }

        // Reached when the section has a title but no lines. For a waiting room with 3 of 8
        // players this gives a blank line, "§fwaiting" and "§e房间 3/8".
        if (lines.isEmpty()) {
            lines.add("");
            lines.add("§f" + stateKey);
            lines.add(replacePlaceholders("§e房间 {players}/{max}", buildPlaceholders(room, player)));
        }

        renderBoard(player, title, lines);
        // 队伍（tabr/tabb）：只在状态指纹变化时重建，避免闪烁
        updateTeams(player, room, boards.get(player.getUniqueId()));
        // 按房间隔离可见性
        updateVisibility(player, room, boards.get(player.getUniqueId()));
    }

    /**
     * Returns a template whose braces are filled by the caller; in the lobby only level, online,
     * mode, players and max have values, so other tokens would stay literal.
     */
    private String getStatusText(GameRoom room, String stateKey) {
        if (room == null) return "§e大厅：右键指南针打开菜单（数据 / 选档）";
        switch (stateKey) {
            case "sumo": case "side_pick": return "§e拼刀胜方投票决定本场进攻方（每人一票）";
            case "round": return "§e第 {round}/{maxround} 局 · 红 {red} : {blue} 蓝 · {time}";
            case "countdown": return "§e倒计时 {countdown}s 后开始拼刀";
            case "finished": return "§e冠军：{champion}";
            default: return "§e{mode} 房间：{players}/{max}";
        }
    }

    public void updateGame(GameRoom room) {
        for (Player p : room.getOnlinePlayers()) updatePlayer(p);
    }

    /**
     * The board is removed first, so a second call finds nothing and only resets the scoreboard
     * again. Hidden players are shown again only while the viewer is online.
     */
    public void removeBoard(Player player) {
        PlayerBoard b = boards.remove(player.getUniqueId());
        // 还原被隐藏的玩家
        if (b != null && !b.hiddenPlayers.isEmpty()) {
            for (UUID hidden : new ArrayList<>(b.hiddenPlayers)) {
                if (player.isOnline()) {
                    Player p = Bukkit.getPlayer(hidden);
                    if (p != null && !p.equals(player)) player.showPlayer(p);
                }
            }
            b.hiddenPlayers.clear();
        }
        if (player.isOnline()) {
            // Puts the player back on the server's main scoreboard, which drops the personal
            // sidebar from view.
            player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
        }
    }

    public String getStateKey(Player player) {
        return getStateName(plugin.getGameManager().getPlayerRoom(player.getUniqueId()));
    }

    /**
     * SIDE_CHOOSE maps to "sumo", both round phases share "round", and any state not listed falls
     * back to "waiting".
     */
    private String getStateName(GameRoom room) {
        if (room == null) return "lobby";
        switch (room.getState()) {
            case WAITING:      return "waiting";
            case COUNTDOWN:    return "countdown";
            case SIDE_CHOOSE:  return "sumo";
            case SIDE_PICK:    return "side_pick";
            case ROUND_RUNNING:
            case ROUND_END:    return "round";
            case FINISHED:     return "finished";
            default:           return "waiting";
        }
    }

    /**
     * Keys are stored without braces; replacePlaceholders adds them. Without a room only level,
     * online, mode, players and max are filled.
     */
    private Map<String, String> buildPlaceholders(GameRoom room, Player player) {
        Map<String, String> m = new HashMap<>();
        putLevelPlaceholders(m, player);
        m.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        if (room == null) {
            m.put("mode", "未选择"); m.put("players", "0");
            m.put("max", "0");
            return m;
        }
        PlayerSession s = room.getPlayerData(player.getUniqueId());

        m.put("mode", room.getMode().getKey());
        m.put("players", String.valueOf(room.getPlayers().size()));
        m.put("max", String.valueOf(room.getMaxPlayers()));
        m.put("redcount", String.valueOf(room.getTeamPlayerCount(TeamColor.RED)));
        m.put("bluecount", String.valueOf(room.getTeamPlayerCount(TeamColor.BLUE)));
        m.put("teammax", String.valueOf(room.getTeamSize()));
        m.put("redleft", String.valueOf(room.countAlive(TeamColor.RED)));
        m.put("blueleft", String.valueOf(room.countAlive(TeamColor.BLUE)));
        m.put("unassigned", String.valueOf(room.getUnassignedCount()));
        m.put("countdown", String.valueOf(room.getCountdown()));
        m.put("sumotime", String.valueOf(room.getSumoController().getCountdown()));
        m.put("redkill", String.valueOf(room.getRedTeam().getSideKills()));
        m.put("bluekill", String.valueOf(room.getBlueTeam().getSideKills()));
        // 拼刀：胜方 / 投票进度
        TeamData w = room.getSideChooser().getWinner();
        m.put("sidewinner", w == null ? "随机" : w.getDisplayName());
        m.put("sidepick", String.valueOf(room.getSideChooser().getPickCountdown()));
        m.put("sidevotea", String.valueOf(room.getSideChooser().countAttackVotes()));
        m.put("sidevoted", String.valueOf(room.getSideChooser().countDefendVotes()));
        m.put("round", String.valueOf(room.getRound()));
        m.put("maxround", String.valueOf(plugin.getConfigManager().getMaxRound()));
        // 加时提示
        m.put("overtime", room.isOvertime() ? " §c加时" : "");
        m.put("time", TextUtils.formatTime(room.getRoundTimeLeft()));
        m.put("red", String.valueOf(room.getRedTeam().getScore()));
        m.put("blue", String.valueOf(room.getBlueTeam().getScore()));
        // 加时比分单独暴露
        m.put("otred", String.valueOf(room.getOvertimeRed()));
        m.put("otblue", String.valueOf(room.getOvertimeBlue()));
        // 加时中的对局阶段：红/蓝显示加时比分
        if (room.isOvertime() && (room.getState() == GameState.ROUND_RUNNING || room.getState() == GameState.ROUND_END)) {
            m.put("red", String.valueOf(room.getOvertimeRed()));
            m.put("blue", String.valueOf(room.getOvertimeBlue()));
        }
        m.put("attacker", room.getTeamA().getDisplayName());
        m.put("defender", room.getTeamB().getDisplayName());
        m.put("champion", room.getWinner() == null ? "无" : room.getWinner().getDisplayName());
        m.put("kills", s == null ? "0" : String.valueOf(s.getKills()));
        m.put("deaths", s == null ? "0" : String.valueOf(s.getDeaths()));
        m.put("lives", s == null ? "0" : String.valueOf(s.getLives()));
        // 复活次数（剩余 / 上限，上限为负时无限）
        if (s != null) {
            TeamData myTeam = room.getTeam(s.getSide());
            if (myTeam != null) {
                // A negative limit means unlimited, so both values show ∞; with a limit of 3 and 2
                // lives left they show "2" and "3".
                int max = room.getLivesFor(myTeam);
                m.put("respawn", max < 0 ? "∞" : String.valueOf(s.getLives()));
                m.put("maxrespawn", max < 0 ? "∞" : String.valueOf(max));
                m.put("upgrade", hasUpgrade(myTeam) ? "已生效" : "未购买");
            } else {
                m.put("respawn", "0"); m.put("maxrespawn", "0"); m.put("upgrade", "未购买");
            }
        } else {
            m.put("respawn", "0"); m.put("maxrespawn", "0"); m.put("upgrade", "未购买");
        }
        return m;
    }

    /** 队伍已购升级：尖锐 / 保护 / 急迫 / 升级等级任一大于 0 即视为已生效 */
    private boolean hasUpgrade(TeamData t) {
        if (t == null) return false;
        return t.getStat("SHARPNESS") > 0
                || t.getStat("PROTECTION") > 0
                || t.getStat("HASTE") > 0
                || t.getUpgradeLevel() > 0;
    }

    private void putLevelPlaceholders(Map<String, String> m, Player player) {
        // Empty strings keep level tokens from showing as raw braces when the level system is off.
        if (player == null || !plugin.getLevelManager().isEnabled()) {
            m.put("level", "");
            m.put("levelbar", "");
            m.put("levelpct", "");
            return;
        }
        LevelManager lm = plugin.getLevelManager();
        long xp = lm.getTotalXp(player.getUniqueId());
        int pct = lm.levelProgressPercent(xp);
        // Clamps to 0..100 before building the bar, so a reported 130 becomes 100%.
        if (pct < 0) pct = 0;
        if (pct > 100) pct = 100;
        m.put("level", lm.levelTagFor(xp));
        m.put("levelpct", pct + "%");
        m.put("levelbar", lm.progressBar(pct));
    }

    /**
     * Each key is replaced everywhere it appears, in the map's iteration order; null text becomes
     * an empty line.
     */
    private String replacePlaceholders(String text, Map<String, String> ph) {
        if (text == null) return "";
        for (Map.Entry<String, String> e : ph.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        return text;
    }

    /** 队伍前缀 / 队伍成员按房间+阶段+分组指纹重建。
     *  指纹不变时跳过，避免无意义重建闪烁；阶段切换 / 加入 / 离开 / 换队都会触发重建。 */
    private void updateTeams(Player viewer, GameRoom room, PlayerBoard b) {
        // A null board means createBoard failed for this player.
        if (b == null) return;
        if (room == null) {
            // 非对局：清掉残留 team（如果之前有）
            if (b.lastState != null) { clearTeams(b); b.lastState = null; }
            return;
        }
        // 指纹：房间 ID + 阶段 + 每个在场玩家（队伍 + 名字）
        List<String> members = new ArrayList<>();
        for (Player member : room.getOnlinePlayers()) {
            PlayerSession s = room.getPlayerData(member.getUniqueId());
            if (s == null) continue;
            // A pending side is used until a real side is set, so players appear under their
            // chosen color before assignment.
            TeamColor role = s.getSide() != null ? s.getSide() : s.getPendingSide();
            if (role == null) continue;
            members.add(role.name() + ":" + member.getName());
        }
        // Sorting makes the fingerprint independent of the order getOnlinePlayers returns, e.g.
        // "r1|ROUND_RUNNING|BLUE:p2|RED:p1".
        Collections.sort(members);
        StringBuilder fpB = new StringBuilder(room.getRoomName()).append('|').append(room.getState().name());
        for (String m : members) fpB.append('|').append(m);
        String fp = fpB.toString();
        if (fp.equals(b.lastState)) return;
        // Old teams must be unregistered first, because Bukkit rejects registering a team name
        // that already exists on the scoreboard.
        clearTeams(b);
        b.lastState = fp;

        // tabr/tabb 队伍前缀显示红 / 蓝队名
        Team tabr = b.scoreboard.registerNewTeam("tabr");
        tabr.setPrefix("§c红队 §c");
        Team tabb = b.scoreboard.registerNewTeam("tabb");
        tabb.setPrefix("§9蓝队 §9");

        // Any role other than RED is placed in tabb.
        for (Player member : room.getOnlinePlayers()) {
            PlayerSession s = room.getPlayerData(member.getUniqueId());
            if (s == null) continue;
            TeamColor role = s.getSide() != null ? s.getSide() : s.getPendingSide();
            if (role == null) continue;
            (role == TeamColor.RED ? tabr : tabb).addEntry(member.getName());
        }
    }

    /** 按房间隔离可见性：
     *  - 房间内玩家：隐藏所有不在本房间的玩家
     *  - 大厅玩家：隐藏所有在对局房间中的玩家
     */
    private void updateVisibility(Player viewer, GameRoom room, PlayerBoard b) {
        // shouldHide is rebuilt from scratch on every call; the viewer is never hidden from
        // themself.
        if (b == null) return;
        java.util.Set<UUID> shouldHide = new java.util.HashSet<>();
        if (room != null) {
            for (Player other : Bukkit.getOnlinePlayers()) {
                UUID ou = other.getUniqueId();
                if (ou.equals(viewer.getUniqueId())) continue;
                if (room.containsPlayer(ou)) continue;     // 同房间玩家不隐藏
                shouldHide.add(ou);
            }
        } else {
            for (Player other : Bukkit.getOnlinePlayers()) {
                UUID ou = other.getUniqueId();
                if (ou.equals(viewer.getUniqueId())) continue;
                if (plugin.getGameManager().getPlayerRoom(ou) == null) continue; // 不在房间内 → 显示
                shouldHide.add(ou);                  // 在对局房间内 → 隐藏
            }
        }
        // 增量 hide / show
        for (UUID ou : shouldHide) {
            // Only newly hidden players are sent a hide call; the UUID is recorded either way so
            // it is not retried.
            if (b.hiddenPlayers.contains(ou)) continue;
            Player other = Bukkit.getPlayer(ou);
            if (other != null) viewer.hidePlayer(other);
            b.hiddenPlayers.add(ou);
        }
        // A copy is iterated because entries are removed inside the loop; players who left are
        // dropped from the set without a show call.
        for (UUID ou : new ArrayList<>(b.hiddenPlayers)) {
            if (shouldHide.contains(ou)) continue;
            Player other = Bukkit.getPlayer(ou);
            if (other != null) viewer.showPlayer(other);
            b.hiddenPlayers.remove(ou);
        }
    }

    private void clearTeams(PlayerBoard b) {
        Team tabr = b.scoreboard.getTeam("tabr");
        if (tabr != null) {
            // Entries are removed explicitly before each team is unregistered.
            for (String e : new ArrayList<>(tabr.getEntries())) tabr.removeEntry(e);
            tabr.unregister();
        }
        Team tabb = b.scoreboard.getTeam("tabb");
        if (tabb != null) {
            for (String e : new ArrayList<>(tabb.getEntries())) tabb.removeEntry(e);
            tabb.unregister();
        }
    }

    private void renderBoard(Player player, String title, List<String> lines) {
        PlayerBoard b = boards.get(player.getUniqueId());
        // A board that failed to build is not stored, so creation is retried on the next refresh.
        if (b == null) {
            b = createBoard(player);
            if (b == null) return;
            boards.put(player.getUniqueId(), b);
        }
        if (!title.equals(b.lastTitle)) {
            // The title is cut to its first 32 characters.
            b.objective.setDisplayName(truncate(title, 32));
            b.lastTitle = title;
        }
        for (int i = 0; i < 15; i++) {
            // Lines past the fifteenth are dropped and missing slots become empty; each line is
            // cut to 32 characters.
            String line = i < lines.size() ? truncate(lines.get(i), 32) : "";
            if (!line.equals(b.lastLines[i])) {
                b.lastLines[i] = line;
                // TextUtils.splitSidebarLine returns two parts, used as the slot team's prefix and
                // suffix.
                String[] part = TextUtils.splitSidebarLine(line);
                Team t = b.teams[i];
                t.setPrefix(part[0]);
                t.setSuffix(part[1]);
                // Resetting the score hides an empty slot. With three lines, slots 0-2 get scores
                // 15, 14, 13 (or 0) and slots 3-14 are reset.
                if (line.isEmpty()) {
                    b.scoreboard.resetScores(colorCodes[i]);
                } else {
                    b.objective.getScore(colorCodes[i]).setScore(hideNumbers ? 0 : (15 - i));
                }
            }
        }
        // The scoreboard is only assigned when the player is not already using it, so the board is
        // not resent every tick.
        if (player.getScoreboard() != b.scoreboard) {
            player.setScoreboard(b.scoreboard);
        }
    }

    private PlayerBoard createBoard(Player player) {
        try {
            PlayerBoard b = new PlayerBoard();
            b.scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();
            // One dummy objective named "bo6" is shown in the sidebar; its scores only change
            // through renderBoard.
            b.objective = b.scoreboard.registerNewObjective("bo6", "dummy");
            b.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
            // Teams bw0..bw14 each hold one color-code entry, giving every slot a unique score key
            // whose text comes from the team.
            for (int i = 0; i < 15; i++) {
                Team t = b.scoreboard.registerNewTeam("bw" + i);
                t.addEntry(colorCodes[i]);
                b.teams[i] = t;
            }
            return b;
        } catch (Throwable t) {
            // Failures are logged and null is returned; callers treat null as "no board this
            // tick".
            plugin.debug().error("创建计分板失败: " + player.getName(), t);
            return null;
        }
    }

    /**
     * Cuts by char count only, keeping the first max characters; null becomes an empty string.
     */
    private String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
