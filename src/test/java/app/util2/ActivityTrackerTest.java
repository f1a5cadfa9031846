/*
 * Checks ActivityTracker's bookkeeping: the order of registration decides the top activity,
 * unregistering the current activity clears it, and clear finishes every registered activity and
 * empties the list.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackerTest {

    @Test
    public void topIsTheLastRegisteredAndClearFinishesAll() {
        ActivityTracker tracker = ActivityTracker.getInstance();
        Activity first = Robolectric.setupActivity(Activity.class);
        Activity second = Robolectric.setupActivity(Activity.class);
        tracker.register(first);
        tracker.register(second);
        tracker.setCurrentActivity(second);
        assertSame(second, tracker.getTopActivity());

        tracker.unregister(second);
        assertSame(first, tracker.getTopActivity());
        // The top falls back to the earlier registered activity, while the current one becomes
        // null rather than moving to it.
        assertNull(tracker.getCurrentActivity());

        // Registered again, so that clear is seen finishing both activities.
        tracker.register(second);
        tracker.clear();
        assertTrue(first.isFinishing() && second.isFinishing());
        assertEquals(0, tracker.getActivities().size());
        assertNull(tracker.getTopActivity());
    }
}
