/*
 * Writes one YAML summary for each finished room into a matches folder under the plugin's data
 * folder, and reads those files back for listing, player search, one-line summaries and multi-line
 * detail views. saveMatch takes scores, sessions and level data from the room and the level
 * manager at the moment it is called. Each file name starts with a sortable timestamp. The query
 * methods use that prefix to order results newest first with a plain reverse string sort, and to
 * filter by day or month with a string prefix. The folder is the only state the methods share.
 */
package com.galranix;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * 对局详情记录器：每场对局写入数据目录下的 matches/，
 * 文件名 {@code yyyy-MM-dd_HH-mm-ss_<房间号>.yml}。
 */
public class MatchRecorder {

    private final BedWarsBO6 plugin;
    private final File folder;

    public MatchRecorder(BedWarsBO6 plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "matches");
        // The directory is created once here, so saveMatch can write into it without checking
        // first.
        if (!folder.isDirectory()) folder.mkdirs();
    }

    public File getMatchDirectory() { return folder; }

    // ─────────── 写入 ───────────

    /** 把房间的比分、参与者与经验等信息写成一份对局详情文件。 */
    public void saveMatch(GameRoom room) {
        if (room == null) return;
        try {
            long finishedAt = System.currentTimeMillis();
            // The year-month-day order makes file names sort by time as plain strings.
            // periodPrefix depends on this same pattern when it matches file names by prefix.
            String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date(finishedAt));
            // Every character outside letters, digits, underscore and hyphen becomes an
            // underscore, so "Room 1/A" gives "Room_1_A". The unchanged name is still stored under
            // room_id.
            String safeRoom = room.getRoomName().replaceAll("[^a-zA-Z0-9_\\-]", "_");
            File file = new File(folder, stamp + "_" + safeRoom + ".yml");
            YamlConfiguration yaml = new YamlConfiguration();

            yaml.set("recorded_at", finishedAt);
            yaml.set("recorded_at_readable", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(finishedAt)));
            yaml.set("room_id", room.getRoomName());
            ArenaMode mode = room.getMode();
            yaml.set("mode", mode == null ? "?" : mode.getKey());
            // There are two sides, red and blue, so a team size of 4 is recorded as 8 players. A
            // missing mode records 0.
            yaml.set("mode_players", mode == null ? 0 : mode.getTeamSize() * 2);
            yaml.set("arena", room.getMap() == null ? "(无)" : room.getMap().getName());
            yaml.set("round", room.getRound());
            yaml.set("overtime", room.isOvertime());
            long dur = room.getElapsedSeconds();
            yaml.set("duration_seconds", dur);
            yaml.set("duration_readable", formatDuration(dur));

            TeamData red = room.getRedTeam(), blue = room.getBlueTeam();
            yaml.set("score.red", red == null ? 0 : red.getScore());
            yaml.set("score.blue", blue == null ? 0 : blue.getScore());
            TeamData winner = room.getWinner();
            // With no winner the file says "draw". Otherwise it stores the winning team's enum
            // constant name, which is later compared against the strings the team fields hold.
            yaml.set("winner", winner == null ? "draw" : winner.getTeam().name());

            // 参与者：在线会话 + 已释放（记为弃赛）
            List<PlayerSession> sessions = new ArrayList<>(room.getPlayers().values());
            // Released sessions are appended after the online ones. Their UUIDs become the
            // abandoned set, which later decides the abandon tag and the "abandon" result.
            List<PlayerSession> released = room.getReleasedPlayers();
            sessions.addAll(released);
            Set<UUID> abandoned = new HashSet<>();
            for (PlayerSession p : released) if (p != null) abandoned.add(p.getUuid());

            ConfigurationSection teams = yaml.createSection("teams");
            teams.set("red", buildTeamList(sessions, TeamColor.RED, abandoned));
            teams.set("blue", buildTeamList(sessions, TeamColor.BLUE, abandoned));

            LevelManager lm = plugin.getLevelManager();
            int totalKills = 0, totalDeaths = 0, totalBeds = 0, maxKills = 0;
            String mvpName = null;
            for (PlayerSession ps : sessions) {
                if (ps == null) continue;
                totalKills += ps.getKills();
                totalDeaths += ps.getDeaths();
                totalBeds += ps.getBedsBroken();
                // The comparison is strict, so the first session to reach the top kill count gives
                // mvpName. If everyone has 0 kills, mvpName stays null and is written as "(无)".
                if (ps.getKills() > maxKills) { maxKills = ps.getKills(); mvpName = resolvePlayerName(ps.getUuid()); }
            }
            yaml.set("totals.kills", totalKills);
            yaml.set("totals.deaths", totalDeaths);
            yaml.set("totals.beds", totalBeds);
            // This counts every entry of the merged list, so abandoned players are included.
            yaml.set("totals.participants", sessions.size());
            yaml.set("mvp", mvpName == null ? "(无)" : mvpName);

            ConfigurationSection players = yaml.createSection("players");
            for (PlayerSession ps : sessions) {
                if (ps == null) continue;
                UUID uuid = ps.getUuid();
                boolean isAbandon = abandoned.contains(uuid);
                // Each player's section is keyed by the UUID string. The name lookups in
                // fileHasPlayer and findPlayerResult walk these keys.
                ConfigurationSection sec = players.createSection(uuid.toString());
                sec.set("name", resolvePlayerName(uuid));
                sec.set("team", ps.getSide() == null ? "?" : ps.getSide().name());
                sec.set("kills", ps.getKills());
                sec.set("deaths", ps.getDeaths());
                sec.set("beds", ps.getBedsBroken());
                sec.set("kdr", computeKdr(ps.getKills(), ps.getDeaths()));
                // Every session whose kills equal the maximum is flagged. With kills 3, 5, 5, both
                // players with 5 get mvp true, while the top-level mvp names only the first of
                // them.
                sec.set("mvp", maxKills > 0 && ps.getKills() == maxKills);
                sec.set("abandoned", isAbandon);
                sec.set("eliminated", ps.isEliminated());
                sec.set("respawn_left", ps.getLives());

                // Without a level manager, every level and XP field falls back to 0 or "?" rather
                // than being left out.
                long totalXp = lm == null ? 0L : lm.getTotalXp(uuid);
                sec.set("level", lm == null ? 0 : lm.levelForXp(totalXp));
                sec.set("level_tag", lm == null ? "?" : TextUtils.stripColors(lm.levelTagFor(totalXp)));
                sec.set("xp_total", totalXp);
                sec.set("xp_match", lm == null ? 0 : lm.getMatchXp(uuid));
                sec.set("xp_quest", lm == null ? 0 : lm.getQuestXp(uuid));
                sec.set("xp_gained", lm == null ? 0 : lm.getTotalMatchXp(uuid));

                String result;
                // Abandon is checked first, so a player who left the winning side is still
                // recorded as "abandon". A session with no side can only come out as draw or lose.
                if (isAbandon) result = "abandon";
                else if (winner == null) result = "draw";
                else if (ps.getSide() != null && room.getTeam(ps.getSide()) == winner) result = "win";
                else result = "lose";
                sec.set("result", result);
            }
            yaml.save(file);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so a broken write never reaches the caller.
            plugin.debug().error("[Match] 保存对局详情失败", e);
        }
    }

    /**
     * With no deaths the kill count itself is the ratio: 5 kills and 0 deaths give "5.00", and 7
     * kills and 2 deaths give "3.50". The value is stored as a string so it keeps two decimals.
     */
    private String computeKdr(int k, int d) {
        if (d <= 0) return k == 0 ? "0.00" : String.format("%.2f", (double) k);
        return String.format("%.2f", (double) k / d);
    }

    private String formatDuration(long sec) {
        if (sec <= 0) return "0秒";
        // 3725 seconds gives h=1, m=2, s=5, shown as "1小时02分05秒". 125 seconds gives "2分05秒", and
        // 45 seconds gives "45秒".
        long h = sec / 3600, m = sec % 3600 / 60, s = sec % 60;
        if (h > 0) return String.format("%d小时%02d分%02d秒", h, m, s);
        if (m > 0) return String.format("%d分%02d秒", m, s);
        return s + "秒";
    }

    private List<String> buildTeamList(List<PlayerSession> sessions, TeamColor team, Set<UUID> abandoned) {
        List<String> list = new ArrayList<>();
        for (PlayerSession ps : sessions) {
            if (ps == null || ps.getSide() != team) continue;
            String tag = abandoned.contains(ps.getUuid()) ? " [已弃赛]" : "";
            // Each entry reads "name (uuid)", followed by an abandon tag for released players.
            list.add(resolvePlayerName(ps.getUuid()) + " (" + ps.getUuid() + ")" + tag);
        }
        return list;
    }

    private String resolvePlayerName(UUID uuid) {
        // The online name is tried first, then the name from the stats manager. If that lookup
        // throws, the first 8 characters of the UUID are used.
        Player op = Bukkit.getPlayer(uuid);
        if (op != null) return op.getName();
        try {
            PlayerStats stats = plugin.getStatsManager().getStats(uuid);
            return stats.getName();
        } catch (Throwable t) { return uuid.toString().substring(0, 8); }
    }

    // ─────────── 查询 ───────────

    /** 列出所有详情文件名（按时间倒序） */
    public List<String> listMatchFiles() {
        // Only regular files ending in ".yml" are listed. If listFiles returns null, the result is
        // an empty list.
        List<String> out = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".yml")) continue;
            out.add(f.getName());
        }
        // Names begin with the timestamp, so reverse string order puts the newest match first.
        Collections.sort(out, Collections.reverseOrder());
        return out;
    }

    /** 时段内查找某玩家打过的对局（name 大小写不敏感）。period: day/month，其它值不限时段。 */
    public List<String> findPlayerMatches(String playerName, String period) {
        List<String> out = new ArrayList<>();
        // A blank name returns an empty list before any file is read. The trimmed, lower-cased
        // name is compared exactly with each recorded name.
        if (playerName == null || playerName.trim().isEmpty()) return out;
        String target = playerName.trim().toLowerCase();
        String datePrefix = periodPrefix(period);

        File[] files = folder.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".yml")) continue;
            // The prefix check skips files outside the period without parsing their YAML.
            if (datePrefix != null && !f.getName().startsWith(datePrefix)) continue;
            if (fileHasPlayer(f, target)) out.add(f.getName());
        }
        Collections.sort(out, Collections.reverseOrder());
        return out;
    }

    /**
     * "day" gives today's year-month-day prefix and "month" gives the year-month prefix, both
     * taken from the current clock and matched against the start of file names. Any other value
     * returns null, which means no filter.
     */
    private String periodPrefix(String period) {
        Date now = new Date();
        if ("day".equalsIgnoreCase(period))
            return new SimpleDateFormat("yyyy-MM-dd").format(now);
        if ("month".equalsIgnoreCase(period))
            return new SimpleDateFormat("yyyy-MM").format(now);
        return null;
    }

    /**
     * The whole file is loaded and each players.*.name is compared in lower case. Any error while
     * reading makes the file count as not containing the player.
     */
    private boolean fileHasPlayer(File file, String targetLower) {
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            ConfigurationSection players = y.getConfigurationSection("players");
            if (players == null) return false;
            for (String uuid : players.getKeys(false)) {
                ConfigurationSection p = players.getConfigurationSection(uuid);
                if (p == null) continue;
                String name = p.getString("name", "");
                if (name != null && name.toLowerCase().equals(targetLower)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 时段检索结果右侧简介。playerName 非 null 时附带该玩家结果（win/lose/draw）。 */
    public String describeMatch(String filename, String playerName) {
        // The name works with or without ".yml". A missing file gives just the gray file name; "§"
        // starts Minecraft chat color codes.
        if (filename == null || filename.isEmpty()) return "";
        String actual = filename.endsWith(".yml") ? filename : filename + ".yml";
        File file = new File(folder, actual);
        if (!file.exists()) return "§7" + actual;
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            String time = y.getString("recorded_at_readable", "?");
            String mode = y.getString("mode", "?");
            int r = y.getInt("score.red", 0);
            int b = y.getInt("score.blue", 0);
            String tail = "";
            // A tail is added only for win, lose or draw. An "abandon" or "?" result adds nothing.
            if (playerName != null) {
                String result = findPlayerResult(y, playerName);
                if ("win".equals(result)) tail = " §7| §a胜";
                else if ("lose".equals(result)) tail = " §7| §c负";
                else if ("draw".equals(result)) tail = " §7| §7平";
            }
            return "§e" + time + " §7| §b" + mode + " §7| §c红" + r + " §7- §9蓝" + b + tail;
        } catch (Throwable t) { return "§7" + actual; }
    }

    /**
     * The first player section whose name matches case-insensitively supplies the result. "?" is
     * returned when there is no players section or no match.
     */
    private String findPlayerResult(YamlConfiguration y, String playerName) {
        ConfigurationSection players = y.getConfigurationSection("players");
        if (players == null) return "?";
        String target = playerName.toLowerCase();
        for (String uuid : players.getKeys(false)) {
            ConfigurationSection p = players.getConfigurationSection(uuid);
            if (p == null) continue;
            String name = p.getString("name", "");
            if (name != null && name.toLowerCase().equals(target)) return p.getString("result", "?");
        }
        return "?";
    }

    /** 对局详情输出 */
    public List<String> getMatchDetails(String filename) {
        // Returns null for an empty name, a missing file or a read error, so callers must check
        // for null before sending the lines.
        if (filename == null || filename.isEmpty()) return null;
        String actual = filename.endsWith(".yml") ? filename : filename + ".yml";
        File file = new File(folder, actual);
        if (!file.exists()) return null;
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            List<String> out = new ArrayList<>();
            out.add("§6===== 对局详情 " + actual + " =====");
            out.add("§7时间: §e" + y.getString("recorded_at_readable", "?")
                + " §7| 时长: §e" + y.getString("duration_readable", "?"));
            out.add("§7房型: §e" + y.getString("mode", "?")
                + " §7(" + y.getInt("mode_players", 0) + " 人) §7| 竞技场: §e" + y.getString("arena", "?")
                + " §7| 共 §e" + y.getInt("round", 0) + " §7局"
                + (y.getBoolean("overtime", false) ? " §7[加时]" : ""));
            String winner = y.getString("winner", "?");
            // Any winner value other than "draw" is shown as it was stored, followed by the win
            // label.
            String winText = "draw".equals(winner) ? "§7平局" : ("§e" + winner + " §a胜");
            out.add("§7比分: §c红 " + y.getInt("score.red", 0)
                + " §7- §9蓝 " + y.getInt("score.blue", 0)
                + " §7| 结果: " + winText);
            out.add("§7全场: 击杀 §e" + y.getInt("totals.kills", 0)
                + " §7| 死亡 §e" + y.getInt("totals.deaths", 0)
                + " §7| 拆床 §e" + y.getInt("totals.beds", 0)
                + " §7| 参与 §e" + y.getInt("totals.participants", 0)
                + " §7| MVP §6" + y.getString("mvp", "(无)"));
            out.add("§7红队: §c" + joinNames(y.getStringList("teams.red")));
            out.add("§7蓝队: §9" + joinNames(y.getStringList("teams.blue")));
            out.add("§7---- 玩家明细 ----");
            ConfigurationSection players = y.getConfigurationSection("players");
            if (players != null) {
                for (String uuid : players.getKeys(false)) {
                    ConfigurationSection p = players.getConfigurationSection(uuid);
                    if (p == null) continue;
                    String team = p.getString("team", "?");
                    // The color follows the stored team string: "RED" is red, "BLUE" is blue, and
                    // anything else is gray.
                    String pc = "RED".equals(team) ? "§c" : ("BLUE".equals(team) ? "§9" : "§7");
                    String result = p.getString("result", "?");
                    // Any result other than win, lose or abandon, including "?", is shown as a
                    // draw.
                    String res = "win".equals(result) ? "§a胜"
                        : "lose".equals(result) ? "§c负"
                        : "abandon".equals(result) ? "§4弃赛" : "§7平";
                    // If a section has no name, its UUID key is shown instead.
                    out.add(pc + p.getString("name", uuid) + " §7[K " + p.getInt("kills", 0)
                        + " / D " + p.getInt("deaths", 0)
                        + " / 床 " + p.getInt("beds", 0)
                        + " / KD " + p.getString("kdr", "0.00") + "]"
                        + " §7等级 §b" + p.getString("level_tag", "?")
                        + " §7本场经验 §e" + p.getInt("xp_gained", 0)
                        + (p.getInt("xp_quest", 0) > 0 ? "§7(任务 §b" + p.getInt("xp_quest", 0) + "§7)" : "")
                        + " §7" + res
                        + (p.getBoolean("mvp", false) ? " §6[MVP]" : "")
                        + (p.getBoolean("abandoned", false) ? " §4[已弃赛]" : ""));
                }
            }
            out.add("§6================================");
            return out;
        } catch (Exception e) {
            plugin.debug().error("[Match] 读取对局详情失败", e);
            return null;
        }
    }

    /**
     * Names are joined with ", ". A null or empty list shows "(空)".
     */
    private String joinNames(List<String> names) {
        if (names == null || names.isEmpty()) return "(空)";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(names.get(i));
        }
        return sb.toString();
    }
}
