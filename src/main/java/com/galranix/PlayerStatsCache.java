/*
 * Keeps one PlayerStats per UUID in memory, loading it from the storage manager the first time it
 * is asked for and filling in a missing name and default quick-buy items. Kills, deaths, beds,
 * abandons, surrenders and match results change the cached object and only mark the player dirty,
 * for a later flushDirty batch. Wins, losses and draws save at once. Experience and daily quest
 * progress are passed on to the level manager, not kept here. unloadPlayer saves before it drops
 * the cached entry.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 玩家统计缓存管理器
 */
public class PlayerStatsCache {

    private final BedWarsBO6 plugin;
    private final Map<UUID, PlayerStats> cache = new HashMap<>();
    /** 待回写的脏集合：变更后仅标记，之后由 flushDirty 批量保存。 */
    private final Set<UUID> dirtyPlayers = new HashSet<>();

    public PlayerStatsCache(BedWarsBO6 plugin) {
        this.plugin = plugin;
    }

    /**
     * A null result from storage is replaced by a new record, so the shown code always returns a
     * cached object. Later calls return that same object without touching storage.
     */
    public PlayerStats getStats(UUID uuid) {
        PlayerStats stats = cache.get(uuid);
        if (stats == null) {
            // 从存储加载
            stats = plugin.getStorageManager().loadStats(uuid.toString());
            if (stats == null) {
                stats = new PlayerStats(uuid.toString(), lookupName(uuid));
            }
            // 存档中名字为空时用在线名字补齐
            if (stats.getName() == null || stats.getName().isEmpty()) {
                stats.setName(lookupName(uuid));
            }
            // 快捷购买栏为空时填入商店默认的快捷栏物品
            if (stats.getQuickBuyIds() == null || stats.getQuickBuyIds().isEmpty()) {
                if (plugin.getShopManager() != null) {
                    List<String> defaults = plugin.getShopManager().getQuickBuyIds();
                    if (defaults != null && !defaults.isEmpty()) {
                        // The shop's defaults are copied into a new list, so edits to one player's
                        // list do not change the shop's list. An empty saved list gets the
                        // defaults again on every load.
                        stats.setQuickBuyIds(new java.util.ArrayList<>(defaults));
                    }
                }
            }
            cache.put(uuid, stats);
        }
        return stats;
    }

    private String lookupName(UUID uuid) {
        Player online = Bukkit.getPlayer(uuid);
        return online == null ? "" : online.getName();
    }

    public void recordKill(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementKills();
        // The XP amount comes from the level manager, which must be available for this call. The
        // kill quest is advanced there as well.
        addLevelXp(uuid, plugin.getLevelManager().getKillXp());
        plugin.getLevelManager().incrementKillQuest(uuid);
        markDirty(uuid);
    }

    public void recordDeath(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementDeaths();
        // A death adds no XP.
        markDirty(uuid);
    }

    public void addBedBroken(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementBedsBroken();
        addLevelXp(uuid, plugin.getLevelManager().getBedXp());
        plugin.getLevelManager().incrementBedQuest(uuid);
        markDirty(uuid);
    }

    /**
     * 胜利：更新统计并加经验，随后立即保存。
     */
    public void addWin(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.recordWin();
        addLevelXp(uuid, plugin.getLevelManager().getWinXp());
        // Saving here also clears the dirty mark, so the next flushDirty does not write this
        // player again.
        saveStats(uuid);
    }

    /**
     * 失败：更新统计并加经验，随后立即保存。
     */
    public void addLoss(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.recordLoss();
        addLevelXp(uuid, plugin.getLevelManager().getLossXp());
        saveStats(uuid);
    }

    /** 平局：更新统计并加经验，随后立即保存。 */
    public void addDraw(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementDraws();
        addLevelXp(uuid, plugin.getLevelManager().getDrawXp());
        saveStats(uuid);
    }

    /**
     * 经验交给等级管理器累加。
     */
    public void addLevelXp(UUID uuid, int amount) {
        plugin.getLevelManager().addXp(uuid, amount);
    }

    /** 弃赛：累计弃赛数并标脏。 */
    public void addAbandon(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementAbandons();
        markDirty(uuid);
    }

    /** 投降次数累计。 */
    public void addSurrender(UUID uuid) {
        PlayerStats stats = getStats(uuid);
        stats.incrementSurrenders();
        markDirty(uuid);
    }

    /**
     * 对局结算合并写入：游戏时长 + 峰值/活跃时间戳，之后标脏等待批量回写。
     * @param peakKillsThisMatch 本场玩家击杀峰值（≤0 不刷新）
     * @param peakBedsThisMatch  本场玩家拆床峰值（≤0 不刷新）
     * @param mvp                本场是该局 MVP（累计 mvps++）
     * @param playtimeSeconds    本场对局时长，秒（<=0 跳过）
     */
    public void recordMatchResult(UUID uuid, int peakKillsThisMatch, int peakBedsThisMatch,
                                  boolean mvp, long playtimeSeconds) {
        // Playtime only increases here, because addPlaytime ignores zero or negative amounts.
        PlayerStats stats = getStats(uuid);
        stats.addPlaytime(playtimeSeconds);
        stats.recordMatch(peakKillsThisMatch, peakBedsThisMatch, mvp, System.currentTimeMillis());
        markDirty(uuid);
    }

    /** 保存玩家统计数据，把缓存中最新状态写入存储。 */
    public void saveStats(UUID uuid) {
        PlayerStats stats = cache.get(uuid);
        // 直接保存后清掉脏标记，避免重复回写。
        dirtyPlayers.remove(uuid);
        // The dirty mark is cleared even when the UUID is not cached, so a dirty, uncached player
        // is simply dropped.
        if (stats == null) return;
        // 同步名字（可能改名），确保缓存中名字为最新
        Player p = Bukkit.getPlayer(uuid);
        // A player who is online has the current name written, which picks up renames.
        if (p != null) stats.setName(p.getName());
        plugin.getStorageManager().saveStats(stats);
    }

    /** 标记为脏（待回写）；缓存立刻已是最新，稍后批量保存。 */
    public void markDirty(UUID uuid) {
        if (uuid != null) dirtyPlayers.add(uuid);
    }

    /** 把当前所有脏玩家的 PlayerStats 批量保存，返回保存条数。 */
    public int flushDirty() {
        if (dirtyPlayers.isEmpty()) return 0;
        // 拷快照再清脏
        List<UUID> batch = new ArrayList<>(dirtyPlayers);
        dirtyPlayers.clear();
        int count = 0;
        for (UUID uuid : batch) {
            PlayerStats stats = cache.get(uuid);
            // Dirty UUIDs that are no longer cached are skipped and not counted: three dirty
            // entries with one uncached give 2.
            if (stats == null) continue;
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) stats.setName(p.getName());
            plugin.getStorageManager().saveStats(stats);
            count++;
        }
        return count;
    }

    /** 保存所有缓存中的统计数据。 */
    public void flushAll() {
        for (UUID uuid : cache.keySet()) {
            // Every cached entry is saved whether it is dirty or not, and each save clears that
            // entry's dirty mark.
            saveStats(uuid);
        }
    }

    /** 卸载玩家统计缓存；移除前先保存。 */
    public void unloadPlayer(UUID uuid) {
        // The save has to come first: after removal, saveStats would find no cached entry and
        // write nothing.
        saveStats(uuid);
        cache.remove(uuid);
    }
}
