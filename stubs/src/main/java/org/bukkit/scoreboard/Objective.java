// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

/** An objective: display name, display slot and a score per entry. */
public class Objective {
    private final Scoreboard board;
    private String displayName;
    DisplaySlot slot;
    final Map<String, Integer> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name) {
        this.board = board;
        this.displayName = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        if (displayName == null) throw new IllegalArgumentException("Display name cannot be null");
        if (displayName.length() > 32) {
            throw new IllegalArgumentException("Display name '" + displayName + "' is longer than the limit of 32 characters");
        }
        this.displayName = displayName;
    }

    public void setDisplaySlot(DisplaySlot newSlot) {
        if (slot != null) board.slots.remove(slot);
        if (newSlot != null) {
            Objective old = board.slots.put(newSlot, this);
            if (old != null && old != this) old.slot = null;
        }
        slot = newSlot;
    }

    public Score getScore(String entry) {
        if (entry == null) throw new IllegalArgumentException("Entry cannot be null");
        if (entry.length() > 40) throw new IllegalArgumentException("Score '" + entry + "' is longer than the limit of 40 characters");
        return new Score(this, entry);
    }
}
