/*
 * Factory for background Handlers: each call starts a new HandlerThread, and the returned Handler
 * runs posted work on that thread.
 */
package threading;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Worker handlers, each on its own started HandlerThread.
 */
public class HandlerThreads {

    /**
     * Starts a thread with the given name and returns a handler on its looper.
     */
    public static Handler create(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // getLooper waits until the started thread has created its looper, so the Handler is never
        // built on a null looper.
        return new Handler(thread.getLooper());
    }
}
