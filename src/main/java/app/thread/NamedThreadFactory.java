/*
 * Creates threads that share one fixed name and that set their own Android scheduling priority
 * once they start running: each task is wrapped in a PriorityRunnable and then handed to the JDK
 * default factory.
 */
package app.thread;

import static android.os.Process.THREAD_PRIORITY_DEFAULT;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final String threadName;
    private final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    private final int priority;

    public NamedThreadFactory(String threadName) {
        this(threadName, THREAD_PRIORITY_DEFAULT);
    }

    private NamedThreadFactory(String threadName, int priority) {
        this.threadName = Preconditions.checkNotNull(threadName, "Name must not be null");
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        PriorityRunnable priorityRunnable = new PriorityRunnable(runnable, priority);
        Thread threadFactory = this.threadFactory.newThread(priorityRunnable);
        // Overwrites the default factory's numbered name, so every thread from one instance
        // carries exactly threadName.
        threadFactory.setName(threadName);
        return threadFactory;
    }
}
