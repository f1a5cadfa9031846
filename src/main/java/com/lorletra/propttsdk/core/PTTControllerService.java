/*
 * PTTControllerService is an unbound service that listens for system broadcasts and passes them to
 * the AppLogger singleton. On Android O and later it goes to the foreground with a notification.
 * It then registers one receiver for Bluetooth, headset, SCO audio, wired headset, ringer mode,
 * Wi-Fi state and connectivity actions. Connectivity broadcasts are forwarded only when the
 * network reads as disconnected, and every other action goes to handleBroadcast. The receiver is
 * unregistered in onDestroy. The service is restarted sticky and stops only when it gets an
 * explicit request_stop extra set to true.
 */
package com.lorletra.propttsdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lorletra.propttsdk.utils.DLog;

import app.channel.AppLogger;

import app.model.SettingsStore;


public class PTTControllerService extends Service {

    private final String logTag = "PTTControllerService";
    private AppLogger controller;
    private SettingsStore bluetoothManager;
    private String lastAction = "";

    /**
     * Returns true when there is no active network or its state is DISCONNECTED. It returns false
     * when the ConnectivityManager is unavailable or the state is anything else, such as
     * CONNECTING or SUSPENDED.
     */
    private boolean isNetworkDisconnected(Context context) {
        boolean disconnected = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        DLog.log(logTag, logTag + " connectivity : " + connectivity);
        if(connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            DLog.log(logTag, logTag + " network : " + info);
            if (info != null) {
                DLog.log(logTag, logTag + " network.getState() : " + info.getState());
                if(info.getState() == NetworkInfo.State.DISCONNECTED) {
                    disconnected = true;
                }
            }else {
                disconnected = true;
            }
        }
        return disconnected;
    }

    BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered before controller is assigned in onCreate, so broadcasts
            // arriving in that gap are dropped here.
            if (controller != null) {
                String action = intent.getAction();
                DLog.log(logTag, logTag + " action : " + action);
                if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // Connectivity broadcasts that report a usable network are not passed on; only
                    // the disconnected case reaches the controller.
                    if(isNetworkDisconnected(context)) {
                        lastAction = action;
                        try {
                            // Exceptions from the controller are swallowed so that one failing
                            // event does not escape onReceive.
                            controller.handleConnectivityChange(intent);
                        } catch (Exception ex) {
                            // ignored
                        }
                    }
                } else {
                    try {
                        controller.handleBroadcast(intent);
                    } catch (Exception ex) {
                        // ignored
                    }
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // On O and later a service started with startForegroundService must call startForeground
        // soon after, so the channel and notification are created before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "ProPTT2 Background service";
            String channelName = "Please connect to a channel";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // Notification ID 1 with an empty title and text keeps the service in the foreground.
            startForeground(1, notification);

            Intent stopIntent = new Intent(this, PTTControllerService.class);
            stopIntent.putExtra("request_stop", false);
            // Starts this same service again without the stop flag, so onStartCommand leaves it
            // running.
            startForegroundService(stopIntent);
        }

        DLog.log(logTag, "[" + logTag + "] onCreate");
        bluetoothManager = SettingsStore.getInstance(this);

        IntentFilter filter = new IntentFilter();

        // A broadcast matches only if each of its categories is in the filter, so this lets
        // headset events carrying this category through; intents with no category still match.
        filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        registerReceiver(eventReceiver, filter);
        controller = AppLogger.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(eventReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an explicit true extra stops the service; a null intent, as on a sticky restart,
        // leaves it running.
        if ((intent != null) && (intent.getBooleanExtra("request_stop", false))) {
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then receives a null intent.
        return START_STICKY;
    }
}
