// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

/** A team: prefix, suffix and member entries. */
public class Team {
    private final Scoreboard board;
    private final String name;
    private String prefix = "";
    private String suffix = "";
    private final Set<String> entries = new LinkedHashSet<>();
    private boolean registered = true;

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private void check() {
        if (!registered) throw new IllegalStateException("Unregistered scoreboard component");
    }

    /**
     * Here reads still work after unregister, as do getSuffix and hasEntry; Bukkit throws
     * IllegalStateException from these on an unregistered team.
     */
    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        check();
        if (prefix == null) throw new IllegalArgumentException("Prefix cannot be null");
        if (prefix.length() > 16) throw new IllegalArgumentException("Prefix '" + prefix + "' is longer than the limit of 16 characters");
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        check();
        if (suffix == null) throw new IllegalArgumentException("Suffix cannot be null");
        if (suffix.length() > 16) throw new IllegalArgumentException("Suffix '" + suffix + "' is longer than the limit of 16 characters");
        this.suffix = suffix;
    }

    /** An entry is in at most one team of a scoreboard. */
    public void addEntry(String entry) {
        check();
        for (Team t : board.teams.values()) t.entries.remove(entry);
        entries.add(entry);
    }

    public boolean removeEntry(String entry) {
        check();
        return entries.remove(entry);
    }

    public boolean hasEntry(String entry) {
        return entries.contains(entry);
    }

    public Set<String> getEntries() {
        check();
        // The copy here can be modified, unlike the immutable set Bukkit returns.
        return new LinkedHashSet<>(entries);
    }

    public void unregister() {
        check();
        registered = false;
        board.teams.remove(name);
    }
}
