/*
 * Holds one player's lifetime counters, daily quest progress, quick-buy list and team settings as
 * plain mutable fields. recordWin, recordLoss and incrementDraws each add one to games alongside
 * their own counter, and recordWin and recordLoss also move the win streak. Most setters clamp
 * negative input to 0. The quest date and team color getters turn null into an empty string.
 * recordMatch merges per-match peaks, the MVP count and the last-played time.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.List;

/**
 * 玩家统计数据
 */
public class PlayerStats {

    /**
     * Only the two-argument constructor sets this, and there is no setter, so objects built by the
     * other constructors keep null.
     */
    private String uuid;
    private String name = "";
    private int kills;
    private int deaths;
    private int bedsBroken;
    /** 胜场数 */
    private int wins;
    /** 负场数 */
    private int losses;
    /** 平局数 */
    private int draws;
    /** 总场次（胜、负、平各加一） */
    private int games;
    /** 经验值 */
    private long experience;
    /** 每日任务的日期（yyyy-MM-dd） */
    private String questDate = "";
    /** 今日击杀任务进度 */
    private int questKills;
    /** 今日拆床任务进度 */
    private int questBeds;
    /** 快捷购买栏的商店物品 id 列表 */
    private List<String> quickBuyIds = new ArrayList<>();
    /** 队伍颜色（空=未设置，存为大写） */
    private String teamColor = "";
    /** 累计弃赛次数 */
    private int abandons;
    /** 累计投降次数 */
    private int surrenders;
    /** 累计对局时长（秒） */
    private long playtime;
    /** 历史单局最高击杀数 */
    private int peakKills;
    /** 历史单局最高拆床数 */
    private int peakBeds;
    /** 累计 MVP 次数 */
    private int mvps;
    /** 最后一次参与对局结算的时间戳（毫秒） */
    private long lastPlayedAt;
    /** 当前连胜数（胜一场加一，负一场清零） */
    private int streak;
    /** 历史最高连胜数 */
    private int bestStreak;
    /** 队伍名 */
    private String team;
    /**
     * Changed only by the five-argument constructor and setEliminated.
     */
    private boolean eliminated;

    /**
     * Leaves uuid and team null, the name empty, all counts at 0 and eliminated false.
     */
    public PlayerStats() {
    }

    public PlayerStats(String name, String team, int respawnsLeft, int roundKills, boolean eliminated) {
        this.name = name;
        this.team = team;
        this.wins = respawnsLeft;
        this.losses = roundKills;
        this.eliminated = eliminated;
    }

    /**
     * Sets only the UUID string and name; every counter starts at 0 and the lists and strings keep
     * their field defaults.
     */
    public PlayerStats(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    public void incrementKills() {
        // The increment methods have no upper bound and no clamp.
        this.kills++;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    public void incrementDeaths() {
        this.deaths++;
    }

    public int getBedsBroken() {
        return bedsBroken;
    }

    public void setBedsBroken(int bedsBroken) {
        this.bedsBroken = bedsBroken;
    }

    public void incrementBedsBroken() {
        this.bedsBroken++;
    }

    public int getWins() {
        return wins;
    }

    public void setWins(int wins) {
        this.wins = wins;
    }

    /** 记一次胜利：胜场、场次、连胜各加一，并刷新最高连胜。 */
    public void recordWin() {
        // Example: three wins in a row give streak 3 and bestStreak 3. A loss then resets streak
        // to 0, while bestStreak stays 3.
        this.wins++;
        this.games++;
        this.streak++;
        if (this.streak > this.bestStreak) this.bestStreak = this.streak;
    }

    public int getLosses() {
        return losses;
    }

    public void setLosses(int losses) {
        this.losses = losses;
    }

    /** 记一次失败：负场、场次各加一，连胜清零。 */
    public void recordLoss() {
        this.losses++;
        this.games++;
        this.streak = 0;
    }

    public int getDraws() {
        return draws;
    }

    public void setDraws(int draws) {
        // Negative values are stored as 0 here. setKills, setWins, setLosses and setGames have no
        // such clamp.
        this.draws = Math.max(0, draws);
    }

    public void incrementDraws() {
        // A draw also counts as a game, but it leaves streak untouched, so it neither extends nor
        // breaks a win streak.
        this.draws++;
        this.games++;
    }

    public int getGames() {
        return games;
    }

    public void setGames(int games) {
        this.games = games;
    }

    public long getExperience() {
        return experience;
    }

    public void setExperience(long experience) {
        this.experience = Math.max(0L, experience);
    }

    public void addExperience(long delta) {
        this.experience += delta;
        // A negative delta cannot take the total below 0: 10 plus -25 is stored as 0.
        if (this.experience < 0) this.experience = 0;
    }

    public String getQuestDate() {
        return questDate == null ? "" : questDate;
    }

    public void setQuestDate(String questDate) {
        this.questDate = questDate == null ? "" : questDate;
    }

    /** 今日击杀任务进度。 */
    public int getQuestKills() {
        return questKills;
    }

    public void setQuestKills(int questKills) {
        this.questKills = Math.max(0, questKills);
    }

    /** 今日拆床任务进度。 */
    public int getQuestBeds() {
        return questBeds;
    }

    public void setQuestBeds(int questBeds) {
        this.questBeds = Math.max(0, questBeds);
    }

    /** 快捷购买栏的商店物品 id。 */
    public List<String> getQuickBuyIds() {
        // The stored list itself is returned, so a caller that changes it changes this object.
        return quickBuyIds;
    }

    public void setQuickBuyIds(List<String> quickBuyIds) {
        // A non-null list is kept as passed, not copied. Null is replaced with a new empty list,
        // so the getter never returns null after this call.
        this.quickBuyIds = quickBuyIds == null ? new java.util.ArrayList<>() : quickBuyIds;
    }

    /** 队伍颜色（无=空串）。 */
    public String getTeamColor() {
        return teamColor == null ? "" : teamColor;
    }

    public void setTeamColor(String teamColor) {
        // The team color is stored trimmed and upper-cased, so " red " becomes "RED".
        this.teamColor = teamColor == null ? "" : teamColor.trim().toUpperCase();
    }

    /** 累计弃赛次数。 */
    public int getAbandons() {
        return abandons;
    }

    public void setAbandons(int abandons) {
        this.abandons = Math.max(0, abandons);
    }

    public void incrementAbandons() {
        this.abandons++;
    }

    /** 累计投降次数。 */
    public int getSurrenders() {
        return surrenders;
    }

    public void setSurrenders(int surrenders) {
        this.surrenders = Math.max(0, surrenders);
    }

    public void incrementSurrenders() {
        this.surrenders++;
    }

    /** 累计对局时长（秒）。 */
    public long getPlaytime() {
        return playtime;
    }

    public void setPlaytime(long playtime) {
        this.playtime = Math.max(0L, playtime);
    }

    public void addPlaytime(long delta) {
        // Zero or negative deltas are ignored, so only setPlaytime can lower the total.
        if (delta > 0) this.playtime += delta;
    }

    /** 历史单局最高击杀数。 */
    public int getPeakKills() {
        return peakKills;
    }

    public void setPeakKills(int peakKills) {
        this.peakKills = Math.max(0, peakKills);
    }

    /** 历史单局最高拆床数。 */
    public int getPeakBeds() {
        return peakBeds;
    }

    public void setPeakBeds(int peakBeds) {
        this.peakBeds = Math.max(0, peakBeds);
    }

    /** 累计 MVP 次数。 */
    public int getMvps() {
        return mvps;
    }

    public void setMvps(int mvps) {
        this.mvps = Math.max(0, mvps);
    }

    /** 最后一次参与对局结算的毫秒时间戳（0=从未参与）。 */
    public long getLastPlayedAt() {
        return lastPlayedAt;
    }

    public void setLastPlayedAt(long lastPlayedAt) {
        this.lastPlayedAt = Math.max(0L, lastPlayedAt);
    }

    /** 当前连胜数。 */
    public int getStreak() {
        return streak;
    }

    public void setStreak(int streak) {
        this.streak = Math.max(0, streak);
    }

    /** 历史最高连胜数。 */
    public int getBestStreak() {
        return bestStreak;
    }

    public void setBestStreak(int bestStreak) {
        this.bestStreak = Math.max(0, bestStreak);
    }

    /**
     * 结算时合并峰值与活跃时间戳：刷新历史峰值、MVP 次数与最后参与时间。
     */
    public void recordMatch(int peakKillsThisMatch, int peakBedsThisMatch, boolean mvp, long playedAtMillis) {
        // Peaks only rise: a stored peak of 8 stays 8 after a match with 5 kills, and becomes 10
        // after one with 10.
        if (peakKillsThisMatch > peakKills) peakKills = peakKillsThisMatch;
        if (peakBedsThisMatch > peakBeds) peakBeds = peakBedsThisMatch;
        if (mvp) mvps++;
        // The timestamp is assigned as given, without the clamp that setLastPlayedAt applies.
        lastPlayedAt = playedAtMillis;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public boolean isEliminated() {
        return eliminated;
    }

    public void setEliminated(boolean eliminated) {
        this.eliminated = eliminated;
    }
}
