package com.lorletra.proptt.ui;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaBrowserCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;
import com.lorletra.propttsdk.utils.URLDecoder;
import app.model.FileTransfer;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.ProvisionClient;
import app.model.VideoChannelController;
import app.model.WearableSender;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.adapter.ExtMenuAdapter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import callback.ActivityCallback;

import net.sqlcipher.database.SQLiteDatabase;
import org.json.JSONObject;

import app.util2.ActivityTracker;
import app.util2.FlowManager;
import app.util2.LocationCallback;

public abstract class RootActivity extends AppCompatActivity implements ActivityCallback,
        ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener {

    protected static ProPttClient networkManager;
    protected static ProvisionClient provisionClient;
    protected static PTTRepository2 prefs;
    protected static PttPreferences userInfo;
    protected ChatDatabase2 dbHelper;

    protected PttDatabase channelController;
    protected PopupWindow popupWindow;
    public final String logTag;
    private final String appTag;
    private final int instanceId;
    protected WearableSender connectionHelper;
    private String mapUserId;
    private String mapLocation;
    private String mapChannelName;
    private String mapUpdateTime;
    protected Timer reconnectTimer;
    public Dialog dialog;
    protected ExtMenuAdapter connectionInfo;
    public SeekBar volumeSeekBar;
    public boolean connected;
    protected TextView sosCountdownText;
    public String[] permissionsApi23;
    public String[] permissionsApi30;
    public String[] permissionsApi31;
    public String[] permissionsApi33;
    public Dialog dialog2;
    private FloatWindow.WindowHolder floatWindow2;
    protected FloatWindow floatWindow;
    private boolean flagActive;
    protected String buttonLabel;
    public AlertDialog alertDialog;
    protected AlertDialog.Builder dialogBuilder;
    private Runnable loadingTimeoutRunnable;
    private Runnable progressTimeoutRunnable;
    private Handler handler2;
    protected String currentRecord;
    public static String authKey = "CHANGE_ME";
    protected String modeSetting;
    private MediaBrowserCompat mediaBrowser;
    protected int pttState;
    protected Handler mainHandler;
    protected int pendingMode;
    protected TimerTask sosTimerTask;
    protected String loginInfo;
    protected String logoutInfo;
    protected int secondaryState;
    private boolean restored;
    protected String serverAddress;
    private ConnectivityManager.NetworkCallback cellularNetworkCallback;
    private ConnectivityManager connectivityManager;

    public String getServerAddress() {
        return this.serverAddress;
    }

    /**
     * Defaults lazily to "auto" so callers never see null.
     */
    public String getModeSetting() {
        if (this.modeSetting == null) {
            this.modeSetting = "auto";
        }
        return this.modeSetting;
    }

    /**
     * The logout dialog is stored in dialog2, the same field used by the overlay and SOS dialogs,
     * so opening one closes whichever of them is showing.
     */
    protected void showLogoutDialog() {
        setDefaultLocale();
        this.dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_ok_cancel_dialog, null, false);
        ((TextView) dialogLayout.findViewById(R.id.dialog_title)).setText(this.getString(R.string.LogoutMessage));
        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.Logout));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Auto-login and the provisioning URI are cleared before disconnecting, so the
                // next start goes through the login screen instead of reconnecting.
                RootActivity.userInfo.setAutoLogin(false);
                RootActivity.userInfo.setProvisionServerUri("");
                networkManager.disconnect(true);
                networkManager.setMuted(false);
                // All tracked activities are finished before the stored session is cleared;
                // LoginActivity is started last, so it is the only screen left.
                ActivityTracker.getInstance().finishAll();
                prefs.getSessionRepository().setUserId("");
                prefs.getSessionRepository().setUserPassword("");
                prefs.getSessionRepository().setLoggedIn(Boolean.FALSE);
                prefs.putStringPref("KEY_USER_PASSWORD", "");
                prefs.putStringPref("KEY_USER_PLAIN_PASSWORD", "");
                // The individual keys are reset before clearAll, so the session repository values
                // are cleared even where clearAll does not reach them.
                prefs.clearAll();

                Intent serviceIntent = new Intent(RootActivity.this.getApplicationContext(), PTTService.class);
                // The service is sent a stop action through startService, not stopService, so it
                // can handle its own shutdown.
                serviceIntent.setAction("action.stop.service");
                RootActivity.this.startService(serviceIntent);
                RootActivity.this.startActivity(new Intent(RootActivity.this.getApplicationContext(), LoginActivity.class));
            }
        });
        dialogLayout.findViewById(R.id.txt_cancel_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(dialog2 != null)
                            dialog2.dismiss();
                    }
                });
        this.dialogBuilder.i(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = this.dialogBuilder.j();
    }


    protected View inflateExtMenuView() {
        return getLayoutInflater().inflate(R.layout.dialog_ext_menu, null, false);
    }

    /**
     * Each call replaces the menu adapter and dismisses any dialog in the field dialog, including
     * a progress dialog, before showing the new menu.
     */
    protected void showExtMenuPopup(final ArrayList list) {
        this.setDefaultLocale();
        DLog.log(this.logTag, "showExtMenuPopup Locale.getDefault().getLanguage()=" + Locale.getDefault().getLanguage());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View inflate = this.inflateExtMenuView();

        // Notifies the previous adapter before it is replaced; the new adapter is built from the
        // list passed in.
        if(connectionInfo != null) connectionInfo.notifyDataSetChanged();
        this.connectionInfo = new ExtMenuAdapter(this, list);

        final ListView listView = (ListView) inflate.findViewById(R.id.list_select_video);
        final ImageView arrowView = (ImageView) inflate.findViewById(R.id.img_arrow);
        listView.setAdapter(this.connectionInfo);

        inflate.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // canScrollVertically(1) is false once the bottom is reached, so the arrow hints
                // at more items only while some remain below.
                if (!listView.canScrollVertically(1)) //last item
                {
                    arrowView.setVisibility(View.INVISIBLE);
                } else {
                    arrowView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                DLog.log(logTag, "onScroll firstVisibleItem : " + firstVisibleItem+" visibleItemCount : "+visibleItemCount+" totalItemCount : "+totalItemCount);

                if (!listView.canScrollVertically(1)) {
                    arrowView.setVisibility(View.INVISIBLE);
                } else {
                    // Leaves the arrow unchanged when no rows are laid out yet or all rows already
                    // fit on screen.
                    if (visibleItemCount == 0 || visibleItemCount >= totalItemCount) return;
                    arrowView.setVisibility(View.VISIBLE);
                }
            }
        });
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View itemView, int position, long id) {

                // Items are matched by their English labels "Setup" and "Logout"; any other item
                // only closes the menu.
                if(connectionInfo.getItem(position).equals("Setup")){
                    Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                    // Request code 1013 identifies the settings result in onActivityResult.
                    startActivityForResult(intent, 1013);
                }
                else if(connectionInfo.getItem(position).equals("Logout")){
                    showLogoutDialog();
                }

                // The menu is closed after any item click, including after the logout dialog was
                // opened, which lives in dialog2 and so stays open.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

            }
        });
        builder.i(inflate);
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        this.dialog = builder.j();
    }

    public Dialog getAlertDialog() {
        return this.alertDialog;
    }

    public void showProgressDialog() {
        try {
            // Only one progress-style dialog can exist at a time in the field dialog; a second
            // call while one is shown does nothing and does not restart its timeout.
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(-2, -2));
                dialog.show();
                // Any earlier pending timeout is removed first so that only one is scheduled; the
                // dialog is force-handled after 60000 ms (60 s).
                handler2.removeCallbacks(progressTimeoutRunnable);
                handler2.postDelayed(progressTimeoutRunnable, 60000L);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void showFullMap(String userId, String location, String channelName, String updateTime) {
        DLog.log(this.logTag, "location location : " + location);
        this.mapUserId = userId;
        this.mapLocation = location;
        this.mapChannelName = channelName;
        this.mapUpdateTime = updateTime;
        // The map values are kept in fields so the callback reads the latest call's values when it
        // runs, which may be later than this call.
        FlowManager.getInstance().execute(this, new LocationCallback() {
            @Override
            public void onReady() {
                Intent intent = new Intent(getApplicationContext(), FullMapActivity.class);
                intent.putExtra("userID", mapUserId);
                intent.putExtra("location", mapLocation);
                intent.putExtra("channelName", mapChannelName);
                intent.putExtra("updateTime", mapUpdateTime);
                // Set before leaving so the activity can tell the next pause was caused by opening
                // the map.
                connected = true;
                startActivity(intent);
            }
        });
    }

    public void showUpgradeDialog() {
        try {
            showTwoButtonDialog(getString(R.string.Upgrade),
                    getString(R.string.UpgradeMessage) + "\n" + getString(R.string.UpgradeMessage3),
                    getString(R.string.Upgrade), getString(R.string.Cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUpgradePage();
                        }
                    }, new View.OnClickListener() {
                        // Cancelling the upgrade turns auto-login off, stops the service and
                        // finishes every tracked activity, closing the app rather than continuing
                        // on the old version.
                        @Override
                        public void onClick(View view) {
                            RootActivity.userInfo.setAutoLogin(false);
                            Intent serviceIntent = new Intent(getApplicationContext(), PTTService.class);
                            stopService(serviceIntent);
                            ActivityTracker.getInstance().finishAll();
                        }
                    });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    // Runtime permissions required on the running API level
    public String[] getRequiredPermissions() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 33) {
            return this.permissionsApi33;
        }
        if (sdkInt >= 31) {
            return this.permissionsApi31;
        }
        if (sdkInt >= 30) {
            return this.permissionsApi30;
        }
        if (sdkInt >= 23) {
            return this.permissionsApi23;
        }
        return null;
    }


    public void showOverlayPermissionDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView title = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        title.setGravity(Gravity.CENTER);
        title.setText(getString(R.string.RemoteRequriedMessage));

        dialogLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }

        });

        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.OK));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both overlay dialogs send the user to the system screen for this package's
                // "display over other apps" permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.i(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = dialogBuilder.j();
    }

    public void showLockScreenOverlayDialog() {
        setDefaultLocale();
        dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_ok_cancel_dialog, null);

        TextView title = (TextView) dialogLayout.findViewById(R.id.dialog_title);
        title.setGravity(Gravity.CENTER);
        title.setText(getString(R.string.ScreenOnLockScreenMessage));

        dialogLayout.findViewById(R.id.txt_cancel_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }

        });

        TextView textView2 = (TextView) dialogLayout.findViewById(R.id.txt_delete_button);
        textView2.setText(this.getString(R.string.OK));
        textView2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(intent);

                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }
        });

        dialogBuilder.i(dialogLayout);
        if (this.dialog2 != null) {
            this.dialog2.dismiss();
        }

        this.dialog2 = dialogBuilder.j();
    }

    public void loadDatabaseLibs() {
        try {
            SQLiteDatabase.loadLibs(this);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    protected View inflateVideoShareView() {
        return getLayoutInflater().inflate(R.layout.dialog_video_share, null, false);
    }

    public void showShortProgressDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(-2, -2));
                dialog.show();
                // Same as showProgressDialog but with a 10000 ms (10 s) timeout, sharing
                // progressTimeoutRunnable, so a short call replaces any pending long timeout only
                // if a new dialog is created.
                handler2.removeCallbacks(progressTimeoutRunnable);
                handler2.postDelayed(progressTimeoutRunnable, 10000L);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void showLoadingDialog() {
        try {
            if (dialog == null) {
                dialog = new Dialog(this, R.style.MyDialog);
                dialog.setCancelable(false);
                dialog.addContentView(new ProgressBar(this), new LinearLayout.LayoutParams(-2, -2));
                dialog.show();
                // Uses loadingTimeoutRunnable instead of progressTimeoutRunnable, so the loading
                // and progress timeouts are cancelled independently of each other.
                handler2.removeCallbacks(loadingTimeoutRunnable);
                handler2.postDelayed(loadingTimeoutRunnable, 10000L);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onAudioReference(ProPttChannel mChannel, String mAudioRef) {

    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onVideoStreamStarted(VideoChannelController mChannel, String userID, int arrayLineIndex, int videoServerPort) {

    }

    @Override
    public void onTypeChanged(int type) {

    }

    @Override
    public void onFileTransfer(FileTransfer transfer, int typeIndex) {

    }

    @Override
    public void onChannelStatus(ProPttChannel channel, int status, String message) {

    }

    protected void updateSosCountdown() {
        try {

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clearing first and then appending keeps the view from piling up text on each
                    // tick; this runs on the main looper because sosCountdownText is a view.
                    sosCountdownText.setText("");
                    SpannableStringBuilder text = new SpannableStringBuilder();
                    text.append(Integer.toString(pendingMode));
                    // The red span covers only the first character, so a single-digit count is
                    // coloured as a whole; a count of 10 or more would colour only its first
                    // digit.
                    text.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sosCountdownText.append(text);
                    sosCountdownText.append(getString(R.string.SOSPopUp2));
                }
            };
            this.mainHandler.post(runnable);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Both branches of the "store" check only open the store page when a store version is set; the
     * download page is opened only when reading or decoding UpgradeURL throws and no store version
     * is set. With no server config nothing is opened, and the alert dialog is dismissed in every
     * case.
     */
    public void openUpgradePage() {
        JSONObject serverConfig = prefs.getServerConfigObject();
        if (serverConfig != null) {
            try {
                if (URLDecoder.decode(serverConfig.getString("UpgradeURL")).equals("store")) {
                    if (prefs.isStoreVersionSet()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                        startActivity(intent);
                    }

                } else {

                    if (prefs.isStoreVersionSet()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                        startActivity(intent);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (prefs.isStoreVersionSet()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/en/support_download.html")));

                }
            }

        }
        dismissAlertDialog();
    }

    @Override
    public void onEncryptedMessage(final ProPttChannel mChannel, final String userid, final String userName, final byte[] cryptedMessage, final int encryptionKeyIndex) {

    }

    @Override
    public void onChannelUserEvent(ProPttChannel channel, int eventType, String userId, int value) {

    }


    protected void showSosSenderDialog() {
        setDefaultLocale();
        this.dialogBuilder = new AlertDialog.Builder(this);
        View dialogLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_sos_sender_dialog, null, false);

        ((TextView) dialogLayout.findViewById(R.id.dialog_content)).setText(this.getString(R.string.SOSPopUp));
        this.sosCountdownText = (TextView) dialogLayout.findViewById(R.id.dialog_content2);
        // This button only closes the dialog and stops the countdown; unlike the close button, it
        // leaves the emergency talk running.
        dialogLayout.findViewById(R.id.txt_look_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (dialog2 != null) {
                            dialog2.dismiss();
                            dialog2 = null;
                            // sosTimerTask was created in the same call that showed this dialog,
                            // so it is set by the time either button can be pressed.
                            sosTimerTask.cancel();
                            mainHandler.removeMessages(0);
                        }
                    }
                });
        // This button closes the dialog, stops the countdown and ends the emergency talk on the
        // foreground channel, if there is one.
        dialogLayout.findViewById(R.id.txt_close_button)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        if (dialog2 != null) {
                            dialog2.dismiss();
                            dialog2 = null;
                            sosTimerTask.cancel();
                            mainHandler.removeMessages(0);

                            ProPttChannel channel = prefs.getForegroundChannel();
                            if(channel != null)
                                channel.stopEmergencyTalk();
                        }
                    }
                });

        dialogBuilder.i(dialogLayout);
        // The dialog is built and shown on the UI thread; showSosSenderDialog may be reached from
        // a non-UI callback, while the countdown timer below starts without waiting for the dialog
        // to appear.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog2 = dialogBuilder.j();
            }
        });

        // The countdown starts at 6 and the timer fires immediately, then every 1000 ms, so the
        // text shows 6, 5, 4, 3, 2, 1 while the 6000 ms auto-close below ends the dialog at about
        // the time the count reaches 0.
        this.pendingMode = 6;
        this.pttState = 0;
        sosTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.i("Test", "Timer start");
                updateSosCountdown();
                pendingMode--;
            }
        };
        // The first run happens at once on the timer thread; updateSosCountdown posts the text
        // change to mainHandler, so the view is touched only on the main thread while pendingMode
        // is decremented on the timer thread.
        new Timer().schedule(sosTimerTask, 0L, 1000L);

        // Closes the dialog after 6 seconds even if the user pressed neither button, and stops the
        // emergency talk on the foreground channel in every case, including when the dialog was
        // already dismissed by a button.
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (dialog2 != null) {
                    dialog2.dismiss();
                    dialog2 = null;
                    sosTimerTask.cancel();
                }

                ProPttChannel channel = prefs.getForegroundChannel();
                if(channel != null)
                    channel.stopEmergencyTalk();
            }

        }, 6000L);
    }

    @Override
    public void onSpeakerChanged(final ProPttChannel mChannel, final int channelSpeakerStatus, final String acceptableString, final int currentSpeakerUid, final String currentSpeakerName, final String currentSpeakerId) {

        if (floatWindow != null) {
            // The listener is registered only while a float window exists, so channel state
            // changes reach this activity only in that case.
            mChannel.setStateListener(this);
            floatWindow.messageExtSpeaker5(this, mChannel, channelSpeakerStatus, currentSpeakerName, currentSpeakerId);
        }
    }

    public void refreshView() {

    }

    @Override
    public void onVideoFrame(VideoChannelController mChannel, int quality, byte[] compressedKey, int cryptedSize, long numChannels, int sampleRateInHz) {

    }
}
