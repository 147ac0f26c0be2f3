/*
 * Keeps the arenas loaded from arenas.yml in an insertion-ordered map keyed by arena name, and
 * writes them back. load() first brings each referenced world onto the server, then parses the
 * locations, because TextUtils.parseLocation returns null for a world that is not loaded. save()
 * rebuilds the whole arenas section from memory and writes only arenas that pass
 * getIncompleteReason. Lookups, creation and removal work on the same map. The two availability
 * methods filter by completeness, by mode through Arena.acceptsTeam, and by whether a GameRoom
 * already uses the arena object.
 */
package com.galranix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 竞技场管理器（arenas.yml）
 *
 * <p>arenas.yml 结构：
 * <pre>
 * arenas:
 *   MapName:
 *     display: "&a地图显示名"
 *     mode: "ALL"
 *     world: "worldname"
 *     center: "w;x;y;z;yaw;pitch"        # 中心点
 *     spectator: "..."                     # 观察者出生点
 *     sumo: "..."
 *     sumo_red: "..."                      # SUMO 红方
 *     sumo_blue: "..."                     # SUMO 蓝方
 *     att_spawn: "..."                     # 进攻方出生点
 *     def_spawn: "..."                     # 防守方出生点
 *     bed: "..."
 *     wait_lobby: "..."
 *     generators:
 *       - "名称;w;x;y;z;yaw;pitch"
 * </pre>
 */
public class ArenaManager {

    /**
     * One generator shared by every instance, used only to pick uniformly among free arenas.
     */
    private static final Random random = new Random();

    private final BedWarsBO6 plugin;
    private File arenasFile;
    private FileConfiguration config;
    /**
     * A LinkedHashMap keeps file order, and then creation order, so findArenaByWorld and the
     * random pool see arenas in that order.
     */
    private final Map<String, Arena> arenas = new LinkedHashMap<String, Arena>();

    public ArenaManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears the map before reading, so arenas that were created in memory but never saved are
     * lost on reload.
     */
    public void load() {
        arenas.clear();
        arenasFile = new File(new File(plugin.getDataFolder(), "config"), "arenas.yml");
        // saveResource copies the bundled default only when no file exists, so edits made by
        // admins are never overwritten.
        if (!arenasFile.exists()) {
            plugin.saveResource("config/arenas.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(arenasFile);
        ConfigurationSection root = config.getConfigurationSection("arenas");
        // A file without an arenas section leaves the map empty.
        if (root == null) {
            plugin.debug().debug("[Arena] 已加载竞技场 0 个");
            return;
        }
        // 先加载所有已配置的竞技场世界
        for (String name : root.getKeys(false)) {
            String w = config.getString("arenas." + name + ".world", "");
            if (!w.isEmpty()) {
                loadWorldIfPresent(w);
            }
        }
        // A location that is missing, malformed or in an unloaded world parses to null and is
        // stored as null.
        for (String name : root.getKeys(false)) {
            Arena a = new Arena(name);
            String key = "arenas." + name;
            a.setColoredName(config.getString(key + ".display", "&a" + name));
            a.setTeamFilter(config.getString(key + ".mode", "ALL"));
            a.setWorld(config.getString(key + ".world", ""));
            a.setSpawn(TextUtils.parseLocation(config.getString(key + ".center", "")));
            a.setWaitSpawn(TextUtils.parseLocation(config.getString(key + ".spectator", "")));
            a.setSumoSpawn(TextUtils.parseLocation(config.getString(key + ".sumo", "")));
            a.setRedLocation(TextUtils.parseLocation(config.getString(key + ".sumo_red", "")));
            a.setBlueLocation(TextUtils.parseLocation(config.getString(key + ".sumo_blue", "")));
            Location attSpawn = TextUtils.parseLocation(config.getString(key + ".att_spawn", ""));
            Location defSpawn = TextUtils.parseLocation(config.getString(key + ".def_spawn", ""));
            Location bed = TextUtils.parseLocation(config.getString(key + ".bed", ""));
            // When a flat key is absent or unreadable, the location is read from the teams layout
            // instead: attack from RED, defense from BLUE, and the bed from RED and then BLUE.
            if (attSpawn == null) {
                attSpawn = TextUtils.parseLocation(config.getString(key + ".teams.RED.spawn", ""));
            }
            if (defSpawn == null) {
                defSpawn = TextUtils.parseLocation(config.getString(key + ".teams.BLUE.spawn", ""));
            }
            if (bed == null) {
                bed = TextUtils.parseLocation(config.getString(key + ".teams.RED.bed", ""));
            }
            if (bed == null) {
                bed = TextUtils.parseLocation(config.getString(key + ".teams.BLUE.bed", ""));
            }
            a.setAttackSpawn(attSpawn);
            a.setDefenseSpawn(defSpawn);
            a.setBed(bed);
            a.setWaitLobby(TextUtils.parseLocation(config.getString(key + ".wait_lobby", "")));
            for (String raw : config.getStringList(key + ".generators")) {
                // Splits only at the first semicolon, so "Iron;world;1;64;2;0;0" gives the name
                // "Iron" and a six-field location string.
                String[] parts = raw.split(";", 2);
                if (parts.length == 2) {
                    Location loc = TextUtils.parseLocation(parts[1]);
                    // An entry without a semicolon, or with an unparsable location, is dropped
                    // without a message.
                    if (loc != null) a.addGenerator(parts[0], loc);
                }
            }
            arenas.put(name, a);
        }
        plugin.debug().debug("[Arena] 已加载竞技场 " + arenas.size() + " 个");
    }

    /** 在世界已存在于磁盘、但尚未被 Bukkit 加载时，尝试载入。 */
    private void loadWorldIfPresent(String worldName) {
        if (worldName == null || worldName.isEmpty()) {
            return;
        }
        if (Bukkit.getWorld(worldName) != null) {
            return;
        }
        File container = Bukkit.getWorldContainer();
        File dir = new File(container, worldName);
        if (!dir.isDirectory() || !new File(dir, "level.dat").exists()) {
            return;
        }
        try {
            // Structure generation is turned off for arena worlds.
            World w = Bukkit.createWorld(new WorldCreator(worldName).generateStructures(false));
            if (w != null) {
                WorldImporter.prepareWorld(w);
                plugin.debug().debug("[Arena] 已自动加载竞技场世界: " + worldName);
            }
        } catch (Exception e) {
            plugin.debug().error("[Arena] 自动加载世界失败: " + worldName, e);
        }
    }

    /** 供手动提前载入某个世界使用。 */
    public void ensureWorldLoaded(String worldName) {
        loadWorldIfPresent(worldName);
    }

    /** 完整性校验，返回空串表示配置完整。 */
    public String getIncompleteReason(Arena a) {
        String setupErr = a.getSetupError();
        if (!setupErr.isEmpty()) return setupErr;
        String w = a.getWorld();
        if ((w == null || w.isEmpty()) && a.getSpawn() != null && a.getSpawn().getWorld() != null) {
            w = a.getSpawn().getWorld().getName();
        }
        if (w == null || w.isEmpty()) return "地图尚未绑定世界（请用 /bwb arena setsumo 设置中心点后再保存）";
        return "";
    }

    public boolean isComplete(Arena a) {
        return getIncompleteReason(a).isEmpty();
    }

    /** 仅保存「配置完整」的地图；不完整的只提示，不写入 arenas.yml */
    public String save() {
        int skipped = 0;
        StringBuilder skipMsg = new StringBuilder();
        config = YamlConfiguration.loadConfiguration(arenasFile);
        config.set("arenas", null);
        for (Arena a : arenas.values()) {
            // Copies the center's world name into the arena before validation, so a later save has
            // a world even if the center can no longer be read.
            if ((a.getWorld() == null || a.getWorld().isEmpty()) && a.getSpawn() != null && a.getSpawn().getWorld() != null) {
                a.setWorld(a.getSpawn().getWorld().getName());
            }
            String reason = getIncompleteReason(a);
            if (!reason.isEmpty()) {
                skipMsg.append("\n§c  - ").append(a.getName()).append(" §7未保存：").append(reason);
                skipped++;
                continue;
            }
            String key = "arenas." + a.getName();
            config.set(key + ".display", a.getColoredName());
            config.set(key + ".mode", a.getTeamFilter());
            config.set(key + ".world", a.getWorld());
            config.set(key + ".center", TextUtils.serializeLocation(a.getSpawn()));
            config.set(key + ".spectator", TextUtils.serializeLocation(a.getWaitSpawn()));
            // A null location serializes to an empty string, which load() reads back as null.
            config.set(key + ".sumo", TextUtils.serializeLocation(a.hasSumoSpawn() ? a.getSumoSpawn() : null));
            config.set(key + ".sumo_red", TextUtils.serializeLocation(a.getRedLocation()));
            config.set(key + ".sumo_blue", TextUtils.serializeLocation(a.getBlueLocation()));
            config.set(key + ".att_spawn", TextUtils.serializeLocation(a.getAttackSpawn()));
            config.set(key + ".def_spawn", TextUtils.serializeLocation(a.getDefenseSpawn()));
            config.set(key + ".bed", TextUtils.serializeLocation(a.getBed()));
            config.set(key + ".wait_lobby", TextUtils.serializeLocation(a.getWaitLobby()));
            List<String> gens = new ArrayList<String>();
            for (Arena.GeneratorPoint g : a.getGenerators()) {
                // Written as "name;" plus the six-field location, the same shape the loader
                // splits.
                gens.add(g.getName() + ";" + TextUtils.serializeLocation(g.getLocation()));
            }
            config.set(key + ".generators", gens);
        }
        try {
            config.save(arenasFile);
        } catch (IOException e) {
            // A write failure is logged and returned to the admin instead of the saved count.
            plugin.debug().error("保存 arenas.yml 失败", e);
            return "§c保存 arenas.yml 失败: " + e.getMessage();
        }
        // Counts the successes by subtraction. For example, 5 arenas with 2 skipped reports 3
        // saved.
        int ok = arenas.size() - skipped;
        StringBuilder sb = new StringBuilder();
        sb.append("§a已保存 §e").append(ok).append(" §a个完整竞技场");
        if (skipped > 0) {
            sb.append("，§c").append(skipped).append(" §a个因配置不完整未保存：").append(skipMsg);
        } else {
            sb.append("。");
        }
        return sb.toString();
    }

    public Collection<Arena> getArenas() {
        // Returns the live view of the map's values, so changes to the map show through it.
        return arenas.values();
    }

    public Arena getArena(String name) {
        return arenas.get(name);
    }

    /**
     * 按世界名反查其所属竞技场：
     * 优先按 arena.world 匹配，找不到再按 spawn.world.name 匹配
     */
    public Arena findArenaByWorld(String worldName) {
        if (worldName == null) return null;
        for (Arena a : arenas.values()) {
            if (worldName.equalsIgnoreCase(a.getWorld())) return a;
        }
        for (Arena a : arenas.values()) {
            Location spawn = a.getSpawn();
            if (spawn != null && spawn.getWorld() != null
                    && worldName.equalsIgnoreCase(spawn.getWorld().getName())) {
                return a;
            }
        }
        return null;
    }

    public boolean hasArena(String name) {
        return arenas.containsKey(name);
    }

    /**
     * Replaces any arena with the same name. The new arena exists only in memory until save() is
     * called, and a null mode is stored as "ALL".
     */
    public Arena createArena(String name, ArenaMode mode) {
        Arena a = new Arena(name);
        a.setTeamFilter(mode == null ? "ALL" : mode.getKey());
        arenas.put(name, a);
        return a;
    }

    /**
     * Saving immediately also drops every other incomplete arena from the file.
     */
    public void removeArena(String name) {
        arenas.remove(name);
        // 持久化到 arenas.yml
        save();
    }

    /**
     * 从指定模式池中随机挑选一个未占用的竞技场
     *
     * @param occupiedRooms 当前的房间集合
     */
    public Arena pickAvailableArena(ArenaMode mode, Collection<GameRoom> occupiedRooms) {
        List<Arena> free = new ArrayList<Arena>();
        for (Arena a : arenas.values()) {
            if (!isComplete(a)) continue;
            if (!a.acceptsTeam(mode)) continue;
            boolean busy = false;
            for (GameRoom r : occupiedRooms) {
                if (r.getMap() == a) {
                    busy = true;
                    break;
                }
            }
            if (!busy) free.add(a);
        }
        if (free.isEmpty()) return null;
        return free.get(random.nextInt(free.size()));
    }

    /**
     * Unlike pickAvailableArena, a room in WAITING or COUNTDOWN does not mark its arena as busy
     * here. Such arenas are counted even though pickAvailableArena would skip them.
     */
    public int countAvailableArenas(ArenaMode mode, Collection<GameRoom> occupiedRooms) {
        int count = 0;
        for (Arena a : arenas.values()) {
            if (!isComplete(a)) continue;
            if (!a.acceptsTeam(mode)) continue;
            boolean busy = false;
            for (GameRoom r : occupiedRooms) {
                if (r.getMap() == a) {
                    GameState st = r.getState();
                    if (st != GameState.WAITING && st != GameState.COUNTDOWN) {
                        busy = true;
                        break;
                    }
                }
            }
            if (!busy) count++;
        }
        return count;
    }
}
