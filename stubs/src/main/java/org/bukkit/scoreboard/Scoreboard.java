// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objectives (with scores per entry, one per display slot) and teams. */
public class Scoreboard {
    final Map<String, Objective> objectives = new LinkedHashMap<>();
    final Map<DisplaySlot, Objective> slots = new EnumMap<>(DisplaySlot.class);
    final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria) {
        if (name == null || criteria == null) throw new IllegalArgumentException("Name and criteria cannot be null");
        if (name.length() > 16) throw new IllegalArgumentException("The name '" + name + "' is longer than 16 characters");
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(DisplaySlot slot) {
        return slots.get(slot);
    }

    public void resetScores(String entry) {
        for (Objective o : objectives.values()) o.scores.remove(entry);
    }

    public Team registerNewTeam(String name) {
        if (name == null) throw new IllegalArgumentException("Team name cannot be null");
        if (name.length() > 16) throw new IllegalArgumentException("Team name '" + name + "' is longer than 16 characters");
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    /**
     * A null name gives null here, unlike Bukkit, which throws IllegalArgumentException.
     */
    public Team getTeam(String name) {
        return teams.get(name);
    }

    public Team getEntryTeam(String entry) {
        for (Team t : teams.values()) {
            if (t.hasEntry(entry)) return t;
        }
        return null;
    }

    /** Host/test: the sidebar as shown, top line first: team prefix + entry + suffix, by score descending. */
    public List<String> getSidebarLines() {
        List<String> out = new ArrayList<>();
        Objective o = slots.get(DisplaySlot.SIDEBAR);
        if (o == null) return out;
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(o.scores.entrySet());
        // Equal scores are ordered by entry text, ascending: with a=3, b=3 and c=5 the lines come
        // out c, a, b.
        entries.sort((a, b) -> b.getValue() != a.getValue().intValue() ? Integer.compare(b.getValue(), a.getValue())
                : a.getKey().compareTo(b.getKey()));
        for (Map.Entry<String, Integer> e : entries) {
            Team t = getEntryTeam(e.getKey());
            out.add(t == null ? e.getKey() : t.getPrefix() + e.getKey() + t.getSuffix());
        }
        return out;
    }
}
