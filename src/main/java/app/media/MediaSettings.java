/*
 * A single app-wide Handler on the main looper. Each handled message looks up the foreground
 * channel and sends its id to PTTService; when no channel is in the foreground, the message does
 * nothing.
 */
package app.media;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;
import app.model2.PTTRepository2;

/**
 * The last-PTT-play key. Each message (its what is the key code) plays the foreground channel's
 * last PTT, or stops it when it is playing, through PTTService's "action.lastPTT".
 */
public class MediaSettings extends Handler {

    private static final String TAG = "MediaSettings";
    private static MediaSettings instance;

    private final Context context;

    private MediaSettings(Context context) {
        super(Looper.getMainLooper());
        this.context = context;
    }

    public static synchronized MediaSettings getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds on to no activity.
            instance = new MediaSettings(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        ProPttChannel channel = PTTRepository2.initInstance(context).getForegroundChannel();
        // msg.what is only logged; every key code leads to the same action.
        DLog.log(TAG, "last PTT key " + msg.what + " channel : " + channel);
        if (channel == null) {
            return;
        }
        Intent intent = new Intent(context, PTTService.class);
        intent.setAction("action.lastPTT");
        intent.putExtra("channelID", channel.getChannelId());
        context.startService(intent);
    }
}
