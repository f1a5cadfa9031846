/*
 * Two uses share the class. create() returns a fresh builder: its gravity and colour are set by
 * chained setters and then applied once. getInstance() returns one shared object that is used only
 * for the location entry points, which keep no per-call state on it. The four entry points differ
 * only in which callback method ends the flow. When work is needed, a LocationFlowFragment without
 * a view is added to the activity. It carries the callback and the step across the permission
 * dialog and the settings screen, and removes itself at every exit.
 */
package app.util2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorletra.propttsdk.utils.DLog;

/**
 * Two helpers for screens. An instance from create() paints a system bar of an activity: the
 * navigation bar for Gravity.BOTTOM, the status bar otherwise. The singleton from getInstance()
 * runs the location flow: it asks for the location permission when missing, opens the location
 * settings when GPS and network location are both off, and then tells the callback. A refusal at
 * either step ends the flow without a call.
 */
public class FlowManager {
    private static final String TAG = "FlowManager";
    private static final String FRAGMENT_TAG = "app.util2.FlowManager.LocationFlow";
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The step picks the LocationCallback method that deliver calls: 0 onReady, 1 onGranted, 2
     * onComplete.
     */
    private static final int STEP_READY = 0;
    private static final int STEP_GRANTED = 1;
    private static final int STEP_COMPLETE = 2;
    private static FlowManager instance;

    /**
     * The status bar is the default target. The colour stays 0, fully transparent, until setColor
     * is called.
     */
    private int gravity = Gravity.TOP;
    private int color;

    public static synchronized FlowManager getInstance() {
        if (instance == null)
            instance = new FlowManager();
        return instance;
    }

    public static FlowManager create() {
        return new FlowManager();
    }

    public FlowManager setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public FlowManager setColor(int color) {
        this.color = color;
        return this;
    }

    /**
     * System bar colours exist from API 21; older devices keep their bars as they are.
     */
    public void apply(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The window paints the bar colours set below only when this flag is on.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Only the vertical bits are compared, so Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL still
        // targets the navigation bar.
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            window.setNavigationBarColor(color);
        } else {
            window.setStatusBarColor(color);
        }
    }

    public void attach(Activity activity) {
        apply(activity);
    }

    public void requestLocation(FragmentActivity activity, LocationCallback callback) {
        run(activity, callback, STEP_READY);
    }

    public void execute(FragmentActivity activity, LocationCallback callback) {
        run(activity, callback, STEP_READY);
    }

    public void request(FragmentActivity activity, LocationCallback callback) {
        run(activity, callback, STEP_GRANTED);
    }

    public void start(FragmentActivity activity, LocationCallback callback) {
        run(activity, callback, STEP_COMPLETE);
    }

    /**
     * With permission and location already on, the callback runs at once on the calling thread.
     * Otherwise a fragment without a view carries the flow through the permission request and the
     * settings screen.
     */
    private void run(FragmentActivity activity, LocationCallback callback, int step) {
        if (hasPermission(activity) && isLocationEnabled(activity)) {
            deliver(callback, step);
            return;
        }
        LocationFlowFragment fragment = new LocationFlowFragment();
        fragment.callback = callback;
        fragment.step = step;
        // Allowing state loss lets the add go through after the activity has saved its state,
        // instead of throwing. The fragment has no view and is added under FRAGMENT_TAG.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private static boolean hasPermission(Context context) {
        // Either permission is enough, so coarse location alone counts as granted.
        for (String permission : LOCATION_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    private static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private static void deliver(LocationCallback callback, int step) {
        if (step == STEP_GRANTED) {
            callback.onGranted();
        } else if (step == STEP_COMPLETE) {
            callback.onComplete();
        } else {
            callback.onReady();
        }
    }

    /**
     * Carries one flow; it removes itself when the flow ends. Recreated by the system without its
     * callback, it only removes itself.
     */
    public static class LocationFlowFragment extends Fragment {
        /**
         * These codes tell the permission answer and the return from settings apart from other
         * results routed to this fragment.
         */
        private static final int REQUEST_PERMISSION = 7101;
        private static final int REQUEST_SETTINGS = 7102;
        /**
         * Package-private and set by run before the add is committed, so both are in place when
         * onCreate runs.
         */
        LocationCallback callback;
        int step;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                finish();
            } else if (!hasPermission(requireContext())) {
                // The answer arrives in onRequestPermissionsResult.
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_PERMISSION);
            } else {
                checkEnabled();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_PERMISSION) {
                return;
            }
            // Permission is checked again instead of reading grantResults, so granting either of
            // the two permissions is enough.
            if (hasPermission(requireContext())) {
                checkEnabled();
            } else {
                DLog.log(TAG, "location permission refused");
                finish();
            }
        }

        private void checkEnabled() {
            if (isLocationEnabled(requireContext())) {
                done();
            } else {
                // onActivityResult ignores the result code and checks the providers again.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_SETTINGS);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_SETTINGS) {
                return;
            }
            if (isLocationEnabled(requireContext())) {
                done();
            } else {
                DLog.log(TAG, "location left off");
                finish();
            }
        }

        private void done() {
            // The callback is copied first because finish clears the field. It is delivered only
            // after the fragment's removal is committed.
            LocationCallback callback = this.callback;
            finish();
            deliver(callback, step);
        }

        private void finish() {
            // Clearing the callback releases the caller's object once the flow ends.
            callback = null;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
