/*
 * Lists the storage modes, each with a config key and a display label. fromKey maps a config
 * string to a mode and falls back to LOCAL.
 */
package com.galranix;

/**
 * 存储类型。
 */
public enum StorageType {
    LOCAL("LOCAL", "本地文件"),
    SQLITE("SQLITE", "SQLite"),
    MYSQL("MYSQL", "MySQL"),
    REDIS_CACHE("REDIS_CACHE", "Redis缓存");

    private final String key;
    private final String label;

    StorageType(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the display label, not the key or the enum constant name.
     */
    public String getName() {
        return label;
    }

    /** 根据配置键名解析存储类型 */
    public static StorageType fromKey(String key) {
        if (key == null) return LOCAL;
        for (StorageType t : values()) {
            // The match is trimmed and ignores case, so " mysql " gives MYSQL. Null or unknown
            // input gives LOCAL.
            if (t.key.equalsIgnoreCase(key.trim())) return t;
        }
        return LOCAL;
    }
}
