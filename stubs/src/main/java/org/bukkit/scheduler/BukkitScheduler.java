// Stand-in for the Bukkit server's scheduler. Delays and periods are in ticks; tick() is one tick
// of the server's main thread, where due main-thread tasks run, while due async tasks start on
// daemon threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, period);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }

    // A task runs at the earliest on the next tick.
    private BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, async, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void tick() {
        long now = ++currentTick;
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextTick <= now) {
                if (task.period > 0) task.nextTick = now + task.period;
                else tasks.remove(task);
                if (task.async) asyncThreads.execute(task.runnable);
                else task.runnable.run();
            }
        }
    }
}
