/*
 * Reads a string flag by running a StringFlagTask through FlagExecutor; any exception causes a
 * logged warning and returns defaultValue.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import executor.FlagExecutor;

public abstract class StringFlags extends FlagReader {

    public static String getStringValue(SharedPreferences preferences, String flagName, String defaultValue) {
        try {
            return FlagExecutor.execute(new StringFlagTask(preferences, flagName, defaultValue));
        } catch (Exception exception) {
            String exceptionMessage = String.valueOf(exception.getMessage());
            // The message passes through String.valueOf, so a null message is appended as "null";
            // only an empty message logs the bare prefix.
            Log.w("FlagDataUtils", exceptionMessage.length() != 0 ? "Flag value not available, returning default: ".concat(exceptionMessage) : new String("Flag value not available, returning default: "));
            return defaultValue;
        }
    }
}
