/*
 * Stand-in for the wearable support library's WearableActivity, written for this build from the
 * watch app's calls (own code, not copied or recalled from the library's source). The watch's
 * screens call nothing of it but Activity's own members, so it is a plain Activity (no ambient
 * mode).
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
}
