// Stand-in for the Bukkit API's scheduled task: cancel() stops it before its next run.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable runnable;
    final boolean async;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, boolean async, long nextTick, long period) {
        this.runnable = runnable;
        this.async = async;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
