// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A scheduled task; it runs as the server ticks until cancelled (or once, if not repeating). */
public class BukkitTask {
    private final int id;
    private final Plugin owner;
    final Runnable body;
    final long period;
    long nextRun;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Runnable body, long nextRun, long period) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.nextRun = nextRun;
        this.period = period;
    }

    public int getTaskId() {
        return id;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
