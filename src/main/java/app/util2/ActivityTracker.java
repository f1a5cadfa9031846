/*
 * A process-wide singleton keeps created activities in a list and the last-resumed one in a
 * separate field. register, setCurrentActivity and unregister are the lifecycle hooks that keep
 * both up to date. The list getters return the live list itself, so callers see later changes.
 */
package app.util2;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the app's live activities in the order they were created, and the one last resumed.
 */
public class ActivityTracker {
    private static ActivityTracker instance;
    private final ArrayList<Activity> activities = new ArrayList<>();
    private Activity currentActivity;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null)
            instance = new ActivityTracker();
        return instance;
    }

    public void register(Activity activity) {
        // Removing first keeps each activity in the list once and moves a re-registered one to the
        // end, where getTopActivity sees it as newest.
        activities.remove(activity);
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
        // Drops the reference to a destroyed activity, so getCurrentActivity returns null until
        // the next resume.
        if (currentActivity == activity)
            currentActivity = null;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /** The activity last resumed, while it lives. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Activity getForegroundActivity() {
        return currentActivity;
    }

    /** The activity created last, on top of the back stack. */
    public Activity getTopActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public ArrayList<Activity> getActivities() {
        return activities;
    }

    public ArrayList<Activity> getActivityList() {
        return activities;
    }

    /** Finishes every tracked activity. */
    public void finishAll() {
        // Loops over a copy, so an unregister reached while finishing cannot change the list
        // during the loop.
        for (Activity activity : new ArrayList<>(activities))
            activity.finish();
    }

    /** Finishes every tracked activity and forgets them all. */
    public void clear() {
        finishAll();
        // finishAll leaves the list as it is, so clear empties it here at once.
        activities.clear();
        currentActivity = null;
    }
}
