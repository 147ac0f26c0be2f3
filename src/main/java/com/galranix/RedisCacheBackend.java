/*
 * Stores string values in one Redis server through a single Jedis connection opened by reload().
 * The connection only counts as live once auth, database selection and a PING all succeed, and
 * save() closes it. A read or write failure clears the connected flag. From then on every
 * operation returns an empty result, null or 0 until reload() runs again.
 */
package com.galranix;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Redis 缓存后端 — 单节点连接，出错时标记为断开。
 */
public class RedisCacheBackend implements StatsStorage {

    private final BedWarsBO6 plugin;
    private Jedis jedis;
    private boolean connected;

    public RedisCacheBackend(BedWarsBO6 plugin) { this.plugin = plugin; }

    @Override public String getBackendName() { return "REDIS"; }

    @Override
    public void reload() {
        try {
            // The 3000 ms timeout bounds both connecting and each command, so an unreachable host
            // fails reload() within seconds.
            jedis = new Jedis(
                plugin.getConfigManager().getRedisHost(),
                plugin.getConfigManager().getRedisPort(), 3000
            );
            String pwd = plugin.getConfigManager().getRedisPassword();
            if (pwd != null && !pwd.isEmpty()) jedis.auth(pwd);
            // Database 0 is the Redis default, so SELECT is only sent for a higher index.
            if (plugin.getConfigManager().getRedisDatabase() > 0)
                jedis.select(plugin.getConfigManager().getRedisDatabase());
            // PING forces a round trip, so a bad host or password fails here rather than on the
            // first real command.
            jedis.ping();
            connected = true;
            plugin.debug().logData("[REDIS] 缓存已连接 " + plugin.getConfigManager().getRedisHost() + ":" + plugin.getConfigManager().getRedisPort());
        } catch (Throwable t) {
            connected = false;
            closeConnection();
            plugin.getLogger().warning("[REDIS] 连接失败，自动降级为内存缓存：" + t.getMessage());
        }
    }

    @Override
    public void save() {
        closeConnection();
        connected = false;
    }

    private void closeConnection() {
        if (jedis != null) {
            try { jedis.close(); } catch (Throwable ignored) {}
            jedis = null;
        }
    }

    public boolean isConnected() { return connected && jedis != null; }

    @Override
    public void putValue(String key, String value) {
        if (!isConnected()) return;
        try {
            int ttl = plugin.getConfigManager().getRedisExpireSecond();
            // A positive setting makes the key expire after that many seconds; zero or less stores
            // it with no expiry.
            if (ttl > 0) jedis.set(key, value, SetParams.setParams().ex((long) ttl));
            else jedis.set(key, value);
        } catch (Throwable t) {
            connected = false;
            plugin.debug().error("[REDIS] 写入失败，已降级", t);
        }
    }

    @Override
    public String getValue(String key) {
        if (!isConnected()) return null;
        try { return jedis.get(key); }
        catch (Throwable t) { connected = false; plugin.debug().error("[REDIS] 读取失败，已降级", t); return null; }
    }

    @Override
    public int deleteByPrefix(String pattern) {
        if (!isConnected()) return 0;
        try {
            // KEYS treats the prefix as a glob, so *, ? or [ in it widen the match. A failure here
            // is logged but leaves the connection marked live.
            Set<String> keys = jedis.keys(pattern + "*");
            int deleted = 0;
            for (String k : keys) { jedis.del(k); deleted++; }
            return deleted;
        } catch (Throwable t) { plugin.debug().error("[REDIS] 清理失败", t); return 0; }
    }

    @Override
    public Set<String> listKeys(String pattern) {
        if (!isConnected()) return new HashSet<>();
        try {
            String pat = pattern == null ? "" : pattern;
            return jedis.keys(pat + "*");
        } catch (Throwable t) {
            plugin.debug().error("[REDIS] keys 失败", t);
            return new HashSet<>();
        }
    }

    @Override
    public int count() {
        if (!isConnected()) return 0;
        // Only keys under bw:room: are counted, whereas the memory backend counts every entry.
        try { return jedis.keys("bw:room:*").size(); }
        catch (Throwable t) { return 0; }
    }
}
