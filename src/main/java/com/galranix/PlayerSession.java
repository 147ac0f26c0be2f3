/*
 * Holds one player's state inside a room: side and a pending side, lives, kill, death and bed
 * counters, an eliminated flag, kept tools and armor, a stats snapshot and a seat timer. Item and
 * array setters store clones, so later changes to the caller's stack or array do not alter the
 * session. Array getters also hand back clones, but the tool getters return the stored stack
 * itself. resetItems and resetRound clear separate groups of fields, so a caller that needs both
 * must call both.
 */
package com.galranix;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 玩家会话：携带单个玩家在本房间的状态（阵营、生命、击杀、物品快照）。
 */
public class PlayerSession {

    private final UUID uuid;
    private TeamColor side;
    private TeamColor pendingSide; // 选边可暂存
    private int lives;
    private int kills;
    private int deaths;
    private int bedsBroken;
    private int roundKills;
    private boolean eliminated;
    private ItemStack savedPickaxe;
    private ItemStack savedAxe;
    private ItemStack[] armor = new ItemStack[4];
    private boolean shearsSaved;
    private int[] statsSnapshot; // 开局前的战绩快照
    private boolean surrendered;
    private int seatSeconds; // 席位保留剩余秒数（不小于 0）
    private String lastKnownName = ""; // 最近一次记下的玩家名
    /**
     * Set once in the constructor from the system clock, so it marks when this session object was
     * created.
     */
    private final long joinedAt; // 创建时间（毫秒）

    public PlayerSession(UUID uuid, TeamColor side) {
        this.uuid = uuid;
        this.side = side;
        this.joinedAt = System.currentTimeMillis();
    }

    public UUID getUuid() { return uuid; }

    public long getJoinedAt() { return joinedAt; }

    /**
     * Looked up by UUID on every call, so it is null while the player is offline; callers must
     * check before use.
     */
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    public TeamColor getSide() { return side; }

    public void setSide(TeamColor side) { this.side = side; }

    public TeamColor getPendingSide() { return pendingSide; }

    public void setPendingSide(TeamColor pendingSide) { this.pendingSide = pendingSide; }

    public int getLives() { return lives; }

    public void setLives(int lives) { this.lives = lives; }

    public int getKills() { return kills; }

    /**
     * A kill bumps both the running kill total and roundKills, and resetRound does not clear
     * roundKills.
     */
    public void recordKill() {
        this.kills++;
        this.roundKills++;
    }

    public int getDeaths() { return deaths; }

    public void recordDeath() { this.deaths++; }

    public int getBedsBroken() { return bedsBroken; }

    public void incrementBedsBroken() { this.bedsBroken++; }

    public boolean isEliminated() { return eliminated; }

    public void setEliminated(boolean eliminated) { this.eliminated = eliminated; }

    public boolean isOnline() {
        Player p = getPlayer();
        return p != null && p.isOnline();
    }

    public ItemStack getSavedPickaxe() { return savedPickaxe; }

    public void setSavedPickaxe(ItemStack savedPickaxe) {
        this.savedPickaxe = savedPickaxe == null ? null : savedPickaxe.clone();
    }

    public ItemStack getSavedAxe() { return savedAxe; }

    public void setSavedAxe(ItemStack savedAxe) {
        this.savedAxe = savedAxe == null ? null : savedAxe.clone();
    }

    /**
     * Returns a four-slot copy, so editing the returned array does not change the stored armor.
     */
    public ItemStack[] getArmor() { return armor == null ? new ItemStack[4] : armor.clone(); }

    public void setArmor(ItemStack[] armor) {
        this.armor = armor == null ? new ItemStack[4] : armor.clone();
    }

    public boolean isShearsSaved() { return shearsSaved; }

    public void setShearsSaved(boolean shearsSaved) { this.shearsSaved = shearsSaved; }

    public int[] getStatsSnapshot() { return statsSnapshot == null ? null : statsSnapshot.clone(); }

    public void setStatsSnapshot(int[] statsSnapshot) {
        this.statsSnapshot = statsSnapshot == null ? null : statsSnapshot.clone();
    }

    public boolean isSurrendered() { return surrendered; }

    public void setSurrendered(boolean surrendered) { this.surrendered = surrendered; }

    public int getSeatSeconds() { return seatSeconds; }

    /**
     * Negative input is clamped, so -5 stores 0 and the seat timer never goes below zero.
     */
    public void setSeatSeconds(int seatSeconds) { this.seatSeconds = seatSeconds < 0 ? 0 : seatSeconds; }

    /**
     * Never returns null; a null name, whether stored or passed in, becomes the empty string.
     */
    public String getLastKnownName() { return lastKnownName == null ? "" : lastKnownName; }

    public void setLastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    /**
     * statsSnapshot is left untouched.
     */
    public void resetItems() {
        savedPickaxe = null;
        savedAxe = null;
        armor = new ItemStack[4];
        shearsSaved = false;
    }

    /**
     * Lives, seatSeconds, roundKills and the side are kept; only these four fields are cleared.
     */
    public void resetRound() {
        kills = 0;
        deaths = 0;
        bedsBroken = 0;
        eliminated = false;
    }
}
