/*
 * Defines the storage backend contract for rooms, team upgrades, per-room player data and lifetime
 * player statistics, plus connection lifecycle calls, keyed by room id, team and player uuid.
 */
package com.galranix;

import java.util.Map;
import java.util.Set;

/**
 * 存储接口
 */
public interface StorageProvider {

    String getTypeName();

    void connect() throws Exception;
    void disconnect();
    boolean isConnected();

    // === 队伍升级 ===
    void saveTeamUpgrades(String roomId, String team, Map<String, Integer> levels);
    Map<String, Integer> loadTeamUpgrades(String roomId, String team);

    // === 房间数据 ===
    void saveRoom(RoomStats room);
    RoomStats loadRoom(String roomId);

    // === 玩家临时数据 ===
    void savePlayerTemps(String roomId, Map<String, PlayerStats> players);
    Map<String, PlayerStats> loadPlayerTemps(String roomId);

    // === 玩家统计数据 ===
    void saveStats(PlayerStats stats);
    /**
     * Implementations may return null when no statistics exist for the uuid.
     */
    PlayerStats loadStats(String uuid);

    // === 清理 ===
    void clearRoom(String roomId);
    Set<String> listRooms();

    // === 关闭 ===
    void shutdown();
}
