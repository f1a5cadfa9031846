/*
 * Abstract, so it is used only through its static getter.
 */
package com.lorletra.proptt.wearable.data;

import java.text.SimpleDateFormat;

/**
 * Lazily built, shared date formats of the watch.
 */
public abstract class DateFormat {
    /**
     * SimpleDateFormat is not thread-safe, and the same instance is handed to every caller, so
     * it is meant for the UI thread.
     */
    private static SimpleDateFormat defaultChatRoomFormat;

    /**
     * A chat room's last update as the phone's chat room list shows it, for example
     * "2020-01-31 14:05".
     */
    public static SimpleDateFormat getDefaultChatRoom()
    {
        // Built on the first call with the device's default locale and time zone; after that the
        // same instance is returned, so any change one caller makes to it is seen by all.
        if( defaultChatRoomFormat == null)
            defaultChatRoomFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        return defaultChatRoomFormat;
    }
}
