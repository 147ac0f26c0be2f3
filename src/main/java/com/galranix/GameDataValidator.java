package com.galranix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Static consistency checks over arena state. Each failed check adds a readable issue line and,
 * when autoFix is set, clamps or resets the offending value in place.
 */
public final class GameDataValidator
{
    public static List<String> collectAllIssues(BedWarsBO6 plugin)
    {
        List<String> issues = new ArrayList<String>();
        for (GameRoom2 room : plugin.getGameManager().getArenas())
        {
            // The auto-fix flag is read from config for each arena, so this path never runs checks
            // without the configured fix behaviour.
            issues.addAll(collectIssues(plugin, room, plugin.getConfigManager().isDataCheckAutoFix()));
        }
        return issues;
    }

    public static List<String> collectIssues(BedWarsBO6 plugin, GameRoom2 room, boolean autoFix)
    {
        List<String> issues = new ArrayList<String>();
        plugin.debug().logFunc("debugDataCheck()", "room=" + room.getName() + " state=" + room.getState().name());

        // A session's side is not checked here, so the respawn cap is the larger of the two
        // limits. For example, attacker 3 and defender 5 give a cap of 5 for everyone.
        int maxRespawn = Math.max(plugin.getConfigManager().getAttackerRespawns(), plugin.getConfigManager().getDefenderRespawns());
        int maxScore = plugin.getConfigManager().getWinScore();
        int maxRound = plugin.getConfigManager().getMaxRounds();

        for (PlayerSession session : room.getSessions().values())
        {
            if (session.getRespawns() < 0 || session.getRespawns() > maxRespawn)
            {
                issues.add(room.getName() + " 复活次数异常: " + session.getName() + " = " + session.getRespawns());
                if (autoFix)
                {
                    // Clamps into [0, maxRespawn]. For example, -2 becomes 0, and 7 with a cap of
                    // 5 becomes 5.
                    session.setRespawns(Math.max(0, Math.min(maxRespawn, session.getRespawns())));
                }
            }

            // This runs after the clamp, so an eliminated session that was just clamped still ends
            // at zero respawns.
            if (session.isEliminated() && session.getRespawns() > 0)
            {
                issues.add(room.getName() + " 已淘汰但仍剩复活次数: " + session.getName());
                if (autoFix)
                {
                    session.setRespawns(0);
                }
            }
        }

        for (TeamColor color : TeamColor.values())
        {
            TeamData table = room.getTeamData(color);
            if (table.getScore() < 0 || table.getScore() > maxScore)
            {
                issues.add(room.getName() + " 比分越界: " + color.name() + " = " + table.getScore());
                if (autoFix)
                {
                    table.setScore(Math.max(0, Math.min(maxScore, table.getScore())));
                }
            }
            // Only these two upgrade ids are range-checked. Any other level is left as is.
            for (String upgradeId : new String[]{"SHARPNESS", "PROTECTION"})
            {
                int maxLevel = room.getUpgradeSettings().getMaxLevel(upgradeId);
                int currentLevel = table.getUpgradeLevel(upgradeId);
                if (currentLevel < 0 || currentLevel > maxLevel)
                {
                    issues.add(room.getName() + " 团队升级异常: " + color.name() + " " + upgradeId + " = " + currentLevel);
                    if (autoFix)
                    {
                        table.setUpgradeLevel(upgradeId, Math.max(0, Math.min(maxLevel, currentLevel)));
                    }
                }
            }
        }

        // Rounds beyond the limit are only allowed during overtime
        if (room.getRound() < 1 || (room.getRound() > maxRound && !room.isOvertime()))
        {
            issues.add(room.getName() + " 局数异常: round=" + room.getRound() + " overtime=" + room.isOvertime());
            if (autoFix)
            {
                // Round 0 or below becomes 1. A round past the limit without overtime is pulled
                // back to maxRound.
                room.setRound(Math.max(1, Math.min(maxRound, room.getRound())));
            }
        }

        if (room.getAttacker() == null || room.getDefender() == null || room.getAttacker() == room.getDefender())
        {
            issues.add(room.getName() + " 攻防身份异常（相同或为空）");
            if (autoFix)
            {
                // Sides are reset to the fixed first/second order, whichever side each team held
                // before.
                room.setAttacker(room.getFirstTeam());
                room.setDefender(room.getSecondTeam());
            }
        }

        var roomStats = plugin.getStorageManager().getRoomStats(room.getName());
        // Skipped when nothing is stored or no round has been recorded yet, so a fresh room is not
        // flagged for 0-0 against live scores.
        if (roomStats != null && roomStats.getRoundsPlayed() > 0 && (roomStats.getFirstScore() != room.getFirstTeam().getScore() || roomStats.getSecondScore() != room.getSecondTeam().getScore()))
        {
            issues.add(room.getName() + " 存储比分与内存不一致: 存储 " + roomStats.getFirstScore() + "-" + roomStats.getSecondScore() + " 内存 " + room.getFirstTeam().getScore() + "-" + room.getSecondTeam().getScore());
            if (autoFix)
            {
                room.syncScores();
            }
        }

        String storedScore = plugin.getStorageManager().getCache(room.getName(), "score");
        if (storedScore != null)
        {
            // Cache format is first-second-round, for example "3-2-6". On mismatch, memory wins
            // and overwrites the cache.
            String memoryScore = room.getFirstTeam().getScore() + "-" + room.getSecondTeam().getScore() + "-" + room.getRound();
            if (!storedScore.equals(memoryScore))
            {
                issues.add(room.getName() + " 缓存数据不匹配: 缓存 " + storedScore + " 实际 " + memoryScore);
                if (autoFix)
                {
                    plugin.getStorageManager().setCache(room.getName(), "score", memoryScore);
                }
            }
        }

        if (room.getState() == GameState.SIDE_CHOOSE)
        {
            for (Player player : room.getPlayers())
            {
                if (findHeldItem(player) != null)
                {
                    issues.add(room.getName() + " 拼刀阶段携带物品: " + player.getName());
                    if (autoFix)
                    {
                        room.getLoadoutManager().clearLoadout(player);
                    }
                }
            }
        }

        if (room.getState() == GameState.ROUND_END && plugin.getConfigManager().isClearInventoryOnRoundEnd())
        {
            for (Player player : room.getPlayers())
            {
                if (findHeldItem(player) != null)
                {
                    issues.add(room.getName() + " 小局结算后仍有装备残留: " + player.getName());
                    if (autoFix)
                    {
                        player.getInventory().clear();
                        // An array of four nulls empties every armor slot, since clear() alone is
                        // not relied on for armor here.
                        player.getInventory().setArmorContents(new org.bukkit.inventory.ItemStack[4]);
                    }
                }
            }
        }

        if (room.getState() == GameState.ROUND_RUNNING)
        {
            for (TeamColor color : TeamColor.values())
            {
                // A team that had players but has none alive should already have lost the round
                if (room.getTeamData(color).getPlayerCount() > 0 && room.getAliveCount(color) == 0)
                {
                    issues.add(room.getName() + " " + color.name() + " 全员淘汰但未结算");
                    if (autoFix)
                    {
                        // The round is awarded to the opponent of the emptied team.
                        room.endRound(room.getOpponent(room.getTeamData(color)), GameRoom2.EndCause.ELIMINATION);
                    }
                }
            }
        }

        return issues;
    }

    /**
     * Returns the first slot holding a non-air item, or null when every slot is empty.
     */
    private static org.bukkit.inventory.ItemStack findHeldItem(Player player)
    {
        for (org.bukkit.inventory.ItemStack item : player.getInventory().getContents())
        {
            if (item != null && item.getType() != Material.AIR)
            {
                return item;
            }
        }
        return null;
    }
}
