// Stand-in for the Paper API (not served by Maven Central): a task of the stand-in scheduler.
package org.bukkit.scheduler;

/**
 * Bukkit declares BukkitTask an interface, not a class.
 */
public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long due;
    private boolean cancelled;

    BukkitTask(Runnable task, long due, long period) {
        this.task = task;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /** Runs the task when it is due at this tick; true once it is done for good. */
    boolean runIfDue(long tick) {
        if (!cancelled && tick >= due) {
            task.run();
            if (period <= 0) {
                return true;
            }
            due += period;
        }
        return cancelled;
    }
}
