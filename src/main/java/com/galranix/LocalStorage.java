/*
 * Persists room state and per-player statistics as two YAML files, rooms.yml and stats.yml. Each
 * is held in memory as a FileConfiguration and written back in full after every change. connect()
 * must run first: it resolves both directories, copies shipped defaults, loads rooms.yml, folds
 * legacy split files into it, and then loads stats.yml. Under rooms.<roomId>, room fields, team
 * upgrade sections and player entries sit side by side as children, and player entries are told
 * apart by their eliminated child. lastModified holds each file's timestamp after a save, so
 * shutdown() can pick up edits made outside the plugin before it writes.
 */
package com.galranix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 本地持久化存储实现。
 * 房间数据与玩家统计分文件保存，文件损坏时可自动备份并重建。
 */
public class LocalStorage implements StorageProvider {

    private final BedWarsBO6 plugin;
    /** 房间数据目录与统计数据目录。 */
    private File roomsDir, statsDir;
    /**
     * Paths and in-memory contents of rooms.yml and stats.yml; they are set by connect(), and
     * every other method assumes it has run.
     */
    private File roomsFile, statsFile;
    private FileConfiguration roomsConfig, statsConfig;
    /**
     * Set at the end of connect() and cleared by disconnect(); isConnected() reports it.
     */
    private boolean loaded;
    /** 记录本插件保存时写入的文件时间戳，用于检测外部修改。 */
    private final Map<File, Long> lastModified = new HashMap<>();

    public LocalStorage(BedWarsBO6 plugin) { this.plugin = plugin; }

    @Override
    public String getTypeName() { return "LOCAL"; }

    @Override
    public void connect() {
        String cfgDir = plugin.getConfigManager().getLocalDataDir();
        // A path starting with "/" or containing ":" (such as "C:\data") is taken as absolute; a
        // value like "bw_data" resolves to <world container>/bw_data.
        roomsDir = (cfgDir.startsWith("/") || cfgDir.contains(":"))
            ? new File(cfgDir) : new File(plugin.getServer().getWorldContainer(), cfgDir);
        if (!roomsDir.exists() && !roomsDir.mkdirs())
            plugin.getLogger().warning("[LOCAL] 无法创建数据目录: " + roomsDir.getAbsolutePath());
        roomsFile = new File(roomsDir, "rooms.yml");

        statsDir = resolveDataDir(plugin.getConfigManager().getStatsDataDir());
        statsFile = new File(statsDir, "stats.yml");

        // Copying before loading means a shipped rooms.yml or stats.yml is read, rather than the
        // empty file loadConfig would create.
        copyDefaultFiles(roomsDir, statsDir);

        roomsConfig = loadConfig(roomsFile);
        // The merge writes into roomsConfig, so it can only run once rooms.yml is loaded.
        mergeLegacyFiles();

        statsConfig = loadConfig(statsFile);
        loaded = true;
        plugin.debug().logData("[LOCAL] 初始化完成 dir=" + roomsDir.getAbsolutePath());
    }

    /** 加载 YAML 配置；读取出错时按配置备份损坏文件并返回空配置。 */
    private FileConfiguration loadConfig(File file) {
        try {
            // A missing file is created empty, so the load yields an empty configuration instead
            // of failing.
            if (!file.exists()) file.createNewFile();
            // load() throws on a broken file (loadConfiguration only logs it), so the backup below can run.
            YamlConfiguration config = new YamlConfiguration();
            config.load(file);
            return config;
        } catch (Exception e) {
            if (plugin.getConfigManager().isBrokenFileBackupEnabled()) {
                // The backup sits beside the original, e.g. rooms.yml.broken.1700000000000, so
                // repeated failures never collide.
                File backup = new File(file.getParentFile(), file.getName() + ".broken." + System.currentTimeMillis());
                if (file.renameTo(backup)) {
                    plugin.getLogger().warning("[LOCAL] 文件损坏已备份重建: " + file.getName());
                }
                // An empty configuration is returned whether or not the rename worked, and the
                // next save writes it over the file.
                return new YamlConfiguration();
            }
            plugin.debug().error("[LOCAL] 读取失败: " + file.getName(), e);
            return new YamlConfiguration();
        }
    }

    /**
     * Both files are written through shutdown() before the storage reports itself as disconnected.
     */
    @Override public void disconnect() { shutdown(); loaded = false; }
    @Override public boolean isConnected() { return loaded; }

    @Override
    public void saveTeamUpgrades(String roomId, String team, Map<String, Integer> data) {
        String sp = "rooms." + roomId + "." + team;
        // Removing the team section first drops upgrade keys that are absent from data; an empty
        // map leaves no team section at all.
        roomsConfig.set(sp, null);
        for (Map.Entry<String, Integer> e : data.entrySet()) roomsConfig.set(sp + "." + e.getKey(), e.getValue());
        saveConfig(roomsConfig, roomsFile);
        plugin.debug().logData("[LOCAL] saveTeamUpgrade room=" + roomId + " team=" + team + " data=" + data);
    }

    @Override
    public Map<String, Integer> loadTeamUpgrades(String roomId, String team) {
        Map<String, Integer> data = new LinkedHashMap<>();
        ConfigurationSection sec = roomsConfig.getConfigurationSection("rooms." + roomId + "." + team);
        // The LinkedHashMap keeps the key order found in the file, and a value that is not an
        // integer reads as 0.
        if (sec != null) for (String key : sec.getKeys(false)) data.put(key, sec.getInt(key, 0));
        return data;
    }

    @Override
    public void saveRoom(RoomStats room) {
        // Only these eight children of the room are overwritten; team upgrade sections and player
        // entries under the same room stay.
        String sp = "rooms." + room.getRoomId();
        roomsConfig.set(sp + ".mode", room.getMode());
        roomsConfig.set(sp + ".red", room.getRedScore());
        roomsConfig.set(sp + ".blue", room.getBlueScore());
        roomsConfig.set(sp + ".round", room.getRound());
        roomsConfig.set(sp + ".finished", room.isFinished());
        roomsConfig.set(sp + ".overtime", room.isOvertime());
        roomsConfig.set(sp + ".winner", room.getWinner());
        roomsConfig.set(sp + ".records", room.getRecords());
        saveConfig(roomsConfig, roomsFile);
        plugin.debug().logData("[LOCAL] saveScore room=" + room.getRoomId()
            + " red=" + room.getRedScore() + " blue=" + room.getBlueScore() + " round=" + room.getRound());
    }

    @Override
    public RoomStats loadRoom(String roomId) {
        RoomStats room = new RoomStats(roomId, "");
        String sp = "rooms." + roomId;
        // An unknown room returns a default object with an empty mode, never null.
        if (!roomsConfig.contains(sp)) return room;
        room.setMode(roomsConfig.getString(sp + ".mode", ""));
        room.setRedScore(roomsConfig.getInt(sp + ".red", 0));
        room.setBlueScore(roomsConfig.getInt(sp + ".blue", 0));
        // A stored room without a round reads as round 1, while the other numbers default to 0.
        room.setRound(roomsConfig.getInt(sp + ".round", 1));
        room.setFinished(roomsConfig.getBoolean(sp + ".finished", false));
        room.setOvertime(roomsConfig.getBoolean(sp + ".overtime", false));
        room.setWinner(roomsConfig.getString(sp + ".winner", ""));
        room.setRecords(roomsConfig.getStringList(sp + ".records"));
        return room;
    }

    @Override
    public void savePlayerTemps(String roomId, Map<String, PlayerStats> players) {
        String sp = "rooms." + roomId;
        // The old player entries (the children holding "eliminated") are cleared first. What
        // saveRoom or saveTeamUpgrades stored for that room stays.
        ConfigurationSection old = roomsConfig.getConfigurationSection(sp);
        // Team upgrade sections have no eliminated child, so they survive this cleanup.
        if (old != null) for (String key : old.getKeys(false)) if (old.contains(key + ".eliminated")) old.set(key, null);
        for (Map.Entry<String, PlayerStats> e : players.entrySet()) {
            PlayerStats ps = e.getValue();
            roomsConfig.set(sp + "." + e.getKey() + ".team", ps.getTeam());
            // The wins field goes under respawn and the losses field under kills. loadPlayerTemps
            // reads the same keys back into the same fields, so both methods must change together.
            roomsConfig.set(sp + "." + e.getKey() + ".respawn", ps.getWins());
            roomsConfig.set(sp + "." + e.getKey() + ".kills", ps.getLosses());
            roomsConfig.set(sp + "." + e.getKey() + ".eliminated", ps.isEliminated());
        }
        saveConfig(roomsConfig, roomsFile);
        plugin.debug().logData("[LOCAL] savePlayerTemp room=" + roomId + " count=" + players.size());
    }

    @Override
    public Map<String, PlayerStats> loadPlayerTemps(String roomId) {
        Map<String, PlayerStats> players = new HashMap<>();
        ConfigurationSection sec = roomsConfig.getConfigurationSection("rooms." + roomId);
        if (sec == null) return players;
        // Every direct child of the room section that holds "eliminated" (a player entry written
        // by savePlayerTemps) becomes one PlayerStats, named by that key.
        for (String key : sec.getKeys(false)) {
            if (!sec.contains(key + ".eliminated")) continue;
            PlayerStats ps = new PlayerStats();
            // The entry's key becomes both the map key and the player's name.
            ps.setName(key);
            ps.setTeam(sec.getString(key + ".team", ""));
            ps.setWins(sec.getInt(key + ".respawn", 0));
            ps.setLosses(sec.getInt(key + ".kills", 0));
            ps.setEliminated(sec.getBoolean(key + ".eliminated", false));
            players.put(key, ps);
        }
        return players;
    }

    @Override
    public void saveStats(PlayerStats pd) {
        // Each player's record sits under players.<uuid>, so a save for the same UUID replaces the
        // earlier values in place.
        String sp = "players." + pd.getUuid();
        statsConfig.set(sp + ".name", pd.getName());
        statsConfig.set(sp + ".kills",   pd.getKills());
        statsConfig.set(sp + ".deaths",  pd.getDeaths());
        statsConfig.set(sp + ".beds",    pd.getBedsBroken());
        statsConfig.set(sp + ".wins",    pd.getWins());
        statsConfig.set(sp + ".losses",  pd.getLosses());
        statsConfig.set(sp + ".draws",   pd.getDraws());
        statsConfig.set(sp + ".games",   pd.getGames());
        statsConfig.set(sp + ".xp",      pd.getExperience());
        statsConfig.set(sp + ".quest.date", pd.getQuestDate());
        statsConfig.set(sp + ".quest.kill", pd.getQuestKills());
        statsConfig.set(sp + ".quest.bed",  pd.getQuestBeds());
        statsConfig.set(sp + ".quickbuy",  pd.getQuickBuyIds());
        statsConfig.set(sp + ".teamcolor",  pd.getTeamColor());
        statsConfig.set(sp + ".abandons",  pd.getAbandons());
        statsConfig.set(sp + ".surrenders", pd.getSurrenders());
        statsConfig.set(sp + ".playtime",   pd.getPlaytime());
        statsConfig.set(sp + ".best.kills", pd.getPeakKills());
        statsConfig.set(sp + ".best.beds",  pd.getPeakBeds());
        statsConfig.set(sp + ".mvp",        pd.getMvps());
        statsConfig.set(sp + ".last_played", pd.getLastPlayedAt());
        statsConfig.set(sp + ".streak",      pd.getStreak());
        statsConfig.set(sp + ".streak_best", pd.getBestStreak());
        // Each call rewrites the whole stats.yml, not only this player's record.
        saveConfig(statsConfig, statsFile);
        plugin.debug().logData("[LOCAL] saveStats uuid=" + pd.getUuid()
            + " kills=" + pd.getKills() + " beds=" + pd.getBedsBroken()
            + " wins=" + pd.getWins());
    }

    @Override
    public PlayerStats loadStats(String uuid) {
        String sp = "players." + uuid;
        // An unknown UUID returns null rather than an empty PlayerStats, so callers must check.
        if (!statsConfig.contains(sp)) return null;
        PlayerStats pd = new PlayerStats(uuid, statsConfig.getString(sp + ".name", ""));
        pd.setKills(statsConfig.getInt(sp + ".kills", 0));
        pd.setDeaths(statsConfig.getInt(sp + ".deaths", 0));
        pd.setBedsBroken(statsConfig.getInt(sp + ".beds", 0));
        pd.setWins(statsConfig.getInt(sp + ".wins", 0));
        pd.setLosses(statsConfig.getInt(sp + ".losses", 0));
        pd.setDraws(statsConfig.getInt(sp + ".draws", 0));
        pd.setGames(statsConfig.getInt(sp + ".games", 0));
        // xp, playtime and last_played are read as long, while the other counters are read as int.
        pd.setExperience(statsConfig.getLong(sp + ".xp", 0));
        pd.setQuestDate(statsConfig.getString(sp + ".quest.date", ""));
        pd.setQuestKills(statsConfig.getInt(sp + ".quest.kill", 0));
        pd.setQuestBeds(statsConfig.getInt(sp + ".quest.bed", 0));
        pd.setQuickBuyIds(statsConfig.getStringList(sp + ".quickbuy"));
        pd.setTeamColor(statsConfig.getString(sp + ".teamcolor", ""));
        pd.setAbandons(statsConfig.getInt(sp + ".abandons", 0));
        pd.setSurrenders(statsConfig.getInt(sp + ".surrenders", 0));
        pd.setPlaytime(statsConfig.getLong(sp + ".playtime", 0));
        pd.setPeakKills(statsConfig.getInt(sp + ".best.kills", 0));
        pd.setPeakBeds(statsConfig.getInt(sp + ".best.beds", 0));
        pd.setMvps(statsConfig.getInt(sp + ".mvp", 0));
        pd.setLastPlayedAt(statsConfig.getLong(sp + ".last_played", 0));
        pd.setStreak(statsConfig.getInt(sp + ".streak", 0));
        pd.setBestStreak(statsConfig.getInt(sp + ".streak_best", 0));
        return pd;
    }

    @Override
    public void clearRoom(String roomId) {
        // Removes the whole room subtree, including team upgrades and player entries; shutdown()
        // then writes both files.
        roomsConfig.set("rooms." + roomId, null);
        shutdown();
        plugin.debug().logData("[LOCAL] clearRoom room=" + roomId);
    }

    @Override
    public Set<String> listRooms() {
        Set<String> ids = new HashSet<>();
        ConfigurationSection sec = roomsConfig.getConfigurationSection("rooms");
        // Only direct children of rooms are taken, so any room with saved fields, upgrades or
        // players is listed once.
        if (sec != null) ids.addAll(sec.getKeys(false));
        return ids;
    }

    /**
     * External edits made since the last save are reloaded first, so writing the in-memory copy
     * does not overwrite them.
     */
    @Override public void shutdown() { reloadIfChanged(); saveConfig(roomsConfig, roomsFile); saveConfig(statsConfig, statsFile); }

    private void saveConfig(FileConfiguration config, File file) {
        // The timestamp is recorded only after a successful save, so a failed save leaves the
        // previous stamp in place.
        try { config.save(file); lastModified.put(file, file.lastModified()); } catch (IOException e) { plugin.debug().error("[LOCAL] 保存失败 " + file.getName(), e); }
    }

    /** 将配置的路径解析为目录：相对路径基于世界容器目录，不存在时创建。 */
    private File resolveDataDir(String configured) {
        File dir = (configured.startsWith("/") || configured.contains(":"))
            ? new File(configured) : new File(plugin.getServer().getWorldContainer(), configured);
        // The same absolute-path rule as in connect() applies; a directory that cannot be created
        // is only logged, and the path is still returned.
        if (!dir.exists() && !dir.mkdirs())
            plugin.getLogger().warning("[LOCAL] 无法创建数据目录: " + dir.getAbsolutePath());
        return dir;
    }

    /** 检测文件是否被外部修改（修改时间晚于本插件上次保存超过 1 秒）。 */
    private boolean isModifiedOnDisk(File file) {
        Long recorded = lastModified.get(file);
        // A file never saved in this session has no stamp and counts as unchanged. Saved at 10000
        // and now stamped 11500, the file counts as changed, since 11500 > 11000; the one-second
        // margin absorbs coarse file-system timestamps.
        return recorded != null && file.lastModified() > recorded + 1000;
    }

    /** 如果文件被外部修改，重新加载到内存。 */
    private void reloadIfChanged() {
        if (isModifiedOnDisk(roomsFile)) {
            roomsConfig = loadConfig(roomsFile);
        }
        if (isModifiedOnDisk(statsFile)) {
            statsConfig = loadConfig(statsFile);
        }
    }

    /** 从磁盘重新加载全部数据文件。 */
    public void reload() {
        roomsConfig = loadConfig(roomsFile);
        statsConfig = loadConfig(statsFile);
        // Clearing the stamps turns off external-change detection for each file until it is next
        // saved.
        lastModified.clear();
        plugin.debug().logData("[LOCAL] 已从磁盘重新加载全部数据");
    }

    /** 将旧分散文件（room.yml/score.yml 等）合并进 rooms.yml，然后重命名为 .merged（失败则删除）。 */
    private void mergeLegacyFiles() {
        // Files are merged in this order, so a later file overwrites the same path written by an
        // earlier one.
        String[] oldFiles = {"room.yml", "player_temp.yml", "team_upgrade.yml", "score.yml"};
        boolean merged = false;
        for (String name : oldFiles) {
            File old = new File(roomsDir, name);
            if (!old.exists()) continue;
            try {
                FileConfiguration oldCfg = YamlConfiguration.loadConfiguration(old);
                ConfigurationSection rooms = oldCfg.getConfigurationSection("rooms");
                if (rooms != null) {
                    for (String roomId : rooms.getKeys(false)) {
                        ConfigurationSection rs = rooms.getConfigurationSection(roomId);
                        if (rs == null) continue;
                        ConfigurationSection dst = roomsConfig.getConfigurationSection("rooms." + roomId);
                        if (dst == null) dst = roomsConfig.createSection("rooms." + roomId);
                        // getKeys(true) walks every nested path, so each value lands at the same
                        // relative path under the room and replaces what rooms.yml held there.
                        for (String key : rs.getKeys(true)) {
                            dst.set(key, rs.get(key));
                        }
                    }
                }
                // Renaming or deleting the legacy file keeps it from being merged again on the
                // next start.
                File bak = new File(roomsDir, name + ".merged");
                // An existing .merged backup is kept, and the old file is then deleted, as it is
                // when the rename fails, so it is not merged again on the next start.
                if (!bak.exists()) {
                    if (!old.renameTo(bak)) old.delete();
                } else {
                    old.delete();
                }
                merged = true;
            } catch (Exception e) {
                plugin.debug().error("[LOCAL] 合并旧文件失败: " + name, e);
            }
        }
        // rooms.yml is written once after all legacy files are processed, and only if at least one
        // was found.
        if (merged) {
            saveConfig(roomsConfig, roomsFile);
            plugin.debug().logData("[LOCAL] 已将旧分散文件合并进 rooms.yml");
        }
    }

    /** 把插件目录 data/ 下的文件复制到数据目录中（已存在的不覆盖）。 */
    private void copyDefaultFiles(File roomsDir, File statsDir) {
        File srcDir = new File(plugin.getDataFolder(), "data");
        // When the source is the rooms directory itself, each file would be copied onto itself, so
        // nothing is done.
        if (!srcDir.isDirectory() || srcDir.equals(roomsDir)) return;
        File[] files = srcDir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile()) continue;
            // stats.yml is routed to the stats directory; every other file, rooms.yml included,
            // goes to the rooms directory.
            File target = "stats.yml".equals(f.getName()) ? new File(statsDir, f.getName()) : new File(roomsDir, f.getName());
            if (!target.exists()) {
                // Copy failures are ignored, and loadConfig later creates the target empty if it
                // is still missing.
                try { Files.copy(f.toPath(), target.toPath()); } catch (Exception ignored) {}
            }
        }
    }
}
