/*
 * Caches one SharedPreferences obtained by running a PreferencesTask through FlagExecutor.
 */
package app.flags;

import android.content.Context;
import android.content.SharedPreferences;

import executor.FlagExecutor;

public abstract class PreferencesProvider {

    private static SharedPreferences sharedPreferences;

    public static SharedPreferences getSharedPreferences(Context context) throws Exception {
        // The class-wide lock lets only one thread perform the first fetch; if that fetch throws,
        // the field stays null and the next call retries, and later contexts are ignored.
        synchronized (SharedPreferences.class) {
            if (sharedPreferences == null) {
                sharedPreferences = FlagExecutor.execute(new PreferencesTask(context));
            }
            return sharedPreferences;
        }
    }
}
