/*
 * Defines the three arena modes, each pairing a short key with the number of players per team, and
 * parses user text into a mode.
 */
package com.galranix;

public enum ArenaMode {
    ONE_V_ONE("1v1", 1),
    TWO_V_TWO("2v2", 2),
    THREE_V_THREE("3v3", 3);

    private final String key;
    private final int teamSize;

    ArenaMode(String key, int teamSize) {
        this.key = key;
        this.teamSize = teamSize;
    }

    public String getKey() {
        return key;
    }

    public int getTeamSize() {
        return teamSize;
    }

    /**
     * Trims and lowercases, then matches the key or enum name; otherwise the first digit found
     * decides, checking 1 before 2 before 3, so "3v1" yields ONE_V_ONE.
     */
    public static ArenaMode fromKey(String input) {
        if (input == null) {
            return null;
        }
        String value = input.trim().toLowerCase();
        for (ArenaMode mode : values()) {
            if (mode.key.equals(value) || mode.name().equalsIgnoreCase(value)) {
                return mode;
            }
        }
        if (value.contains("1")) return ONE_V_ONE;
        if (value.contains("2")) return TWO_V_TWO;
        if (value.contains("3")) return THREE_V_THREE;
        return null;
    }
}
