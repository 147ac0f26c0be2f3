// Stand-in for the Minecraft server API (org.bukkit), written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Tasks run when the server advances ticks: a delay of d runs at tick now+max(d,1), a period p
 * repeats every max(p,1) ticks. Asynchronous tasks run the same way, on the ticking thread.
 */
public class BukkitScheduler {
    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    /** Server side. */
    public BukkitScheduler(Server server) {
        this.server = server;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        if (task == null) throw new IllegalArgumentException("Task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask t = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(delay, 1), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(period, 1));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return runTask(plugin, task);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (BukkitTask t : tasks) {
            if (t.getOwner() == plugin) t.cancel();
        }
    }

    /** Server side: the number of ticks run so far. */
    public synchronized long getCurrentTick() {
        return currentTick;
    }

    /** Server side: advances one tick and runs the tasks due, in order of schedule and id. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextRun <= now) due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextRun).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled() || !t.getOwner().isEnabled()) continue;
            if (t.period > 0) {
                t.nextRun = now + t.period;
            } else {
                t.cancel();
            }
            try {
                t.body.run();
            } catch (Throwable e) {
                server.reportError("Task #" + t.getTaskId() + " for " + t.getOwner().getName()
                        + " generated an exception", e);
            }
        }
    }
}
