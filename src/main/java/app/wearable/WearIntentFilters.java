package app.wearable;

import android.content.IntentFilter;

/**
 * Builds intent filters for wear: data URIs.
 */
public abstract class WearIntentFilters {
    // Matches wear: URIs from any authority for the given action.
    public static IntentFilter createWearFilter(String s) {
        IntentFilter intentFilter = new IntentFilter(s);
        intentFilter.addDataScheme("wear");
        // The wildcard host with no port makes the filter accept any node authority.
        intentFilter.addDataAuthority("*", null);
        return intentFilter;
    }
}
