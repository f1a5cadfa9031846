package com.lorletra.proptt.ui;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import callback.ActivityCallback;
import com.lorletra.proptt.R;
import com.lorletra.proptt.uamp.MusicService;
import com.lorletra.propttsdk.utils.DLog;
import compat.PermissionRequester;
import java.util.ArrayList;
import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;

/**
 * Base class for the app's screens. The repository, client state, preferences and logger are
 * static, so every subclass shares one instance of each, and a change made from one screen is seen
 * by all the others.
 */
public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.LockListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {
    private static boolean isInitialized = false;
    private final int instanceId;
    public final String logTag;
    protected static PTTRepository2 appManager;
    protected static ProPttClient deviceState;
    protected static PttPreferences settings;
    protected static FileLogger logger;
    protected NfcAdapter nfcAdapter;
    public KeyguardManager keyguardManager;
    public AlertDialog alertDialog;
    protected String lastLocation = null;
    protected String hostName = null;
    protected String moveToLastChannelBroadcast = null;
    protected String selectedChannel = null;
    protected String pendingUrl;

    Handler uiHandler;
    private boolean restored = false;
    private boolean flagActive = false;
    private MediaBrowserCompat mBrowser;
    public PTTRepository2.ChannelColor channelColor;
    protected BroadcastReceiver localeReceiver;
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallbacks;
    protected ArrayList listItems;

    /**
     * Routes permission results by request code. Every screen extends this class, so a result is
     * handled here no matter which screen asked. Codes not listed fall through to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        boolean permGranted;
        switch (requestCode) {

            case 5000:
                // An empty result array means the request was interrupted, not denied, so nothing
                // is recorded and no dialog is shown.
                if( (grantResults.length > 0) ) {

                    int perCount = 0;
                    for ( int i = 0; i < grantResults.length; i++ ) {
                        if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                            perCount++;
                            DLog.log(logTag, "REQUEST_PERMISSION permissions[i].toString() : ");
                            // A granted coarse or fine location permission turns on location
                            // sending in both the stored settings and the live client state. The
                            // two flags are always set together.
                            if ( permissions[i].toString().equals( Manifest.permission.ACCESS_COARSE_LOCATION ) || permissions[i].toString().equals( Manifest.permission.ACCESS_FINE_LOCATION ) ) {
                                settings.setSendLocation( true );
                                deviceState.setUseLocation( true );
                            }
                        }
                    }

                    // If everything was granted there is nothing to explain, so the method returns
                    // before any dialog code runs.
                    if(grantResults.length == perCount) {
                        return;
                    }

                    for ( int i = 0; i < grantResults.length; i++ ) {
                        // A false result here, after a denial, means the system will no longer
                        // show its own prompt. The app then offers the settings screen instead.
                        // The break after the first such permission keeps more than one dialog
                        // from opening.
                        permGranted = PermissionRequester.shouldShowRationale( this, permissions[i] );

                        if ( !permGranted) {
                            String message = this.getString(R.string.NeedPermission);
                            String ok = getString(R.string.OK);
                            String cancel = getString(R.string.Cancel);
                            // setup dialog

                            View.OnClickListener ok_click_listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent();
                                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);

                                    if(alertDialog != null) {

                                        // The dialog is dismissed and the field cleared after the
                                        // settings screen is launched, so a later
                                        // showOkCancelDialog starts from a null alertDialog.
                                        alertDialog.dismiss();
                                        alertDialog = null;

                                    }

                                }
                            };
                            showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                            break;

                        }
                    }
                }

                break; // REQUEST_PERMISSION

            case 5001: // Call Mic/Camera Permission

                // This reads indexes 0 and 1 without checking the length, so this code expects
                // exactly the microphone and camera pair to be requested together.
                if((grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) { // 허용됨
                    // The action runs on the tracked current activity, not on this one, because
                    // the request may have been made on behalf of the main screen.
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();

                    if(activity instanceof MainActivity) {

                        activity = ActivityTracker.getInstance().getCurrentActivity();
                        ((MainActivity) activity).toggleVoxMode();

                    }


                } else {

                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {
                        String message = getString(R.string.NeedPermission) + "(Mic/" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }



                break;


            case 5002:
            case 5003:

                // Codes 5002 and 5003 share this branch. Only the first result decides the
                // outcome.
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        ((MainActivity) activity).toggleVoxMode();

                    }



                } else { // 거부됨

                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {

                        String message = this.getString(R.string.NeedPermission) + "(Mic/" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 5004: // Location

                // Accepts one, two or three location results, and only if every one of them was
                // granted. For example, three results of granted, granted, denied goes to the else
                // branch.
                if( (grantResults.length == 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && grantResults[2] == PackageManager.PERMISSION_GRANTED
                        || (grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                        || (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );
                } else {
                    // A denial is remembered so that later code can tell the user has already
                    // turned location off once.
                    settings.setSendLocationOffExperience( true );
                    return;
                }



                break;

            case 5005: // Camera

                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨
                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        // The same camera grant starts a video share from the main screen but
                        // opens quality settings from the video share settings screen. Any other
                        // screen ignores it.
                        startVideoShare();

                    } else if(activity instanceof VideoShareSettingActivity) {

                        openVideoQualitySettings();
                    }
                } else {
                    // 거부됨
                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission) + "(" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;


                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 5006: // Save Video

                // After this code, control falls through into 5008. When the first result was
                // granted, the Bluetooth chat check below also runs for a save-video grant.
                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨


                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MainActivity) {
                        ((MainActivity) activity).saveRecordedVideo();

                    }
                } else {
                    // 거부됨
                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission);
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                    }
                }

                // falls through to the Bluetooth check below

            case 5008:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Chat state is started only for Bluetooth button type 4 and on Lollipop or
                    // later. The null check covers the case where the repository has not created
                    // it yet.
                    if(deviceState.getBluetoothButtonType() == 4) {

                        if(appManager.getChatState() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                            appManager.getChatState().start();
                        }

                    }


                }
                break;

            case 5009:
                break;

            case 6001: // VIDEO/Camera

                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof MyProfileActivity) {
                        ((MyProfileActivity) activity).openCamera();

                    } else if(activity instanceof ChatActivity) {
                        ((ChatActivity) activity).refreshChat();

                    }
                } else {
                    // 거부됨
                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission) + "(" + getString(R.string.Camera) + ")";
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 6006: // VideoShare

                if ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();;
                    if(activity instanceof VideoShareActivity) {

                        ((VideoShareActivity) activity).saveRecordedVideo();

                    }

                } else {
                    // 거부됨
                    if ( !PermissionRequester.shouldShowRationale( this, permissions[0] ) ) {


                        String message = this.getString(R.string.NeedPermission);
                        String ok = getString(R.string.OK);
                        String cancel = getString(R.string.Cancel);
                        // setup dialog

                        View.OnClickListener ok_click_listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);

                                if(alertDialog != null) {

                                    alertDialog.dismiss();
                                    alertDialog = null;

                                }

                            }
                        };
                        showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);
                        break;
                    }
                }

                break;

            case 7001: // LOCATION PERMISSION

                // The three branches differ only in how many results must all be granted. Each one
                // refreshes the location screen if it is in front and then turns on location
                // sending.
                if ( (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) { // 허용됨

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );


                } else if( (grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) ) {

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );

                } else if( (grantResults.length == 3) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED) && grantResults[2] == PackageManager.PERMISSION_GRANTED ) {

                    Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                    if(activity instanceof LocationSettingActivity) {

                        ((LocationSettingActivity) activity).refreshLocation();

                    }

                    settings.setSendLocation( true );
                    deviceState.setUseLocation( true );

                } else {

                    // Unlike code 5004, a denial here also shows the settings dialog, with
                    // store-specific wording when the store version flag is set.
                    settings.setSendLocationOffExperience( true );

                    String message = this.getString(R.string.BackgroundLocationMessage);
                    if(appManager.isStoreVersionSet()) {
                        message = this.getString(R.string.BackgroundLocationMessageForStore);
                    }
                    String ok = getString(R.string.OK);
                    String cancel = getString(R.string.Cancel);
                    // setup dialog

                    View.OnClickListener ok_click_listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);

                            if(alertDialog != null) {

                                alertDialog.dismiss();
                                alertDialog = null;

                            }

                        }
                    };
                    showOkCancelDialog(message, "", ok, cancel, ok_click_listener, null);

                    return;
                }


                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Records that the activity was rebuilt from saved state. The superclass call comes after
        // the flag is set.
        restored = true;
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResult(int requestCode, int resultCode, String result) {
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {

            // Applies the rotation setting to every tracked activity, not only this one. It is
            // skipped in the package-named build and while video sharing is in front, so the video
            // screen keeps its own orientation.
            Activity currentActivity = ActivityTracker.getInstance().getForegroundActivity();
            if(getPackageName().equals("com.lorletra.proptt") && !(currentActivity instanceof VideoShareActivity)) {
                ArrayList<Activity> activityArrayList = ActivityTracker.getInstance().getActivityList();

                for(Activity activity : activityArrayList) {
                    // Orientation is set only when it differs, which avoids needless
                    // reconfiguration. Only values 4 and 1 are handled; any other setting leaves
                    // the orientations as they are.
                    if(settings.getAndroidRotationType() == 4 && activity.getRequestedOrientation() != 4) {
                        activity.setRequestedOrientation(4);
                    } else if(settings.getAndroidRotationType() == 1 && activity.getRequestedOrientation() != 1) {
                        activity.setRequestedOrientation(1);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }




        // The map screen skips this hook, the same way it skips current-activity tracking in
        // onStart.
        if(!(this instanceof MapActivity))
            onResumeHook2();

        try {

            // Keep the screen on only while the device is unlocked and the setting is enabled
            boolean isLocked = false;
            // From API 22 the device-lock state is checked as well as the keyguard, so a locked
            // device without a showing keyguard still counts as locked.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ) {
                isLocked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
            } else {
                isLocked = keyguardManager.isKeyguardLocked();
            }

            // The screen is kept on only when the setting is enabled and the device is unlocked.
            // Otherwise the flag is cleared, so a locked state never leaves it set from an earlier
            // resume.
            if ( settings.isScreenLockWhenPushToTalk() && !isLocked ) {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            } else {
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        appManager.setForeground( true );
        // Registered on every resume. It must be balanced by an unregister elsewhere, or the same
        // receiver would be registered again on the next resume.
        registerReceiver(localeReceiver, new IntentFilter("APP_LOCALE_CHANGED"));

        flagActive = true;

        try {
            if (settings.isFloatingPtt()) {
                Message msg = Message.obtain();
                // Message 1 is posted on both start and resume while floating PTT is enabled, so
                // the handler must tolerate getting it twice in a row.
                msg.what = 1;

                uiHandler.sendMessage( msg );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // NFC foreground dispatch is enabled only in the package-named build and only when an
            // NFC feature that uses it is turned on.
            if ( nfcAdapter != null && getPackageName().equals("com.lorletra.proptt")) {
                if ( settings.isLocationNfc() || settings.isEmergencyDetectionNfc()) {
                    enableNfcForeground( this, nfcAdapter );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onSetup() {

    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // onLogin runs before this screen becomes the tracked current activity. Inside this
            // try, any exception skips everything that follows it.
            onLogin();
            if(!(this instanceof MapActivity)){
                ActivityTracker.getInstance().setCurrentActivity(this);
                appManager.setActivity(this);
            }


            // The media browser connects only when the earphone-while-screen-off option is on and
            // an earphone or Bluetooth device is connected. It is created once and reused across
            // starts.
            if( settings.isUseEarphoneWhenScreenOff() && ( appManager.isEarphoneConnected() || appManager.isBluetoothConnected())) {
                if (mBrowser == null) {
                    mBrowser = new MediaBrowserCompat(this,
                            new ComponentName(this, MusicService.class), mConnectionCallbacks, null);
                }
                if(!mBrowser.isConnected()) {

                    try {

                        mBrowser.connect();

                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }


            if ( settings.isFloatingPtt() ) {
                Message msg = Message.obtain();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    protected void onStop() {

        super.onStop();
        try{
            // Disconnecting in onStop pairs with the connect in onStart, so the connection only
            // lives while the screen is visible.
            if(mBrowser != null && mBrowser.isConnected()) {
                mBrowser.disconnect();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }
}
