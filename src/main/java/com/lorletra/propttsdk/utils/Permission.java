/*
 * Turns ContextCompat's self-permission check into a plain boolean, so callers need no
 * PackageManager constants.
 */
package com.lorletra.propttsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission check.
 */
public class Permission {

    /**
     * @return true when permission is granted, false when it still has to be requested
     */
    public static boolean checkPermission(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including denied, yields false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
