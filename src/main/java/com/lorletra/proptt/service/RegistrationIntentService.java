/*
 * Runs on the IntentService worker thread. A stored, non-empty push token is announced again
 * locally under "registrationComplete" with a "token" extra. Only when no token is stored does it
 * start a registration request, addressed to Google Play services by package name and carrying the
 * configured sender id.
 */
package com.lorletra.proptt.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model2.PttPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks Google Play services for this install's push token. The answer comes back as the
 * "com.google.android.c2dm.intent.REGISTRATION" broadcast, which PTTBroadcastReceiver stores and
 * announces locally as "registrationComplete". A token already stored is announced at once.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String token = PttPreferences.getInstance(this).getPushToken();
        if (token != null && !token.isEmpty()) {
            Intent registerComplete = new Intent("registrationComplete");
            registerComplete.putExtra("token", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(registerComplete);
            return;
        }
        // With an empty sender id nothing is requested and no "registrationComplete" broadcast is
        // sent, so a listener waiting for one hears nothing.
        String senderId = getString(R.string.gcm_defaultSenderId);
        if (senderId.isEmpty()) {
            DLog.log(TAG, "no push sender id configured");
            return;
        }
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
        register.setPackage("com.google.android.gms");
        // The "app" extra is an immutable PendingIntent, which lets Play services tell which
        // package is asking; its empty Intent and request code 0 carry nothing else.
        register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        register.putExtra("sender", senderId);
        DLog.log(TAG, "register sender : " + senderId);
        startService(register);
    }
}
