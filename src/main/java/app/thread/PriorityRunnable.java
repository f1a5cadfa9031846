/*
 * Wraps a task so that the thread running it first sets its own Android priority and then runs the
 * task in place.
 */
package app.thread;

final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    public PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(priority);
        runnable.run();
    }
}
