/*
 * Receives many system and device key broadcasts and dispatches on the action string. Each call
 * fetches the repository and preference singletons again before branching. Most branches forward
 * the broadcast to PTTService under the same action. On API 26 and later the service is started as
 * a foreground service, and the repository records that it did so. Talk-key and SOS branches act
 * directly through RootActivity or the foreground channel. Any exception thrown by a branch ends
 * handling of that broadcast inside the catch at the bottom.
 */
package com.lorletra.proptt.broadcast;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;

import com.lorletra.proptt.service.PTTService;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.ui.RootActivity;
import com.lorletra.propttsdk.utils.DLog;

import android.app.RemoteInput;

import app.model.FileLogger;
import app.model.PttNotifier;
import app.model.ProPttChannel;

import app.model2.FileNode;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PTTBroadcastReceiver extends BroadcastReceiver {
    /**
     * Reassigned on every onReceive rather than held between broadcasts.
     */
    protected PTTRepository2 repository;

    protected PttPreferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        DLog.log("PTTBroadcastReceiver", "onReceive action : " + action + " bundle : " + bundle);
        FileLogger.getInstance(context).writeLog("APP", "PTTBroadcastReceiver,onReceive,action,"+action);

        repository = PTTRepository2.initInstance(context);
        settings = PttPreferences.getInstance(context);


        // Carries the received action so the service can branch on it; each forwarding branch adds
        // its own extras before starting the service.
        Intent serviceIntent = new Intent(context, PTTService.class);
        serviceIntent.setAction(action);
        PendingIntent.getActivity(context, 0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

        try {
            // A null action makes this equals call throw, and the outer catch then ends handling
            // without starting anything.
            if(action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                Parcelable event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);

                // From API 26 a background start must use startForegroundService. The flag lets
                // other code know the service was started that way and so must enter the
                // foreground.
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                    repository.setForegroundServiceStarted(true);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
            else if(action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    DLog.log("GcmBroadcastReceiver.java | onReceive", "|" + String.format("%s : %s (%s)", key, value.toString(), value.getClass().getName()) + "|");
                    // The key is matched ignoring case. The token is saved before the local
                    // "registrationComplete" broadcast carries it, so listeners can also read it
                    // from preferences.
                    if (key.equalsIgnoreCase("registration_id")) {
                        String pushToken = bundle.getString(key);
                        PttPreferences.getInstance(context).setPushToken(pushToken);
                        Intent registerComplete = new Intent("registrationComplete");
                        registerComplete.putExtra("token", pushToken);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(registerComplete);
                    }
                }
            }
            else if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED) ||
                    action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Copies every extra of the incoming broadcast, including the device, into the
                // service intent.
                serviceIntent.putExtras(intent);

                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                    repository.setForegroundServiceStarted(true);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
            else if(action.equals("com.lorletra.proptt.ACTION_WEARABLE")) {
                // The reply text is copied as a plain String under the same key into the forwarded
                // extras. If the intent holds no remote input results, the chain throws and the
                // catch stops the forward.
                Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                Bundle newBundle = intent.getExtras();
                newBundle.putString("com.lorletra.proptt.EXTRA_REPLY", remoteInput.getCharSequence("com.lorletra.proptt.EXTRA_REPLY").toString());
                serviceIntent.putExtras(newBundle);
                if (Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                    repository.setForegroundServiceStarted(true);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
            else if(action.equals("com.lorletra.proptt.notification_cancelled")) {
                // Removes the notifier entry for the cancelled notification; a missing "id" extra
                // reads as 0.
                PttNotifier.getInstance(context).removeData(intent.getIntExtra("id", 0));
            }
            else if(action.equals("com.zello.ptt.down") ||
                    action.equals("com.sonim.intent.action.PTT_KEY_DOWN") ||
                    action.equals("com.ntdj.ptt_down") ||
                    action.equals("com.cybertel.android.keyevent.KEY_PTT_PRESS") ||
                    action.equals("android.intent.action.pocptt.down")) {
                DLog.log("PTTBroadcastReceiver", "bluebird repository.isAppForeground() : " + repository.isAppForeground());
                // A key-down starts talking only in press-and-hold mode, while the app is in the
                // background and no talk is active. This stops repeated down broadcasts from
                // starting again; toggle mode acts on key-up instead.
                if(repository.isAppForeground()
                || settings.getPushButtonType() != PttPreferences.PushButtonType.PRESS_AND_HOLD
                || repository.isPttActive()) {
                    return;
                }
                int mediaProfile = repository.getMediaProfile();
                ProPttChannel forgChannel = repository.getForegroundChannel();
                RootActivity.startPtt(mediaProfile, forgChannel, 5);
                // Runs only after startPtt, so the screen is brought forward just when a talk
                // actually began.
                bringToFront(context);
            }
            else if(action.equals("com.zello.ptt.up") ||
                    action.equals("com.sonim.intent.action.PTT_KEY_UP") ||
                    action.equals("com.ntdj.ptt_up") ||
                    action.equals("com.cybertel.android.keyevent.KEY_PTT_RELEASE") ||
                    action.equals("android.intent.action.pocptt.up")) {
                if(repository.isAppForeground()) return;
                PttPreferences.PushButtonType pushButtonType = settings.getPushButtonType();
                // In press-and-hold mode, release calls togglePtt while a talk is active and
                // stopPtt otherwise. In toggle mode every release calls togglePtt. Any other
                // button type ignores release.
                if(pushButtonType == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                    if(repository.isPttActive()) {
                        int mediaProfile = repository.getMediaProfile();
                        ProPttChannel forgChannel = repository.getForegroundChannel();
                        RootActivity.togglePtt(mediaProfile, forgChannel, 5);
                    }
                    else {
                        ProPttChannel forgChannel = repository.getForegroundChannel();
                        RootActivity.stopPtt(forgChannel, 5);
                    }
                }
                else if(pushButtonType == PttPreferences.PushButtonType.TOGGLE) {
                    int mediaProfile = repository.getMediaProfile();
                    ProPttChannel forgChannel = repository.getForegroundChannel();
                    RootActivity.togglePtt(mediaProfile, forgChannel, 5);
                }
            }
            else if(action.equals("com.sonim.intent.action.SOS_KEY_UP") ||
                    action.equals("com.xigu.soscall.call") ||
                    action.equals("android.intent.action.SOS_BUTTON") ||
                    action.equals("android.intent.action.FUNC.down") && !Build.MODEL.equals("TELO_TE580")) {
                // An SOS is sent only from the background with the long-key SOS setting off, a
                // foreground channel present, server category 3 or 4 and keep-screen-on enabled;
                // otherwise the press is dropped.
                if(repository.isAppForeground() || settings.isSosLongKey()) return;
                ProPttChannel forgChannel = repository.getForegroundChannel();
                if(forgChannel != null) {
                    if((repository.getServerCategory() == 3 ||
                    repository.getServerCategory() == 4) &&
                    repository.isKeepScreenOn()) {
                        forgChannel.sendSos();
                    }
                }
            }
            else if(action.equals("android.intent.action.pttDown.down") ||
                    action.equals("android.intent.action.knob.left") ||
                    action.equals("com.android.action.KEYCODE_FORWARD_NEW") ||
                    action.equals("android.intent.action.CHANNELDOWN.up") ||
                    action.equals("com.ecom.intent.action.PTT_BUTTON_DOWN")) {
                // Channel switching is skipped while the app is in the foreground or the
                // repository reports busy.
                if(repository.isAppForeground() || repository.isBusy()) return;
                // The setting chooses only the service action; direction 0 is the same either way,
                // and the mirrored branch below sends 1.
                if(settings.isSkipConnectedChannel()) {
                    Intent intent1 = new Intent(context, PTTService.class);
                    intent1.setAction("action.change.channel");
                    // Direction 0 for this group of keys.
                    intent1.putExtra("ChangeChannelType", 0);
                    if(Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent1);
                        repository.setForegroundServiceStarted(true);
                    }
                    else {
                        context.startService(intent1);
                    }
                }
                else {
                    Intent intent1 = new Intent(context, PTTService.class);
                    intent1.setAction("action.not.skip.change.channel");
                    intent1.putExtra("ChangeChannelType", 0);
                    if(Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent1);
                        repository.setForegroundServiceStarted(true);
                    }
                    else {
                        context.startService(intent1);
                    }
                }
            }
            else if(action.equals("android.intent.action.pttUp.down") ||
                    action.equals("android.intent.action.knob.right") ||
                    action.equals("com.android.action.KEYCODE_BACKWARD") ||
                    action.equals("android.intent.action.CHANNELUP.up") ||
                    action.equals("com.ecom.intent.action.PTT_BUTTON_UP")) {
                if(repository.isAppForeground() || repository.isBusy()) return;
                if(settings.isSkipConnectedChannel()) {
                    Intent intent1 = new Intent(context, PTTService.class);
                    intent1.setAction("action.change.channel");
                    // Direction 1, the opposite of the previous group.
                    intent1.putExtra("ChangeChannelType", 1);
                    if(Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent1);
                        repository.setForegroundServiceStarted(true);
                    }
                    else {
                        context.startService(intent1);
                    }
                }
                else {
                    Intent intent1 = new Intent(context, PTTService.class);
                    intent1.setAction("action.not.skip.change.channel");
                    intent1.putExtra("ChangeChannelType", 1);
                    if(Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(intent1);
                        repository.setForegroundServiceStarted(true);
                    }
                    else {
                        context.startService(intent1);
                    }
                }
            }
            else if(action.equals("android.intent.action.FUNC.down") && Build.MODEL.equals("TELO_TE580")) {
                // Reached only for FUNC.down on the model excluded from the SOS branch. Each
                // missing link from the foreground channel through its state to its channel ends
                // handling silently.
                if(repository.isAppForeground() || repository.isBusy()) return;
                AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                ProPttChannel forgChannel = repository.getForegroundChannel();
                if(forgChannel == null) return;
                FileNode state = repository.getChannelStateOf(forgChannel);
                if(state == null) return;
                ProPttChannel channel = state.getChannel();
                if(channel == null) return;
                // The last talk record is marked read only in normal ringer mode and only when an
                // id exists (not -1). Sound 0 plays on the channel in every ringer mode.
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL){
                    long pttId = channel.getLastPttId();
                    if (pttId !=  -1) {
                        channel.updatePttField(Long.toString(pttId), "KEY_READ", 1);
                    }
                }
                repository.playChannelSound(0, channel);
            }
            else if(action.equals("com.kyocera.intent.action.PTT_BUTTON")) {
                // The same talk-key rules as the broadcast pairs above, but the direction comes
                // from the KeyEvent action. A missing event, or an action other than down or up,
                // does nothing.
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if(event != null) {
                    if(event.getAction() == KeyEvent.ACTION_DOWN) {
                        DLog.log("PTTBroadcastReceiver", "bluebird repository.isAppForeground() : " + repository.isAppForeground());
                        if(repository.isAppForeground()
                                || settings.getPushButtonType() != PttPreferences.PushButtonType.PRESS_AND_HOLD
                                || repository.isPttActive()) {
                            return;
                        }
                        int mediaProfile = repository.getMediaProfile();
                        ProPttChannel forgChannel = repository.getForegroundChannel();
                        RootActivity.startPtt(mediaProfile, forgChannel, 5);
                        bringToFront(context);
                    }
                    else if(event.getAction() == KeyEvent.ACTION_UP) {
                        if(repository.isAppForeground()) return;
                        PttPreferences.PushButtonType pushButtonType = settings.getPushButtonType();
                        if(pushButtonType == PttPreferences.PushButtonType.PRESS_AND_HOLD) {
                            if(repository.isPttActive()) {
                                int mediaProfile = repository.getMediaProfile();
                                ProPttChannel forgChannel = repository.getForegroundChannel();
                                RootActivity.togglePtt(mediaProfile, forgChannel, 5);
                            }
                            else {
                                ProPttChannel forgChannel = repository.getForegroundChannel();
                                RootActivity.stopPtt(forgChannel, 5);
                            }
                        }
                        else if(pushButtonType == PttPreferences.PushButtonType.TOGGLE) {
                            int mediaProfile = repository.getMediaProfile();
                            ProPttChannel forgChannel = repository.getForegroundChannel();
                            RootActivity.togglePtt(mediaProfile, forgChannel, 5);
                        }
                    }
                }
            }
            else if(action.equals("com.kyocera.intent.action.SOS_BUTTON")) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if(event != null) {
                    // Only the key release sends an SOS, under the same conditions as the
                    // broadcast SOS branch.
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        if(repository.isAppForeground() || settings.isSosLongKey()) return;
                        ProPttChannel forgChannel = repository.getForegroundChannel();
                        if(forgChannel != null) {
                            if((repository.getServerCategory() == 3 ||
                                    repository.getServerCategory() == 4) &&
                                    repository.isKeepScreenOn()) {
                                forgChannel.sendSos();
                            }
                        }
                    }
                }
            }
            else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                // "start after reboot": a new process holds no session: the stored account and its
                // settings are read, as the launcher reads them, and the service signs in with it
                repository.getSessionRepository().setUserId(repository.getStringPref("KEY_USERID", ""));
                repository.getSessionRepository().setAppKey(repository.getStringPref("KEY_USER_PASSWORD", ""));
                // Preferences are loaded after the session credentials are set. The service starts
                // only if restart after reboot is enabled. ContextCompat picks the foreground
                // start on API 26 and later, but this branch does not set the repository's
                // foreground-started flag.
                settings.loadAllPreferences();
                if(settings.isAppRestartAfterReboot())
                    ContextCompat.startForegroundService(context, new Intent(context, PTTService.class));
            }
            else {
                // Any other action goes to the service with all incoming extras under the same
                // action.
                serviceIntent.putExtras(intent);
                if(Build.VERSION.SDK_INT >= 26) {
                    context.startForegroundService(serviceIntent);
                    repository.setForegroundServiceStarted(true);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            // Exceptions from any branch end here and are not rethrown, so a failed branch leaves
            // the later steps of its sequence undone.
            e.getStackTrace();
        }
    }

    /**
     * "Bring the app to front on PTT": a talk key pressed in the background opens the main screen.
     */
    public static void bringToFront(Context context) {
        // NEW_TASK is required because the context here is not an activity. REORDER_TO_FRONT
        // brings an existing MainActivity in its task to the front instead of stacking a new one.
        if (PttPreferences.getInstance(context).isForegroundAppWhenPushToTalk())
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }
}
