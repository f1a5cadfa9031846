/*
 * Holds a one-time cancelled flag and tells a registered callback, and any stored
 * CancellationSignal, when cancel() runs. cancel() sets the flag under the lock, then runs these
 * outside the lock with inProgress raised. setCallback() waits until those calls end before
 * changing the callback. A callback registered after cancellation is invoked at once on the
 * caller's thread.
 */
package app.cancel;

import android.os.CancellationSignal;

public final class CancelHandle {

    private boolean cancelled;
    private boolean inProgress;
    private CancelCallback callback;
    private Object cancellationSignal;

    /**
     * Caller must hold this object's monitor; the loop re-checks after every wake-up because
     * wait() can return spuriously and interrupts are swallowed.
     */
    private void waitWhileBusy() {
        while (inProgress) {
            try {
                wait();
            } catch (InterruptedException ex) {
                // try again
            }
        }
    }

    public interface CancelCallback {
        public void onCancel();
    }

    public void cancel() {
        CancelCallback callbackToCall;
        Object signalToCall;
        synchronized (this) {
            // A repeated cancel() returns here, so each callback fires at most once through this
            // path.
            if (cancelled) {
                return;
            }
            cancelled = true;
            inProgress = true;
            callbackToCall = callback;
            signalToCall = cancellationSignal;
        }
        try {
            if (callbackToCall != null) {
                callbackToCall.onCancel();
            }
            if (signalToCall != null) {
                ((CancellationSignal) signalToCall).cancel();
            }
        } finally {
            // Clearing inProgress and notifying releases any setCallback() blocked in
            // waitWhileBusy().
            synchronized (this) {
                inProgress = false;
                notifyAll();
            }
        }
    }

    public boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }

    public void setCallback(CancelCallback cancelCallback) {
        synchronized (this) {
            waitWhileBusy();
            if (callback == cancelCallback) {
                return;
            }
            callback = cancelCallback;
            // Registering the same callback again returns above without a second onCancel();
            // clearing the callback with null never invokes anything.
            if (!cancelled || callback == null) {
                return;
            }
        }
        cancelCallback.onCancel();
    }
}
