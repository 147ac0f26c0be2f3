/*
 * Mutable holder of one room's match state: its id, the mode text, both team scores, a round
 * counter, finished and overtime flags, the winner's name and a list of record lines. The string
 * fields start empty, round starts at 1 and records starts as an empty list, so callers can add
 * records straight away. StorageManager saves it to the primary store and copies its scores into
 * the cache.
 */
package com.galranix;

/** 房间统计(含比分/记录/胜者) */
public class RoomStats {
    /**
     * There is no setter; only the two-argument constructor sets this. StorageManager builds the
     * room's cache key from it.
     */
    private String roomId = "";
    /** 房间模式（如 1v1） */
    private String mode = "";
    /** 红方得分 */
    private int redScore;
    /** 蓝方得分 */
    private int blueScore;
    /** 当前回合/局数 */
    private int round = 1;
    /** 是否结束 */
    private boolean finished;
    /** 是否进入加时 */
    private boolean overtime;
    /** 胜出团队名 */
    private String winner = "";
    /** 比分记录文本 */
    private java.util.List<String> records = new java.util.ArrayList<>();

    public RoomStats() {
    }

    public RoomStats(String roomId, String mode) {
        this.roomId = roomId;
        this.mode = mode;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public int getRedScore() {
        return redScore;
    }

    public void setRedScore(int redScore) {
        this.redScore = redScore;
    }

    public int getBlueScore() {
        return blueScore;
    }

    public void setBlueScore(int blueScore) {
        this.blueScore = blueScore;
    }

    public int getRound() {
        return round;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isOvertime() {
        return overtime;
    }

    public void setOvertime(boolean overtime) {
        this.overtime = overtime;
    }

    public String getWinner() {
        return winner;
    }

    public void setWinner(String winner) {
        this.winner = winner;
    }

    public java.util.List<String> getRecords() {
        // Returns the live list, so addRecord and any outside change act on the same object.
        return records;
    }

    public void setRecords(java.util.List<String> records) {
        // Null becomes an empty list, so records is never null.
        this.records = records != null ? records : new java.util.ArrayList<String>();
    }

    public void addRecord(String record) {
        // Lines are appended in call order, and duplicates are kept.
        this.records.add(record);
    }
}
