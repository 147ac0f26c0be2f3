/*
 * Holds one team's match state: member UUIDs, score, side kill count, named integer stats and a
 * shared upgrade level, with two levels of reset.
 */
package com.galranix;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 队伍数据 —— 成员、得分、回合统计
 */
public class TeamData {

    private final TeamColor team;
    /**
     * LinkedHashSet keeps members in join order and ignores duplicate adds.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private int score;
    private int sideKills;
    /**
     * A concurrent map lets stats be read and written without outside locking; keys never set read
     * as 0 through getStat.
     */
    private final Map<String, Integer> stats = new ConcurrentHashMap<>();
    private int upgradeLevel;

    public TeamData(TeamColor team) {
        this.team = team;
    }

    public TeamColor getTeam() {
        return team;
    }

    public String getDisplayName() {
        return team.getDisplayName();
    }

    /**
     * Read-only view; changes go through addMember and removeMember.
     */
    public Set<UUID> getMembers() {
        return Collections.unmodifiableSet(members);
    }

    public void addMember(UUID uuid) {
        members.add(uuid);
    }

    public void removeMember(UUID uuid) {
        members.remove(uuid);
    }

    public boolean hasMember(UUID uuid) {
        return members.contains(uuid);
    }

    public int getMemberCount() {
        return members.size();
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void incrementScore() {
        score++;
    }

    public int getSideKills() {
        return sideKills;
    }

    public void incrementSideKills() {
        sideKills++;
    }

    /** 获取统计数值 */
    public int getStat(String key) {
        Integer val = stats.get(key);
        return val == null ? 0 : val;
    }

    public void setStat(String key, int value) {
        stats.put(key, value);
    }

    /** 团队升级等级（每队共享，0-4） */
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public void setUpgradeLevel(int level) {
        // Clamps to the 0 to 4 range, so 7 is stored as 4 and -2 as 0.
        this.upgradeLevel = Math.max(0, Math.min(4, level));
    }

    /**
     * Stops at 0 instead of going negative.
     */
    public void decrementUpgradeLevel() {
        if (upgradeLevel > 0) {
            upgradeLevel--;
        }
    }

    /**
     * Unlike resetStats, this also zeroes score and sideKills.
     */
    public void resetAll() {
        score = 0;
        sideKills = 0;
        stats.clear();
        upgradeLevel = 0;
    }

    /**
     * Score and sideKills survive; only stats and the upgrade level are cleared.
     */
    public void resetStats() {
        stats.clear();
        upgradeLevel = 0;
    }
}
