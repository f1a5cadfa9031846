/*
 * Thin wrapper over android.util.Log at debug level, with an overload that supplies a default tag.
 */
package com.lorletra.propttsdk.utils;

import android.util.Log;

/**
 * The SDK's debug log: each call goes to the Android log under its tag.
 */
public class DLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Falls back to the fixed tag "DLog".
     */
    public static void log(String msg) {
        log("DLog", msg);
    }
}
