/*
 * An Activity base that answers denied permission requests with short toasts.
 * onRequestPermissionsResult pairs each permission with its grant result and passes it to
 * handlePermissionResult, which picks a message id for three known permissions and calls
 * showToast. showToast replaces any pending ToastRunnable and sends it through postTask, which
 * runs it at once on the main thread or posts it to the main Handler. The toast field holds the
 * one visible toast, and ToastRunnable and dismissToast cancel it. onCreate also starts a worker
 * Handler that onDestroy quits.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import threading.HandlerThreads;

public class SharedStateHolder extends Activity {
    /**
     * Serves as the log tag for postTask and as the name passed to HandlerThreads.create.
     */
    private static final String TAG = "a";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The main looper's thread is captured so that postTask can tell whether its caller is already
     * on the UI thread.
     */
    private final Thread mainThread = this.mainHandler.getLooper().getThread();
    /**
     * The last ToastRunnable scheduled, kept so that a newer showToast or dismissToast can remove
     * it before it runs.
     */
    private ToastRunnable pendingTask;
    /**
     * Stays -1 until onCreate records the worker thread's id.
     */
    private long workerThreadId = -1L;
    private Handler workerHandler;
    private Toast toast;

    /**
     * Only denials with a non-null name produce a toast, and requestCode is not consulted. For
     * example, a denied RECORD_AUDIO calls showToast(ResourceIdSetTwo.firstId) with no format
     * arguments.
     */
    protected void handlePermissionResult(int requestCode, String perm, boolean granted) {
        if (!granted && perm != null) {
            if ("android.permission.RECORD_AUDIO".equals(perm)) {
                this.showToast(ResourceIdSetTwo.firstId);
            }

            if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(perm)) {
                this.showToast(ResourceIdSetTwo.secondId);
            }

            if ("android.permission.INTERNET".equals(perm)) {
                this.showToast(ResourceIdSetTwo.thirdId);
            }
        }

    }

    protected void dismissToast() {
        // The pending runnable is removed first, so it cannot show a fresh toast after the cancel
        // below.
        this.removeTask(this.pendingTask);
        this.pendingTask = null;

        try {
            if (this.toast != null) {
                this.toast.cancel();
                this.toast = null;
            }
        } catch (Exception ignored) {
        }

    }

    public final void removeTask(Runnable runnable) {
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Any earlier posting of the same runnable is dropped, so it runs once. It runs inline only
     * when delay is at most 0 and the caller is on the main thread. A zero delay from a worker
     * thread still goes through postDelayed(r, 0).
     */
    public final void postTask(Runnable runnable, long delay) {
        if (runnable != null) {
            this.mainHandler.removeCallbacks(runnable);
            if (delay <= 0L && Thread.currentThread() == this.mainThread) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    // Inline failures are logged, not rethrown; posted runnables run later on the
                    // looper, outside this catch.
                    Log.w(TAG, e);
                }
            } else {
                this.mainHandler.postDelayed(runnable, delay);
            }

        }
    }

    protected void showToast(int messageId, Object... args) {
        this.removeTask(this.pendingTask);
        // pendingTask is assigned before postTask, so an inline run still leaves it pointing at
        // the current task.
        this.postTask(this.pendingTask = new ToastRunnable(messageId, args), 0L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps one worker Handler per instance even if onCreate runs again.
        if (this.workerHandler == null) {
            this.workerHandler = HandlerThreads.create(TAG);
            this.workerThreadId = this.workerHandler.getLooper().getThread().getId();
        }
    }

    @Override
    protected synchronized void onDestroy() {
        if (this.workerHandler != null) {
            try {
                // Quitting the looper ends the worker thread's message loop; failures are ignored,
                // and the field is cleared either way.
                this.workerHandler.getLooper().quit();
            } catch (Exception ignored) {
            }

            this.workerHandler = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Runs before super.onPause so that no toast or pending toast survives the pause.
        this.dismissToast();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Using the shorter length keeps mismatched arrays from overrunning either index.
        int i = Math.min(permissions.length, grantResults.length);

        for (int j = 0; j < i; ++j) {
            int result = grantResults[j];
            this.handlePermissionResult(requestCode, permissions[j], PackageManager.PERMISSION_GRANTED == result);
        }

    }

    private final class ToastRunnable implements Runnable {
        final int messageId;
        /**
         * Holds the varargs array as an Object. showToast with no arguments passes an empty array,
         * not null, so the getString branch is taken with zero format arguments.
         */
        final Object messageArgs;

        private ToastRunnable(int messageId, Object... messageArgs) {
            this.messageId = messageId;
            this.messageArgs = messageArgs;
        }

        @Override
        public void run() {
            try {
                // Cancelling the previous toast keeps at most one on screen.
                if (SharedStateHolder.this.toast != null) {
                    SharedStateHolder.this.toast.cancel();
                    SharedStateHolder.this.toast = null;
                }

                if (this.messageArgs != null) {
                    String text = SharedStateHolder.this.getString(this.messageId, (Object[]) this.messageArgs);
                    SharedStateHolder.this.toast = Toast.makeText(SharedStateHolder.this, text, Toast.LENGTH_SHORT);
                } else {
                    SharedStateHolder.this.toast = Toast.makeText(SharedStateHolder.this, this.messageId, Toast.LENGTH_SHORT);
                }

                SharedStateHolder.this.toast.show();
            } catch (Exception ignored) {
            }

        }
    }
}
