/*
 * Keeps string values in a concurrent in-process map. Each value is stamped with an expiry time
 * when written, computed from the TTL given to the constructor. Expired entries are dropped
 * lazily: getValue removes a stale one it finds, and count() sweeps the whole map first. listKeys
 * and deleteByPrefix see entries whether they have expired or not.
 */
package com.galranix;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存缓存后端 — 无外部依赖，TTL 自动过期。
 */
public class MemoryCacheBackend implements StatsStorage {

    private static class CacheEntry {
        final String value;
        final long expiresAt;
        CacheEntry(String value, long ttlMillis) {
            this.value = value;
            // A TTL of zero or less never expires. With a TTL of 60000 and a write at t=1000,
            // expiresAt is 61000, and a read at 61001 returns null.
            this.expiresAt = ttlMillis <= 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + ttlMillis;
        }
    }

    private final ConcurrentHashMap<String, CacheEntry> entries = new ConcurrentHashMap<>();
    private final long ttlMillis;

    public MemoryCacheBackend(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    @Override public String getBackendName() { return "MEMORY"; }
    @Override public void reload() {}
    /**
     * save() discards every entry, because nothing here outlives the process.
     */
    @Override public void save() { entries.clear(); }

    @Override
    public void putValue(String key, String value) {
        entries.put(key, new CacheEntry(value, ttlMillis));
    }

    @Override
    public String getValue(String key) {
        CacheEntry entry = entries.get(key);
        if (entry == null) return null;
        if (System.currentTimeMillis() > entry.expiresAt) {
            // The two-argument remove only deletes if the mapping is still this stale entry, so a
            // fresh value put concurrently is kept.
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    @Override
    public int deleteByPrefix(String prefix) {
        int count = 0;
        Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getKey().startsWith(prefix)) { it.remove(); count++; }
        }
        return count;
    }

    @Override
    public Set<String> listKeys(String pattern) {
        Set<String> result = new HashSet<>();
        for (String key : entries.keySet()) {
            // A null pattern lists every key; otherwise the pattern is used as a plain prefix.
            if (pattern == null || key.startsWith(pattern)) result.add(key);
        }
        return result;
    }

    @Override
    public int count() {
        // 清理已过期
        evictExpired();
        return entries.size();
    }

    private void evictExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            if (now > it.next().getValue().expiresAt) it.remove();
        }
    }
}
