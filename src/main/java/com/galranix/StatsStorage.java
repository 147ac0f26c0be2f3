package com.galranix;

import java.util.Set;

/**
 * 玩家战绩存储接口。
 */
public interface StatsStorage {

    /** 后端名，供日志/指令展示。 */
    String getBackendName();

    /** 重新加载存储数据。 */
    void reload();

    /** 持久化到盘。 */
    void save();

    /** 写入字段值。 */
    void putValue(String key, String value);

    /** 读取字段值。 */
    String getValue(String key);

    /** 删除前缀下所有 key，返回删除数。 */
    int deleteByPrefix(String prefix);

    /** 列出前缀下所有 key。 */
    Set<String> listKeys(String prefix);

    /** 已存档记录数。 */
    int count();
}
