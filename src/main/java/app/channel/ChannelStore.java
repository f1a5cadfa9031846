/*
 * Persists one JSON string per channel id in a private preferences file, reached through a lazily
 * created synchronized singleton; saving an id again replaces its earlier string and removing it
 * drops the entry.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Keeps the server address and file OTP of each file channel that is being uploaded, so that a
 * channel can be resumed after the app restarts. Stored in the SDK's shared preferences by id.
 */
public class ChannelStore {
    private static ChannelStore instance;
    private final SharedPreferences preferences;

    private ChannelStore(Context context) {
        preferences = context.getSharedPreferences("propttsdk_channels", Context.MODE_PRIVATE);
    }

    public static synchronized ChannelStore getInstance(Context context) {
        if (instance == null)
            instance = new ChannelStore(context.getApplicationContext());
        return instance;
    }

    public void saveChannelInfo(int channelId, JSONObject info) {
        // apply() writes in the background; the info is stored as its JSON text under the decimal
        // id, so channel 7 is kept under the key "7".
        preferences.edit().putString(String.valueOf(channelId), info.toString()).apply();
    }

    public void removeChannelInfo(int channelId) {
        preferences.edit().remove(String.valueOf(channelId)).apply();
    }
}
