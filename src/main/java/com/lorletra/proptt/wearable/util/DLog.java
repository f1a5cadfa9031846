/*
 * Stateless static helper; every message is logged at debug priority.
 */
package com.lorletra.proptt.wearable.util;

import android.util.Log;

/**
 * The watch's debug log: each call goes to the Android log under its tag.
 */
public class DLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
