/*
 * Reads an integer flag through FlagExecutor with an IntegerFlagTask; when the task throws
 * anything, a warning is logged and defaultValue is returned.
 */
package app.flags;

import android.content.SharedPreferences;
import android.util.Log;

import executor.FlagExecutor;

public abstract class IntegerFlags extends FlagReader {

    public static Integer getIntegerValue(SharedPreferences preferences, String flagName, Integer defaultValue) {
        try {
            return FlagExecutor.execute(new IntegerFlagTask(preferences, flagName, defaultValue));
        } catch (Exception exception) {
            String exceptionMessage = String.valueOf(exception.getMessage());
            // String.valueOf turns a missing message into "null", which has length 4 and is
            // appended; the plain prefix is logged only for an empty message.
            Log.w("FlagDataUtils", exceptionMessage.length() != 0 ? "Flag value not available, returning default: ".concat(exceptionMessage) : new String("Flag value not available, returning default: "));
            return defaultValue;
        }
    }
}
