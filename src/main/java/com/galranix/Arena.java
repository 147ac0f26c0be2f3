/*
 * Holds the setup of one map: its name, a colored display name, a team-mode filter, a world name,
 * a set of optional locations and a list of resource generator points. Some getters fall back when
 * a point is unset: the wait and sumo spawns return the main spawn, and team spawns fall back to
 * the sumo spawn, so the chain can end at the main spawn or at null. isReady and getSetupError
 * check the same required items (attack and defense spawns, bed, wait lobby, at least four
 * generators and a sumo spawn). getSetupError reports only the first missing item, as a command
 * hint.
 */
package com.galranix;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

public class Arena {
    private final String name;
    /**
     * Set in the constructor to "&a" plus the name, for example "&acastle" for an arena named
     * "castle"; setColoredName replaces it freely.
     */
    private String coloredName;

    /** 队伍过滤标识："ALL" 表示所有模式都可使用，否则为 ArenaMode#getKey() */
    private String teamFilter = "ALL";

    /** 世界名 */
    private String world;

    // 出生点：主出生、等待出生、拼刀(Sumo)出生、分队出生、攻/守出生与床
    private Location spawn;
    private Location waitSpawn;
    private Location sumoSpawn;
    private Location redLocation;
    private Location blueLocation;
    private Location attackSpawn;
    private Location defenseSpawn;
    private Location bed;

    /**
     * getGenerators returns this live list, so callers read and can change the same object that
     * isReady counts.
     */
    private final List<GeneratorPoint> generators = new ArrayList<>();

    public String getName() { return name; }
    public String getColoredName() { return coloredName; }
    public void setColoredName(String coloredName) { this.coloredName = coloredName; }
    public String getTeamFilter() { return teamFilter; }
    public void setTeamFilter(String teamFilter) { this.teamFilter = teamFilter; }
    /** 世界名 */
    public String getWorld() { return world; }
    public void setWorld(String world) { this.world = world; }

    public Arena(String name) {
        this.name = name;
        this.coloredName = "&a" + name;
    }

    public Location getSpawn() { return spawn; }
    public void setSpawn(Location spawn) { this.spawn = spawn; }
    /** 等待出生点（未设则回退到主出生点） */
    public Location getWaitSpawn() { return waitSpawn != null ? waitSpawn : spawn; }
    public void setWaitSpawn(Location waitSpawn) { this.waitSpawn = waitSpawn; }
    /** 拼刀(Sumo)模式出生点（未设则回退到主出生点） */
    public Location getSumoSpawn() { return sumoSpawn != null ? sumoSpawn : spawn; }
    public void setSumoSpawn(Location sumoSpawn) { this.sumoSpawn = sumoSpawn; }
    /**
     * Reads the raw field, unlike getSumoSpawn, so a main spawn alone does not count; isReady and
     * getSetupError depend on this difference.
     */
    public boolean hasSumoSpawn() { return sumoSpawn != null; }
    public Location getRedLocation() { return redLocation; }

    public void setRedLocation(Location redLocation) { this.redLocation = redLocation; }

    public Location getBlueLocation() { return blueLocation; }

    public void setBlueLocation(Location blueLocation) { this.blueLocation = blueLocation; }

    /** 是否已配置分队出生点 */
    public boolean hasTeamLocations() { return redLocation != null && blueLocation != null; }

    /** 获取某队伍的出生点（未配置分队出生时回退到拼刀出生点） */
    public Location getTeamSpawn(TeamColor team) {
        // If either the red or the blue location is missing, or team is null, this returns the
        // sumo spawn, which may itself fall back to spawn. Otherwise any team other than RED gets
        // the blue location.
        if (!hasTeamLocations() || team == null) return getSumoSpawn();
        return team == TeamColor.RED ? redLocation : blueLocation;
    }

    public Location getAttackSpawn() { return attackSpawn; }
    public void setAttackSpawn(Location attackSpawn) { this.attackSpawn = attackSpawn; }

    public Location getDefenseSpawn() { return defenseSpawn; }
    public void setDefenseSpawn(Location defenseSpawn) { this.defenseSpawn = defenseSpawn; }

    public Location getBed() { return bed; }
    public void setBed(Location bed) { this.bed = bed; }

    /** 等待大厅位置 */
    private Location waitLobby;
    public Location getWaitLobby() { return waitLobby; }
    public void setWaitLobby(Location waitLobby) { this.waitLobby = waitLobby; }

    public List<GeneratorPoint> getGenerators() { return generators; }

    public void addGenerator(String type, Location loc) {
        // The type is upper-cased, so "iron" and "IRON" give the same name "IRON". A null type
        // throws NullPointerException, and duplicate points are not checked.
        generators.add(new GeneratorPoint(type.toUpperCase(), loc));
    }

    public void clearGenerators() { generators.clear(); }

    /**
     * 该地图是否可用于指定队伍模式
     */
    public boolean acceptsTeam(com.galranix.ArenaMode mode) {
        if (mode == null) return false;
        // Both comparisons ignore case, so a filter of "all" also accepts every mode. A null
        // filter matches nothing, and a null mode is rejected before getKey is called.
        return "ALL".equalsIgnoreCase(teamFilter) || mode.getKey().equalsIgnoreCase(teamFilter);
    }

    /** 完整性：攻方/守方/床/等待大厅 + ≥4 个资源点 + 拼刀(Sumo)模式出生点均已配置 */
    public boolean isReady() {
        // The main spawn, wait spawn and team locations are not required here.
        return attackSpawn != null && defenseSpawn != null && bed != null
                && waitLobby != null
                && generators.size() >= 4
                && hasSumoSpawn();
    }

    /** 返回未满足的项描述（为空=完整） */
    public String getSetupError() {
        // The checks run in a fixed order and the first failure wins. The empty string is returned
        // exactly when every isReady condition holds.
        if (attackSpawn == null) return "未设置攻方出生点 (/bwb arena setspawn <名称> att)";
        if (defenseSpawn == null) return "未设置守方出生点 (/bwb arena setspawn <名称> def)";
        if (bed == null) return "未设置守方床点 (/bwb arena setbed <名称> def)";
        if (generators.size() < 4) return "资源生成点不足 4 个（当前 " + generators.size() + " 个，请用 /bwb arena addgen <名称> <iron|gold>）";
        if (waitLobby == null) return "未设置本图等待大厅 (/bwb arena setwaitlobby <名称>)";
        if (!hasSumoSpawn()) return "未设置选边拼刀(sumo)擂台点 (/bwb arena setsumo <名称>)";
        return "";
    }

    /**
     * An immutable pair of a generator type name and its location; the name is upper-cased when
     * built through addGenerator.
     */
    public static class GeneratorPoint {
        private final String name;
        private final Location location;

        public GeneratorPoint(String name, Location location) {
            this.name = name;
            this.location = location;
        }

        public String getName() { return name; }
        public Location getLocation() { return location; }
    }
}
