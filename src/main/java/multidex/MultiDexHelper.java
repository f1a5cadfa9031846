package multidex;

import android.content.Context;

import androidx.multidex.MultiDex;

/**
 * Loads the classes of the secondary dex files, through androidx's multidex.
 */
public class MultiDexHelper {

    public static void install(Context context) {
        MultiDex.install(context);
    }
}
