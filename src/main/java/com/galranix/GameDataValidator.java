/*
 * Checks each game room for out-of-range or inconsistent state (player lives, team scores and
 * upgrade levels, round number, attacker/defender assignment, stored versus in-memory scores,
 * leftover items, unresolved eliminations) and returns readable issue lines. When autoFix is set,
 * each finding is corrected right after it is recorded, mostly by clamping into the configured
 * range or by treating the in-memory room as the source of truth and rewriting storage. Checks run
 * in a fixed order, so an earlier fix can change what a later check sees.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class GameDataValidator
{
    /**
     * Uses the auto-reset config flag as autoFix for every room and concatenates the issues room
     * by room.
     */
    public static List<String> collectAllIssues(BedWarsBO6 plugin)
    {
        List<String> issues = new ArrayList<String>();
        for (GameRoom room : plugin.getGameManager().getAllRooms())
        {
            issues.addAll(collectIssues(plugin, room, plugin.getConfigManager().isAutoResetErrorData()));
        }
        return issues;
    }

    public static List<String> collectIssues(BedWarsBO6 plugin, GameRoom room, boolean autoFix)
    {
        List<String> issues = new ArrayList<String>();
        plugin.debug().logFunc("debugDataCheck()", "room=" + room.getRoomName() + " state=" + room.getState().name());

        // Lives are bounded by the larger of the two side limits, e.g. attacker 3 and defender 5
        // allow 0 to 5 for every player regardless of side.
        int maxRespawn = Math.max(plugin.getConfigManager().getAttackerLives(), plugin.getConfigManager().getDefenderLives());
        int maxScore = plugin.getConfigManager().getWinScore();
        int maxRound = plugin.getConfigManager().getMaxRound();

        for (PlayerSession session : room.getPlayers().values())
        {
            if (session.getLives() < 0 || session.getLives() > maxRespawn)
            {
                issues.add(room.getRoomName() + " 复活次数异常: " + session.getLastKnownName() + " = " + session.getLives());
                if (autoFix)
                {
                    // Clamps into range: with a cap of 5, lives of 7 become 5 and -2 become 0.
                    session.setLives(Math.max(0, Math.min(maxRespawn, session.getLives())));
                }
            }

            // Runs after the clamp, so an eliminated player just clamped to 5 is then zeroed too.
            if (session.isEliminated() && session.getLives() > 0)
            {
                issues.add(room.getRoomName() + " 已淘汰但仍剩复活次数: " + session.getLastKnownName());
                if (autoFix)
                {
                    session.setLives(0);
                }
            }
        }

        for (TeamColor color : TeamColor.values())
        {
            TeamData team = room.getTeam(color);
            if (team.getScore() < 0 || team.getScore() > maxScore)
            {
                issues.add(room.getRoomName() + " 比分越界: " + color.name() + " = " + team.getScore());
                if (autoFix)
                {
                    team.setScore(Math.max(0, Math.min(maxScore, team.getScore())));
                }
            }
            // Only these two upgrade ids are checked, each against the cap the room's trap manager
            // reports.
            for (String upgradeId : new String[]{"SHARPNESS", "PROTECTION"})
            {
                int maxLevel = room.getTrapManager().getEnchantMaxLevel(upgradeId);
                int currentLevel = team.getStat(upgradeId);
                if (currentLevel < 0 || currentLevel > maxLevel)
                {
                    issues.add(room.getRoomName() + " 团队升级异常: " + color.name() + " " + upgradeId + " = " + currentLevel);
                    if (autoFix)
                    {
                        team.setStat(upgradeId, Math.max(0, Math.min(maxLevel, currentLevel)));
                    }
                }
            }
        }

        // Rounds beyond the limit are only allowed during overtime
        if (room.getRound() < 1 || (room.getRound() > maxRound && !room.isOvertime()))
        {
            issues.add(room.getRoomName() + " 局数异常: round=" + room.getRound() + " overtime=" + room.isOvertime());
            if (autoFix)
            {
                // With maxRound 10, round 0 becomes 1 and round 12 outside overtime becomes 10.
                room.setRound(Math.max(1, Math.min(maxRound, room.getRound())));
            }
        }

        if (room.getTeamA() == null || room.getTeamB() == null || room.getTeamA() == room.getTeamB())
        {
            issues.add(room.getRoomName() + " 攻防身份异常（相同或为空）");
            if (autoFix)
            {
                // Restores the default pairing of red as team A and blue as team B.
                room.setTeamA(room.getRedTeam());
                room.setTeamB(room.getBlueTeam());
            }
        }

        // Skipped when nothing is stored or the stored round is 0 or less; the fix saves the
        // in-memory room over storage instead of loading the stored score.
        var roomStats = plugin.getStorageManager().loadScore(room.getRoomName());
        if (roomStats != null && roomStats.getRound() > 0 && (roomStats.getRedScore() != room.getRedTeam().getScore() || roomStats.getBlueScore() != room.getBlueTeam().getScore()))
        {
            issues.add(room.getRoomName() + " 存储比分与内存不一致: 存储 " + roomStats.getRedScore() + "-" + roomStats.getBlueScore() + " 内存 " + room.getRedTeam().getScore() + "-" + room.getBlueTeam().getScore());
            if (autoFix)
            {
                room.saveToStorage();
            }
        }

        String storedScore = plugin.getStorageManager().getRoomValue(room.getRoomName(), "score");
        if (storedScore != null)
        {
            // The cached value has the form red-blue-round, e.g. 3-2-6 for red 3, blue 2, round 6,
            // and is compared as a string.
            String memoryScore = room.getRedTeam().getScore() + "-" + room.getBlueTeam().getScore() + "-" + room.getRound();
            if (!storedScore.equals(memoryScore))
            {
                issues.add(room.getRoomName() + " 缓存数据不匹配: 缓存 " + storedScore + " 实际 " + memoryScore);
                if (autoFix)
                {
                    plugin.getStorageManager().setRoomValue(room.getRoomName(), "score", memoryScore);
                }
            }
        }

        // During side choosing players should carry nothing; the fix resets the offending player's
        // hotbar through the respawn manager.
        if (room.getState() == GameState.SIDE_CHOOSE)
        {
            for (Player player : room.getOnlinePlayers())
            {
                if (findHeldItem(player) != null)
                {
                    issues.add(room.getRoomName() + " 拼刀阶段携带物品: " + player.getName());
                    if (autoFix)
                    {
                        room.getRespawnManager().resetHotbar(player);
                    }
                }
            }
        }

        // Only enforced when the config asks for inventories to be cleared at round end; the fix
        // empties the inventory and the four armor slots.
        if (room.getState() == GameState.ROUND_END && plugin.getConfigManager().isClearInventoryOnRoundEnd())
        {
            for (Player player : room.getOnlinePlayers())
            {
                if (findHeldItem(player) != null)
                {
                    issues.add(room.getRoomName() + " 小局结算后仍有装备残留: " + player.getName());
                    if (autoFix)
                    {
                        player.getInventory().clear();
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
                if (room.getTeam(color).getMemberCount() > 0 && room.countAlive(color) == 0)
                {
                    issues.add(room.getRoomName() + " " + color.name() + " 全员淘汰但未结算");
                    if (autoFix)
                    {
                        // Ends the round with the opposing team as winner, recorded as an
                        // elimination.
                        room.endRound(room.getOpponent(room.getTeam(color)), GameRoom.EndCause.ELIMINATION);
                    }
                }
            }
        }

        return issues;
    }

    /**
     * Returns the first non-null, non-air stack in the whole inventory contents, not just the held
     * slot, or null when all are empty.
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
