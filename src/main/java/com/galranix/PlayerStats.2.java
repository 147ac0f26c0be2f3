package com.galranix;

/** 队伍统计记录 */
public class PlayerStats {
    private String name;
    /** 队伍名 */
    private String team;
    private int kills;
    /** 死亡次数 */
    private int deaths;
    private boolean alive;

    /**
     * Leaves name and team null, both counts at 0 and alive false.
     */
    public PlayerStats() {
    }

    public PlayerStats(String name, String team, int kills, int deaths, boolean alive) {
        this.name = name;
        this.team = team;
        this.kills = kills;
        this.deaths = deaths;
        this.alive = alive;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    public int getDeaths() {
        return deaths;
    }

    public void setDeaths(int deaths) {
        this.deaths = deaths;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }
}
