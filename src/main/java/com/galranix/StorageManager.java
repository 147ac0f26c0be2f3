/*
 * Chooses and runs the plugin's primary data store and a separate key-value cache, and routes
 * room, team and player data through them. initialize picks a SQL or local-file provider from the
 * configured mode and falls back to local files if connecting fails. setupCache then prefers a
 * Redis backend when one is wanted and available, otherwise uses an in-memory backend, and starts
 * the orphan self-check timer. Room cache entries live under keys of the form
 * "bw:room:{roomId}:{field}", which clearRoom and the self-check delete by prefix. shutdown
 * cancels both timers, then shuts down and disconnects the store and saves the cache.
 */
package com.galranix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scheduler.BukkitTask;

/**
 * 存储层总管。
 * <p>
 * 由两部分组成：
 * <ul>
 * <li>主存储（本地文件 / SQLite / MySQL）</li>
 * <li>独立缓存层（Redis 或内存）</li>
 * </ul>
 */
public class StorageManager {

    private final BedWarsBO6 plugin;
    /**
     * After initialize this holds the configured mode, unless fallbackToLocal resets it to LOCAL.
     * REDIS_CACHE keeps its value even though the primary store is then LocalStorage.
     */
    private StorageType storageType = StorageType.LOCAL;
    private StorageProvider storage;
    private StatsStorage cache;
    private BukkitTask syncTask;
    private BukkitTask orphanCheckTask;
    /** 是否已降级为本地存储 */
    private boolean fallback;

    public StorageManager(BedWarsBO6 plugin) { this.plugin = plugin; }

    public void initialize() {
        storageType = plugin.getConfigManager().getStorageMode();
        fallback = false;
        StorageProvider provider;
        // REDIS_CACHE and LOCAL both take the final branch, so a Redis-cache mode still keeps its
        // primary data in local files.
        if (storageType == StorageType.SQLITE) {
            provider = new SqlStorage(plugin, false);
        } else if (storageType == StorageType.MYSQL) {
            provider = new SqlStorage(plugin, true);
        } else {
            provider = new LocalStorage(plugin);
        }
        try {
            provider.connect();
            // A provider that connects without throwing but reports itself disconnected is treated
            // the same as a thrown failure.
            if (!provider.isConnected()) throw new IllegalStateException("驱动初始化后不可用");
            storage = provider;
            plugin.getLogger().info("[Storage] 主存储已就绪: " + provider.getTypeName());
        } catch (Throwable ignored) {
            // 配置存储连接失败 → 降级到本地文件
            plugin.getLogger().warning("[Storage] " + storageType.getKey() + " 初始化失败，自动降级为 LOCAL 本地文件存储");
            plugin.debug().error("存储初始化失败", ignored);
            // The failed provider is never assigned, so fallbackToLocal replaces whatever storage
            // held before. An exception thrown inside fallbackToLocal leaves initialize before
            // setupCache runs.
            fallbackToLocal();
        }
        // The cache is set up after the store is settled, because its log line reads
        // storage.getTypeName().
        setupCache();
    }

    /**
     * 初始化独立缓存后端：
     * <ul>
     * <li>启用全局缓存 || REDIS_CACHE → 尝试 Redis，失败自动降级内存缓存</li>
     * <li>否则 → 使用内存缓存</li>
     * </ul>
     */
    private void setupCache() {
        boolean wantRedis = plugin.getConfigManager().isGlobalCacheEnabled()
                || storageType == StorageType.REDIS_CACHE;
        cache = null; // a reload must not keep the previous (already closed) backend
        // Redis is tried only when the Jedis class can be loaded. A backend that fails to connect
        // is dropped, which leaves cache null for the memory fallback below.
        if (wantRedis && hasRedisClient()) {
            RedisCacheBackend redisBackend = new RedisCacheBackend(plugin);
            redisBackend.reload();
            if (redisBackend.isConnected()) cache = redisBackend;
        }
        if (cache == null) {
            // Seconds become milliseconds; for example, 300 becomes 300000. The 1000L literal
            // makes the product long, so it does not overflow int.
            cache = new MemoryCacheBackend(plugin.getConfigManager().getRedisExpireSecond() * 1000L);
            cache.reload();
        }
        plugin.getLogger().info("[Storage] 缓存方案: " + cache.getBackendName()
                + " | 存储模式: " + storage.getTypeName());
        // Each setupCache call starts the self-check timer; shutdown cancels it.
        startSelfCheck();
    }

    private boolean hasRedisClient() {
        try {
            Class.forName("redis.clients.jedis.Jedis");
            return true;
        } catch (ClassNotFoundException ignored) {
            plugin.getLogger().warning("[Storage] 未检测到 Redis 客户端依赖，缓存降级为内存模式");
            return false;
        }
    }

    /** 降级为本地存储：若当前 storage 非 LOCAL，则断开旧驱动并连接 Local */
    public void fallbackToLocal() {
        // The flag and type are set even when storage is already LocalStorage; in that case
        // nothing is reconnected.
        fallback = true;
        storageType = StorageType.LOCAL;
        // An existing LocalStorage is kept as it is. Any other provider is disconnected, with
        // errors ignored, and replaced by a newly connected LocalStorage.
        if (!(storage instanceof LocalStorage)) {
            if (storage != null) {
                try { storage.disconnect(); } catch (Throwable ignored) {}
            }
            LocalStorage local = new LocalStorage(plugin);
            local.connect();
            storage = local;
        }
        plugin.getLogger().warning("[Storage] 已降级为 LOCAL 本地文件存储（原数据库数据已保留备份）");
    }

    /** 关闭主存储与缓存 */
    public void shutdown() {
        // The timers are cancelled before storage is shut down, so no tick runs against a closing
        // store.
        if (syncTask != null) { syncTask.cancel(); syncTask = null; }
        if (orphanCheckTask != null) { orphanCheckTask.cancel(); orphanCheckTask = null; }
        if (storage != null) {
            storage.shutdown();
            storage.disconnect();
        }
        // The cache is only saved, not disconnected, and the field stays set.
        if (cache != null) cache.save();
    }

    /**
     * The interval is in ticks, and a value of 0 or less disables the task. A previous task held
     * in syncTask is cancelled and replaced.
     */
    public void startSyncTask() {
        // The same value is both the delay and the period. For example, 6000 ticks means a first
        // run after 6000 ticks and then one every 6000 ticks, which is five minutes at 20 ticks
        // per second.
        int v = plugin.getConfigManager().getAutoSaveTick();
        if (v <= 0) return;
        if (syncTask != null) syncTask.cancel();
        syncTask = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, new Runnable() {
                    @Override public void run() {
                        // Main thread, as every other use of the store; LOCAL's shutdown() saves its files.
                        if (storage != null) storage.shutdown();
                        // The stats flush follows on the next tick.
                        plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                            @Override public void run() {
                                if (plugin.getStatsManager() != null) plugin.getStatsManager().flushDirty();
                            }
                        });
                    }
                }, v, v);
    }

    /**
     * 清理孤儿房间缓存：以缓存中的 key 为准，找出不在活动房间列表中的房间ID，删除其所有键
     * @return 清理的条目数
     */
    public int cleanOrphanRooms() {
        if (cache == null) return 0;
        // A key such as "bw:room:arena1:score" yields room "arena1". A key with no further colon
        // yields the whole rest, and an empty room id is skipped.
        Set<String> allKeys = cache.listKeys("bw:room:");
        if (allKeys == null || allKeys.isEmpty()) return 0;
        RoomManager gm = plugin.getGameManager();
        Set<String> active = new HashSet<String>();
        // Without a game manager the active set stays empty, so every cached room counts as an
        // orphan and is cleared. cleanOrphanLocal instead returns 0 in that case.
        if (gm != null) {
            for (GameRoom r : gm.getAllRooms()) {
                active.add(r.getRoomName());
            }
        }
        int cleared = 0;
        Set<String> touched = new HashSet<String>();
        for (String k : allKeys) {
            String rest = k.substring("bw:room:".length());
            int c = rest.indexOf(':');
            String roomId = c < 0 ? rest : rest.substring(0, c);
            if (roomId.isEmpty()) continue;
            // touched makes sure a room with several keys is cleared only once. Each prefix delete
            // removes all of that room's keys, and their counts are summed into cleared.
            if (!active.contains(roomId) && !touched.contains(roomId)) {
                cleared += clearRoomCache(roomId);
                touched.add(roomId);
            }
        }
        if (cleared > 0) {
            plugin.debug().logData("[CACHE-SELFCHECK] 清理孤儿房间缓存条目 " + cleared + " 条");
        }
        return cleared;
    }

    /**
     * 清理孤儿房间本地数据：扫描所有本地房间 ID，删除不在活动房间列表中的
     * @return 清理的房间数
     */
    public int cleanOrphanLocal() {
        if (storage == null) return 0;
        RoomManager gm = plugin.getGameManager();
        if (gm == null) return 0;

        // 构建活动房间 ID 集合
        java.util.Set<String> active = new java.util.HashSet<String>();
        for (GameRoom r : gm.getAllRooms()) active.add(r.getRoomName());
        // Unlike the cache cleanup, local data is left alone while no room is active.
        if (active.isEmpty()) return 0; // 无活动房间时不清理

        // 枚举所有本地房间，删除孤儿
        java.util.Set<String> localRooms = storage.listRooms();
        if (localRooms == null || localRooms.isEmpty()) return 0;

        int cleared = 0;
        for (String roomId : localRooms) {
            if (roomId == null || roomId.isEmpty()) continue;
            if (!active.contains(roomId)) {
                storage.clearRoom(roomId);
                cleared++;
            }
        }
        if (cleared > 0) {
            plugin.debug().logData("[LOCAL-SELFCHECK] 清理孤儿房间本地数据 " + cleared + " 个");
        }
        return cleared;
    }

    /** 启动缓存自检定时任务 */
    public void startSelfCheck() {
        // Runs on the main thread; the handle is kept so that shutdown can cancel it.
        int interval = plugin.getConfigManager().getCacheSelfCheckTick();
        if (interval <= 0) return;
        orphanCheckTask = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() {
                try {
                    // The cache is cleaned first. An exception stops the local cleanup for that
                    // tick, but it is logged and the timer keeps running.
                    cleanOrphanRooms();
                    cleanOrphanLocal();
                } catch (Throwable ignored) {
                    plugin.debug().error("[CACHE-SELFCHECK] 异常", ignored);
                }
            }
        }, interval, interval);
    }

    /** 读队伍升级计数 */
    public Map<String, Integer> loadCounters(String roomId, String teamColor) {
        // This method and the data methods below call storage directly, so initialize must have
        // run; before that, storage is null.
        return storage.loadTeamUpgrades(roomId, teamColor);
    }

    /** 写比分 RoomStats（持久化 + 写入缓存） */
    public void saveScore(RoomStats s) {
        storage.saveRoom(s);
        // The store is written first. The cache value has the form red-blue-round, so red 2, blue
        // 1, round 3 gives "2-1-3" under "bw:room:{roomId}:score".
        setRoomValue(s.getRoomId(), "score",
                s.getRedScore() + "-" + s.getBlueScore() + "-" + s.getRound());
    }

    /** 读比分 RoomStats */
    public RoomStats loadScore(String roomId) {
        return storage.loadRoom(roomId);
    }

    /** 写队伍统计 */
    public void saveTeamStats(String roomId, java.util.Map<String, PlayerStats> stats) {
        storage.savePlayerTemps(roomId, stats);
    }

    /** 读队伍统计 */
    public java.util.Map<String, PlayerStats> loadTeamStats(String roomId) {
        return storage.loadPlayerTemps(roomId);
    }

    public void saveStats(PlayerStats p) { storage.saveStats(p); }

    public PlayerStats loadStats(String uuid) { return storage.loadStats(uuid); }

    /** 游戏结束清理：主存储房间数据 + 缓存房间数据 */
    public void clearRoom(String roomId) {
        // If clearing the primary store throws, the cache is not cleared.
        storage.clearRoom(roomId);
        clearRoomCache(roomId);
        plugin.debug().logData("clearRoom room=" + roomId);
    }

    // ================================================================
    // =====          缓存交互（散落 key：bw:room:{roomId}:{field}） =====
    // ================================================================

    /** 缓存键：bw:room:{roomId}:{field} */
    public String roomKey(String roomId, String field) {
        // For example, roomKey("arena1", "score") gives "bw:room:arena1:score".
        return "bw:room:" + roomId + ":" + field;
    }

    /** 写入/覆盖一条单字段类缓存 */
    public void setRoomValue(String roomId, String field, String value) {
        cache.putValue(roomKey(roomId, field), value);
    }

    /** 读取一条单字段类缓存 */
    public String getRoomValue(String roomId, String field) {
        return cache.getValue(roomKey(roomId, field));
    }

    /** 清理单房间散落缓存：删除 bw:room:{roomId}:* 全部 key */
    public int clearRoomCache(String roomId) {
        // The trailing colon keeps room "a1" from matching the keys of room "a10".
        return cache.deleteByPrefix("bw:room:" + roomId + ":");
    }

    public int clearAllRoomCache() {
        // Removes the keys of every room, whether active or not.
        return cache.deleteByPrefix("bw:room:");
    }

    public int countCacheKeys() { return cache.count(); }

    /** 仅本地存储可用，非本地返回 false */
    public boolean compactLocal() {
        // For local files, reload is the compaction step; other stores report false and are left
        // unchanged.
        if (storage instanceof LocalStorage) {
            ((LocalStorage) storage).reload();
            return true;
        }
        return false;
    }

    // ================================================================
    // =====                       测试                              =====
    // ================================================================


    /** 数据库连接测试 */
    public boolean runDbTest() {
        long t0 = System.currentTimeMillis();
        // The timing covers only this flag check, not a real query.
        boolean ok = storage != null && storage.isConnected();
        plugin.debug().logData("[DB-TEST] driver=" + storage.getTypeName()
                + " ok=" + ok + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
        return ok;
    }

    /** 读写测试（合成队伍数据写入后读取校验） */
    public String runReadWriteTest() {
        // Uses a synthetic room id, team RED and one upgrade, speed=3. The data is written, read
        // back, compared and then removed from the primary store only; the cache is never touched.
        String tag = "__selftest__";
        try {
            Map<String, Integer> m = new HashMap<String, Integer>();
            m.put("speed", 3);
            long t0 = System.nanoTime();
            storage.saveTeamUpgrades(tag, "RED", m);
            long writeNanos = System.nanoTime() - t0;
            long t1 = System.nanoTime();
            Map<String, Integer> back = storage.loadTeamUpgrades(tag, "RED");
            long readNanos = System.nanoTime() - t1;
            // Passes only when the key is present and its unboxed value is 3. A null map throws,
            // and the catch turns that into the error message.
            boolean pass = back.containsKey("speed") && back.get("speed") == 3;
            storage.clearRoom(tag);
            // Dividing nanoseconds by 1e6 gives milliseconds as a double; for example, 1500000 ns
            // becomes 1.5ms.
            return "写入耗时 " + writeNanos / 1e6 + "ms | 读取耗时 " + readNanos / 1e6
                    + "ms | 一致性 " + (pass ? "通过" : "失败");
        } catch (Throwable t) {
            plugin.debug().error("读写测试异常", t);
            return "读写测试异常: " + t.getMessage();
        }
    }

    // ================================================================
    // =====                   存储内部迁移                          =====
    // ================================================================

    /** 把本地文件数据迁移到当前存储引擎（返回迁移房间数；当前为本地存储时返回 -1） */
    public int migrateToStorage() {
        if (fallback || storage instanceof LocalStorage) return -1; // 自身即本地：无需迁移
        LocalStorage local = new LocalStorage(plugin);
        // A separate LocalStorage instance reads the local files. It is connected here and
        // disconnected after the loop.
        local.connect();
        Set<String> rooms = local.listRooms();
        int done = 0;
        for (String roomId : rooms) {
            try {
                // Only the RED and BLUE upgrade maps are copied, and empty maps are skipped.
                for (String team : new String[]{"RED", "BLUE"}) {
                    Map<String, Integer> lu = local.loadTeamUpgrades(roomId, team);
                    if (!lu.isEmpty()) storage.saveTeamUpgrades(roomId, team, lu);
                }
                RoomStats st = local.loadRoom(roomId);
                // A room whose loaded round is 0 or less is not copied.
                if (st.getRound() > 0) storage.saveRoom(st);
                Map<String, PlayerStats> pm = local.loadPlayerTemps(roomId);
                if (!pm.isEmpty()) storage.savePlayerTemps(roomId, pm);
                // Counts every room that finished without an exception, even one where nothing was
                // copied. A failing room is logged and the loop goes on.
                done++;
                plugin.debug().logData("[MIGRATE] room=" + roomId + " 完成");
            } catch (Throwable t) {
                plugin.debug().error("[MIGRATE] room=" + roomId + " 失败", t);
            }
        }
        local.disconnect();
        return done;
    }

    public StorageType getStorageType() { return storageType; }
    public StorageProvider getStorage() { return storage; }
    public StatsStorage getCache() { return cache; }
    public boolean isFallback() { return fallback; }
}
