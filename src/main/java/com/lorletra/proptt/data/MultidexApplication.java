/*
 * Installs MultiDex when the base context is attached, and in onCreate replaces the default
 * uncaught-exception handler with one that finishes tracked activities, schedules IntroActivity to
 * relaunch five seconds later and exits. It also holds a lifecycle callback that counts activities
 * up in onActivityStarted and down in onActivityPaused and sets appState from that count;
 * onTerminate unregisters that callback.
 */
package com.lorletra.proptt.data;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.lorletra.proptt.ui.IntroActivity;

import androidx.multidex.MultiDex;
import app.util2.ActivityTracker;

public class MultidexApplication extends Application {

    /**
     * The first started activity gives RETURNED_TO_FOREGROUND, each further one FOREGROUND, and a
     * count back to zero BACKGROUND.
     */
    public enum ForegroundState {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    private ForegroundState appState;
    private int startedActivityCount = 0;

    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
            if (startedActivityCount == 1) {
                appState = ForegroundState.RETURNED_TO_FOREGROUND;
            } else if (startedActivityCount > 1) {
                appState = ForegroundState.FOREGROUND;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
            startedActivityCount--;
            if (startedActivityCount == 0) {
                appState = ForegroundState.BACKGROUND;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };


    protected void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {

                // print error messages out
                ex.printStackTrace();

                ActivityTracker.getInstance().finishAll();

                // schedule a restart from the intro screen, then kill the process
                Intent mStartActivity = new Intent(getApplicationContext(), IntroActivity.class);
                int mPendingIntentId = 99;
                // FLAG_ONE_SHOT lets the intent fire only once and FLAG_IMMUTABLE stops the
                // receiver from altering it; request code 99 tells this PendingIntent apart from
                // others for the same activity.
                PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The system holds the alarm, so it outlives the exit below;
                // ELAPSED_REALTIME_WAKEUP counts 5000 ms on the boot clock and wakes the device if
                // needed.
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000L, mPendingIntent);
                // The process ends here, so the alarm has to be set before this call.
                System.exit(2);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so later startup code can load classes from secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        installCrashHandler();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
