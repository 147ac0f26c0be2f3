/*
 * Keeps villager NPCs spawned in the world and stored in the npcs section of config/arenas.yml.
 * load() prepares that file, migrates the legacy file into it, removes the current NPCs, and reads
 * entries in either list form or keyed-section form, spawning each one. save() rewrites the
 * section from both spawned and unspawned entries. The npcs map, keyed by the live entity UUID, is
 * shared by the click, lookup, edit and removal methods, and a repeating task zeroes those
 * entities' velocity. createNpc, editNpc and removeNearestNpc change the map and then call save(),
 * so load() must have set configFile first.
 */
package com.galranix;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

/**
 * NPC 管理：基于真村民实体 + 锁龄 + 禁 AI + 停速度。
 *
 * <p>持久化：与其他配置同文件，写进 {@code config/arenas.yml} 的 {@code npcs} 节。
 * 启动时若发现旧版独立文件 {@code content/npcs.yml} 且主文件尚无 {@code npcs}，会自动迁移并删除旧文件。
 */
public class NpcManager {
    /**
     * The four type strings that interact() dispatches on and getTypeLabel() names; any other type
     * gets the rejoin label and triggers no action when clicked.
     */
    public static final String[] TYPES = { "SHOP", "UPGRADE", "REJOIN", "LEAVE" };

    private final BedWarsBO6 plugin;
    /**
     * Set by load() and used as the read-modify-write target of save().
     */
    private File configFile;
    /**
     * Holds the last contents loaded by load() or written by a successful save().
     */
    private FileConfiguration config;
    /** 当前实体 uuid -> 数据；用于区分玩家点击的是否本插件 NPC。 */
    private final Map<UUID, NpcData> npcs = new HashMap<>();
    /** 所在世界尚未加载、没有生成的 NPC；save() 照样写回文件。 */
    private final List<NpcData> unspawned = new ArrayList<>();
    /**
     * Handle of the repeating velocity task, kept so that rescheduling cancels the previous timer
     * instead of stacking a second one.
     */
    private BukkitTask velocityTask;

    public NpcManager(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File configDir = new File(plugin.getDataFolder(), "config");
        if (!configDir.isDirectory()) {
            configDir.mkdirs();
        }
        configFile = new File(configDir, "arenas.yml");
        if (!configFile.exists()) {
            // Copies the bundled default arenas.yml only when the file is missing; an existing
            // file is never overwritten.
            plugin.saveResource("config/arenas.yml", false);
        }

        // Runs before the file is read below, so a migrated npcs section is loaded in this same
        // call.
        migrateLegacyFile();

        config = YamlConfiguration.loadConfiguration(configFile);
        // Each spawn creates a new entity with a new UUID, so a reload must first despawn and
        // forget the old villagers to avoid duplicates.
        removeAll();
        if (config.contains("npcs")) {
            // List form: each row is a map; a missing type becomes REJOIN, a missing world becomes
            // empty (and spawnNpc skips it), and missing coordinates or angles become 0.
            if (config.isList("npcs")) {
                for (Map<?, ?> row : config.getMapList("npcs")) {
                    NpcData data = new NpcData();
                    data.type = row.get("type") == null ? "REJOIN" : String.valueOf(row.get("type"));
                    data.displayName = row.get("name") == null ? null : String.valueOf(row.get("name"));
                    data.world = row.get("world") == null ? "" : String.valueOf(row.get("world"));
                    data.x = row.get("x") == null ? 0.0D : ((Number) row.get("x")).doubleValue();
                    data.y = row.get("y") == null ? 0.0D : ((Number) row.get("y")).doubleValue();
                    data.z = row.get("z") == null ? 0.0D : ((Number) row.get("z")).doubleValue();
                    data.yaw = row.get("yaw") == null ? 0.0F : ((Number) row.get("yaw")).floatValue();
                    data.pitch = row.get("pitch") == null ? 0.0F : ((Number) row.get("pitch")).floatValue();
                    spawnNpc(data);
                }
            } else if (config.getConfigurationSection("npcs") != null) {
                for (String id : config.getConfigurationSection("npcs").getKeys(false)) {
                    NpcData data = new NpcData();
                    data.type = config.getString("npcs." + id + ".type", "REJOIN");
                    data.displayName = config.contains("npcs." + id + ".name")
                            ? config.getString("npcs." + id + ".name") : null;
                    data.world = config.getString("npcs." + id + ".world", "");
                    data.x = config.getDouble("npcs." + id + ".x");
                    data.y = config.getDouble("npcs." + id + ".y");
                    data.z = config.getDouble("npcs." + id + ".z");
                    data.yaw = (float) config.getDouble("npcs." + id + ".yaw");
                    data.pitch = (float) config.getDouble("npcs." + id + ".pitch");
                    spawnNpc(data);
                }
            }
        }

        scheduleVelocityReset();
        plugin.debug().debug("[NPC] 载入 NPC " + npcs.size() + " 个");
    }

    /**
     * 旧版本曾使用独立文件 {@code content/npcs.yml}；合并到 {@code config/arenas.yml} 后迁移。
     * 仅当主文件尚无 {@code npcs} 且旧文件含 {@code npcs} 时复制，处理完后删除旧文件。
     */
    private void migrateLegacyFile() {
        File legacy = new File(new File(plugin.getDataFolder(), "content"), "npcs.yml");
        if (!legacy.exists()) {
            return;
        }
        try {
            FileConfiguration main = YamlConfiguration.loadConfiguration(configFile);
            if (main.contains("npcs")) {
                // 同时存在时以主文件为准，不再覆盖
                legacy.delete();
                return;
            }
            FileConfiguration old = YamlConfiguration.loadConfiguration(legacy);
            if (!old.contains("npcs")) {
                legacy.delete();
                return;
            }
            // Copies the whole npcs subtree; the legacy file is deleted only after the save
            // succeeds, so a failing save leaves it in place for the next start.
            main.set("npcs", old.get("npcs"));
            main.save(configFile);
            legacy.delete();
            plugin.debug().debug("[NPC] 已将 content/npcs.yml 迁移进 config/arenas.yml");
        } catch (Exception e) {
            plugin.debug().error("[NPC] 迁移旧 npcs.yml 失败", e);
        }
    }

    public void save() {
        // Re-reads the file from disk so that other sections of arenas.yml are kept, and then
        // replaces only the npcs section.
        FileConfiguration out = YamlConfiguration.loadConfiguration(configFile);
        // Clearing first drops entries for removed NPCs; indices are renumbered from 0 on each
        // save, spawned entries first in map order and then unspawned ones.
        out.set("npcs", null);
        int i = 0;
        List<NpcData> all = new ArrayList<>(npcs.values());
        all.addAll(unspawned);
        for (NpcData data : all) {
            out.set("npcs." + i + ".type", data.type);
            if (data.displayName != null) {
                out.set("npcs." + i + ".name", data.displayName);
            }
            out.set("npcs." + i + ".world", data.world);
            out.set("npcs." + i + ".x", data.x);
            out.set("npcs." + i + ".y", data.y);
            out.set("npcs." + i + ".z", data.z);
            out.set("npcs." + i + ".yaw", data.yaw);
            out.set("npcs." + i + ".pitch", data.pitch);
            i++;
        }
        out.set("npcs-count", all.size());
        try {
            out.save(configFile);
            // The cached config is replaced only when the write succeeds.
            config = out;
        } catch (Exception e) {
            plugin.debug().error("[NPC] 保存失败", e);
        }
    }

    /**
     * An entry whose world is empty is not spawned and never enters npcs, so the next save()
     * leaves it out of the file. One whose world is not loaded is kept in unspawned instead.
     */
    private void spawnNpc(NpcData data) {
        if (data.world == null || data.world.isEmpty()) {
            return;
        }
        final World world = Bukkit.getWorld(data.world);
        if (world == null) {
            unspawned.add(data);
            return;
        }
        final Location loc = new Location(world, data.x, data.y, data.z, data.yaw, data.pitch);
        // Any villager inside the 2-block box is removed before spawning, not only earlier NPCs.
        removeNearbyVillagers(loc);
        Villager villager = (Villager) world.spawnEntity(loc, EntityType.VILLAGER);
        applyNpcSettings(villager, data);
        // The map key is the new entity's UUID; this is what isNpc and interact() look up when a
        // villager is clicked.
        npcs.put(villager.getUniqueId(), data);
    }

    /** 生成前清掉 2 格内的所有村民，避免堆叠。 */
    @SuppressWarnings("deprecation")
    private void removeNearbyVillagers(Location loc) {
        if (loc == null || loc.getWorld() == null) {
            return;
        }
        for (Entity entity : new ArrayList<Entity>(loc.getWorld().getNearbyEntities(loc, 2.0D, 2.0D, 2.0D))) {
            if (!(entity instanceof Villager)) {
                continue;
            }
            entity.remove();
        }
    }

    private void applyNpcSettings(Villager villager, NpcData data) {
        // Uses the custom name when one is set, otherwise the type label; & colour codes are
        // translated by colorize.
        villager.setCustomName(TextUtils.colorize(data.displayName != null ? data.displayName : getTypeLabel(data.type)));
        villager.setCustomNameVisible(true);
        villager.setAgeLock(true);
        villager.setRemoveWhenFarAway(false);
        disableAi(villager);
        // Clears any initial motion at once; the repeating task from scheduleVelocityReset keeps
        // doing this afterwards.
        villager.setVelocity(villager.getVelocity().zero());
    }

    @SuppressWarnings("deprecation")
    private void disableAi(Villager villager) {
        // Reaches the entity handle by reflection and calls setAI(false) on it; if any step
        // throws, the villager instead gets Slowness at amplifier 5 for Integer.MAX_VALUE ticks,
        // without ambient flag or particles, forced over any existing effect.
        try {
            Object handle = villager.getClass().getMethod("getHandle").invoke(villager);
            handle.getClass().getMethod("setAI", boolean.class).invoke(handle, false);
        } catch (Throwable ignored) {
            villager.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, Integer.MAX_VALUE, 5, false, false), true);
        }
        // Runs on both the reflection path and the potion path.
        setSilent(villager);
    }

    public void setSilent(Villager villager) {
        // Does nothing unless the config's NPC-silent option is on.
        if (villager == null || !plugin.getConfigManager().isNpcSilent()) {
            return;
        }
        try {
            Object handle = villager.getClass().getMethod("getHandle").invoke(villager);
            handle.getClass().getMethod("setSilent", boolean.class).invoke(handle, Boolean.TRUE);
        } catch (Throwable ignored) {
            // 兼容性兜底：NPC 仍然锁定，只是少了声音关闭这一步。
        }
    }

    /**
     * Returns &-coded text; callers colorize it. Null or an unknown type falls through to the
     * rejoin label.
     */
    public String getTypeLabel(String type) {
        if ("UPGRADE".equals(type)) {
            return "&b团队升级商人";
        }
        if ("SHOP".equals(type)) {
            return "&e物品商店";
        }
        if ("LEAVE".equals(type)) {
            return "&c离开房间 / 回大厅";
        }
        return "&a重新加入对局";
    }

    /** 在玩家当前位置新建 NPC 并保存。 */
    public void createNpc(Player player, String type, String displayName) {
        Location loc = player.getLocation();
        NpcData data = new NpcData();
        data.type = type;
        data.displayName = displayName;
        data.world = loc.getWorld().getName();
        data.x = loc.getX();
        data.y = loc.getY();
        data.z = loc.getZ();
        data.yaw = loc.getYaw();
        data.pitch = loc.getPitch();
        // Spawns at the player's exact position and angles; unlike spawnNpc, nearby villagers are
        // not cleared first.
        Villager villager = (Villager) loc.getWorld().spawnEntity(loc, EntityType.VILLAGER);
        applyNpcSettings(villager, data);
        npcs.put(villager.getUniqueId(), data);
        // Saved at once, so the new NPC is in the file before any reload.
        save();
        player.sendMessage(plugin.getMessageManager().formatMessage("npc-created", type));
    }

    /** 修改最近一个 NPC 的菜单类型与名字，无需删除重建。 */
    public void editNpc(Player player, String newType, String newName) {
        NpcData nearest = null;
        Entity nearentity = null;
        // radius starts at 4 and shrinks to the best distance found; for example, NPCs at 3.0 and
        // 1.5 blocks give 3.0 then 1.5, so the 1.5 one is chosen. Entities in the box corners
        // beyond 4 blocks fail the strict check.
        double radius = 4.0D;
        for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
            if (!npcs.containsKey(e.getUniqueId())) {
                continue;
            }
            double d = e.getLocation().distance(player.getLocation());
            if (d < radius) {
                radius = d;
                nearest = npcs.get(e.getUniqueId());
                nearentity = e;
            }
        }
        if (nearest == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("npc-none"));
            return;
        }
        // The NpcData is the same object the map holds, so changing it in place updates the entry
        // without a re-put; a null newName falls back to the type label.
        nearest.type = newType;
        nearest.displayName = newName;
        if (nearentity instanceof Villager) {
            applyNpcSettings((Villager) nearentity, nearest);
        }
        save();
        player.sendMessage(ChatColor.GREEN + "NPC 已改为 " + ChatColor.YELLOW + newType + ChatColor.GREEN + " 菜单" + (newName != null ? "，名字: " + TextUtils.colorize(newName) : ""));
    }

    public void removeNearestNpc(Player player) {
        NpcData nearest = null;
        Entity nearestEntity = null;
        // Same nearest-within-4-blocks search as editNpc.
        double min = 4.0D;
        for (Entity entity : player.getNearbyEntities(min, min, min)) {
            if (!npcs.containsKey(entity.getUniqueId())) {
                continue;
            }
            double d = entity.getLocation().distance(player.getLocation());
            if (d < min) {
                min = d;
                nearest = npcs.get(entity.getUniqueId());
                nearestEntity = entity;
            }
        }
        if (nearest == null) {
            player.sendMessage(plugin.getMessageManager().formatMessage("npc-none"));
            return;
        }
        if (nearestEntity != null) {
            nearestEntity.remove();
        }
        // Removes by value through the map's view; NpcData has no equals override, so this matches
        // the exact object found above.
        npcs.values().remove(nearest);
        save();
        player.sendMessage(plugin.getMessageManager().formatMessage("npc-removed"));
    }

    public void listNpcs(CommandSender player) {
        // Only spawned NPCs are counted and listed; entries waiting in unspawned are not shown.
        player.sendMessage("§6===== NPC 列表 (" + npcs.size() + ") =====");
        if (npcs.isEmpty()) {
            player.sendMessage("§7(空) 用 §e/bwb arena npc spawn <shop|upgrade|rejoin|leave> §7生成");
            return;
        }
        for (Map.Entry<UUID, NpcData> e : npcs.entrySet()) {
            NpcData d = e.getValue();
            // The (int) casts truncate toward zero, so x = -3.7 prints as -3.
            player.sendMessage(
                    "§7- §e" + d.type + " §8@" + d.world + " §8(" + (int) d.x + "," + (int) d.y + "," + (int) d.z + ")"
                            + (d.displayName != null ? " §7「" + TextUtils.colorize(d.displayName) + "§7」" : ""));
        }
    }

    /** 玩家点击 NPC 时的入口；返回被点击的是否为本插件 NPC。 */
    public boolean interact(Player player, Entity entity) {
        NpcData data = npcs.get(entity.getUniqueId());
        if (data == null) {
            return false;
        }
        // Returns true for any NPC in the map whether or not an action ran, for example LEAVE when
        // the player is in no room.
        if ("REJOIN".equals(data.type)) {
            plugin.getGameManager().tryRejoin(player);
        } else if ("SHOP".equals(data.type)) {
            plugin.getShopManager().openShop(player);
        } else if ("UPGRADE".equals(data.type)) {
            plugin.getShopManager().openUpgradeMenu(player);
        } else if ("LEAVE".equals(data.type)) {
            GameRoom room = plugin.getGameManager().getPlayerRoom(player.getUniqueId());
            if (room != null) {
                room.removePlayer(player, false);
            }
        }
        return true;
    }

    public boolean isNpc(Entity entity) {
        return entity != null && npcs.containsKey(entity.getUniqueId());
    }

    public boolean isNearNpc(Location location, double range) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        // Compares squared distances to avoid a square root: range 3 gives r2 = 9, and an offset
        // of (2, 2, 0) gives 8, which counts as near. Stored coordinates are used, not the
        // entity's live position.
        double r2 = range * range;
        for (NpcData data : npcs.values()) {
            if (data.world == null || !data.world.equalsIgnoreCase(location.getWorld().getName())) {
                continue;
            }
            double dx = data.x - location.getX();
            double dy = data.y - location.getY();
            double dz = data.z - location.getZ();
            if (dx * dx + dy * dy + dz * dz <= r2) {
                return true;
            }
        }
        return false;
    }

    public int countNpcs(String world, String type) {
        if (world == null || type == null) {
            return 0;
        }
        int c = 0;
        for (NpcData data : npcs.values()) {
            // Counts spawned NPCs only; the type match is case-sensitive and the world match is
            // not.
            if (type.equals(data.type) && world.equalsIgnoreCase(data.world)) {
                c++;
            }
        }
        return c;
    }

    /**
     * A linear scan of every entity in every loaded world; its cost grows with entity count and it
     * runs once per NPC on each timer tick.
     */
    private Entity findEntity(UUID uuid) {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public void removeAll() {
        // Iterates a copy of the keys; villagers that cannot be found, for example in unloaded
        // chunks, are not removed, yet their entries are still forgotten.
        for (UUID id : new ArrayList<UUID>(npcs.keySet())) {
            Entity e = findEntity(id);
            if (e != null) {
                e.remove();
            }
        }
        npcs.clear();
        unspawned.clear();
    }

    public void scheduleVelocityReset() {
        if (velocityTask != null) {
            velocityTask.cancel();
        }
        // First run after 20 ticks, then every 20 ticks; the velocity reset acts on every NPC
        // found.
        velocityTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                for (UUID id : npcs.keySet()) {
                    Entity e = findEntity(id);
                    if (e != null) {
                        e.setVelocity(e.getVelocity().zero());
                    }
                }
            }
        }, 20L, 20L);
    }

    /**
     * Stored position and settings for one NPC; the same instance is shared between the map and
     * edits.
     */
    private static class NpcData {
        String type;
        String displayName;
        String world;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
    }
}
