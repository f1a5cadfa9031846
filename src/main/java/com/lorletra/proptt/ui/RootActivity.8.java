package com.lorletra.proptt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.lorletra.proptt.R;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.propttsdk.utils.DLog;

import app.adapter.BuddyAdapter;
import app.adapter.ExtMenuAdapter;
import callback.ActivityCallback;
import app.data.ChatDatabase2;
import app.data.PttDatabase;
import app.model.FileLogger;
import app.model.FileTransfer;
import app.model.OneToOneChat;
import app.model.PlayMode;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.ProvisionClient;
import app.model.VideoChannelController;
import app.model2.AppSettings;
import app.model2.DateFormats;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import app.util2.ActivityTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Base activity for the app's screens. It implements the channel, activity and TTS callbacks with
 * empty bodies, so subclasses override only the events they handle. The static fields are shared
 * by every subclass instance.
 */
public abstract class RootActivity extends AppCompatActivity implements ActivityCallback, ProPttChannel.ChannelListener, ProPttChannel.ChannelStateListener, TextToSpeech.OnInitListener
{
    public static String authKey = "YOUR_AUTH_KEY";
    protected static PTTRepository2 prefs;
    public static AppSettings appSettings;
    protected static ProPttClient networkManager;
    protected static ProvisionClient provisionClient;
    protected static PttPreferences pttPreferences;
    protected static FileLogger fileLogger;
    protected static AudioManager audioManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    protected String currentLocation;
    private FloatWindow.WindowHolder floatWindow2;
    public AlertDialog alertDialog;
    protected AlertDialog.Builder dialogBuilder;
    public Dialog dialog;
    protected String currentUser;
    public SeekBar volumeSeekBar;
    protected String currentMediaPath;
    protected String selectedDate;
    public View popupView;
    protected String recordDirectory;
    private int maxVolume;
    protected String currentChannelName;
    protected String currentAccount;
    private int currentVolume;
    protected String moveToLast11ChannelBroadcast;
    protected String lastSavedDate;
    protected String currentSessionKey;
    protected String lastMessage;
    private ProPttChannel currentChannel2;
    protected String currentChannel;
    protected String pendingNumber;
    protected PopupWindow popupWindow;
    protected String buttonLabel;
    public TextView volumeText;
    protected String currentRecord;
    protected String onLatency;
    protected BuddyAdapter buddyAdapter;
    protected ExtMenuAdapter extMenuAdapter;
    protected int ringerMode;
    private final String appTag;
    public final String logTag;
    public PTTRepository2.Theme theme;
    public PTTRepository2.ChannelColor channelColor;
    private boolean flagActive;
    private Handler handler2;
    private String channelName2;
    private int popupYOffset;
    protected FloatWindow floatWindow;
    private boolean isBound;
    protected String currentStatus;
    protected ChatDatabase2 dbHelper;
    protected PttDatabase channelController;
    private ArrayList deniedPermissions;
    protected Handler volumeHandler;
    private Runnable hideVolumeRunnable;
    private Runnable disconnectRunnable;
    private Runnable hideNoticeRunnable;
    private ServiceConnection serviceConnection;
    protected ArrayList<String> mediaPathList;

    @Override
    public void onChannelData(ProPttChannel channel, String signature, String digest, byte[] data, int dataLen)
    {

    }

    @Override
    public void onChannelLeft(ProPttChannel channel, int duration, String userInfo)
    {

    }

    protected void sendRestartRecordRequest()
    {
        Intent intent = new Intent("android.intent.action.proptt2.restart.record.request");
        sendBroadcast(intent);
    }

    public void saveVolumeLevel(int level)
    {
        Context mContext = getApplicationContext();
        SharedPreferences prefs = mContext.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int volumeLevel = level;
        editor.putInt("y", volumeLevel);
        editor.commit();
    }

    @Override
    public void onVideoChannelStarted(VideoChannelController channelCtrl)
    {

    }

    /**
     * Shows the volume popup and binds the seek bar to an audio stream. maxVolume sets the bar
     * range. volumeLevel is applied as the starting progress, so it should lie between 0 and
     * maxVolume. channelAmp, playAmp, name and b are not read here.
     */
    public void showVolumeDialog(final int maxVolume, int volumeLevel, int channelAmp, final int playAmp, String name, boolean b)
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (popupWindow == null)
            setupVolumePopup();

        // bluetooth status 20 / 29: the audio is routed to a bluetooth device
        if (networkManager.getBluetoothStatus() == 20 || networkManager.getBluetoothStatus() == 29)
        {
            volumeSeekBar.setMax(maxVolume);
            volumeText.setText(getString(R.string.BluetoothVolume));
        }
        else
        {
            volumeSeekBar.setMax(maxVolume);
            volumeText.setText(getString(R.string.Volume));
        }

        // Calls made while the popup is already visible only refresh the bar's range, label,
        // progress and listener.
        if (!popupWindow.isShowing())
        {
            // In VideoShareActivity the popup is anchored to a view inflated from the tracked
            // current activity. It is shown after a 0.5 second delay, and only if that activity is
            // not finishing by then. If there is no current activity, nothing is shown.
            if (this instanceof VideoShareActivity)
            {
                final Activity current = ActivityTracker.getInstance().getCurrentActivity();
                if (current != null)
                {
                    popupView = current.getLayoutInflater().inflate(R.layout.custom_seekbar, null);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (current.isFinishing())
                                return;
                            popupWindow.showAtLocation(popupView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
                        }
                    }, 500); // 500ms = 0.5초

                }
            }
            else
            {
                showVolumeSeekBar();
            }
        }

        volumeSeekBar.setProgress(volumeLevel);

        // A new listener replaces the previous one on every call, so only the latest call's
        // captured state is used.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The stream choice follows the same rule as restoreVolume and muteVolume. Status
                // 20 or 29 selects the Bluetooth SCO stream. Speaker mode with the speakerphone on
                // selects the music stream. Everything else uses the voice call stream. If this
                // rule changes, those two methods must change with it.
                if (networkManager.getBluetoothStatus() == 20 || networkManager.getBluetoothStatus() == 29)
                {
                    audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, progress, 0);
                }
                else
                {
                    if (networkManager.getPlayMode() == PlayMode.SPEAKER && networkManager.isSpeakerPhoneEnabled())
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }
                    else
                    {
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                    }
                }

                // Every change restarts the 4 second timer for message 0 on volumeHandler. The
                // popup therefore stays up while the user keeps dragging.
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                // No timer runs while the finger is down, so the popup cannot be hidden in the
                // middle of a drag.
                volumeHandler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                volumeHandler.removeMessages(0);
                volumeHandler.sendEmptyMessageDelayed(0, 4000);

                // Releasing the bar at 0 turns on vibrate through muteVolume, but only from normal
                // ringer mode. Releasing it above 0 switches back to normal ringer mode only when
                // the mode is not already normal. This keeps the toast from repeating.
                if (seekBar.getProgress() == 0)
                {
                    if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
                        return;
                    muteVolume();
                }
                else
                {
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                        return;

                    // 사운드 모드(소리모드)로 변경
                    try
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
                    }
                    catch (SecurityException se)
                    {
                        // setRingerMode can throw SecurityException, for example when
                        // do-not-disturb access is not granted. In that case the ringer mode stays
                        // as it was and the failure is ignored.
                        se.getStackTrace();
                    }
                }

                // Records the ringer mode actually in effect, which may be unchanged if the switch
                // above was refused.
                ringerMode = audioManager.getRingerMode();
            }
        });
        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);
    }

    @Override
    public void onRecordProgress(VideoChannelController channelCtrl, int sizeKB, int totalSizeKB, String pathName)
    {

    }

    @Override
    public void onContactUpdate(ProPttChannel channel, String sessionKey, String userInfo, String time)
    {

    }

    /**
     * Leaves vibrate mode. The saved volume for the active output is reapplied to its stream, and
     * the popup is shown with that level.
     */
    public void restoreVolume()
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (networkManager.getPlayMode() == PlayMode.SPEAKER && networkManager.isSpeakerPhoneEnabled())
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = pttPreferences.getMediaVolume();
        }
        else
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = pttPreferences.getVoipVolume();
        }

        // A saved volume of 0 is raised to 1. Otherwise restoring would leave the stream silent,
        // and the release-at-0 logic would read that as a mute.
        if (currentVolume == 0)
            currentVolume = 1;

        // This uses its own AudioManager lookup instead of the shared static one. Both point at
        // the same system service.
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        try
        {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            Toast.makeText(getApplicationContext(), R.string.VibrateOff, Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException se)
        {
            se.getStackTrace();
        }

        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);

        // With no foreground channel, an empty name and channel id 0 are used for the amp lookup.
        channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
        int channelId = currentChannel2 == null ? 0 : currentChannel2.getChannelId();

        // The popup is shown before the stream volume is set, so the bar shows the restored level
        // even if setting the stream fails.
        showVolumeDialog(maxVolume, currentVolume, pttPreferences.getChannelAmp(channelId), pttPreferences.getPlayAmp(), channelName2, false);

        if (networkManager.getPlayMode() == PlayMode.SPEAKER && networkManager.isSpeakerPhoneEnabled())
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        else
        {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
        }
    }

    @Override
    public void onLockUpdate(ProPttChannel channel, int duration, String userInfo)
    {
        if (floatWindow != null)
            floatWindow.updateTopLocker(this, channel, duration, userInfo);
    }

    @Override
    public void onBuddyResult(int groupID, int uniqueSequence, int result, String resultMessage)
    {
        DLog.log(logTag, "onBuddyResult groupID : " + groupID + " seq : " + uniqueSequence + " result : " + result + " resultMessage : " + resultMessage);

        /*
        현재 액티비티와 onBuddyResult 가 호출된 액티비티가 다를 때 작업을 취할 필요는 없으므로 return 처리함
         */

        if (!ActivityTracker.getInstance().getCurrentActivity().getClass().getSimpleName().equals(this.getClass().getSimpleName()))
            return;

        Map<String, Object> requestItem;
        if ((requestItem = (Map<String, Object>) networkManager.getGroup().getPendingRequests().get(uniqueSequence)) != null)       // validation for any pending requests
        {
            final String command;
            if ((command = (String) requestItem.get("commandString")) != null)
            {
                if (command.equals("AddBuddy"))
                {
                    this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(), getString(R.string.BuddyAddedMessage), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes chat records dated more than the given number of days ago. Zero or negative days do
     * nothing. If any row was deleted, all cached unread counts are set to -1.
     */
    protected void deleteRecordsBefore(int days)
    {
        // The days != 0 test is redundant with days > 0. Both reject non-positive values.
        if (days != 0 && days > 0)
        {
            try
            {
                Date now = dateBefore(days);
                SimpleDateFormat dateFormat = DateFormats.getUtcFullFormat();
                String utcDate = dateFormat.format(now);

                // The cutoff is compared as a string, so DateFormats.getUtcFullFormat must sort in
                // the same order as time for the less-than comparison to hold.
                String rangeSelector = "KEY_DATE<" + "'" + utcDate + "'"; // SQL 쿼리로 전달
                if (dbHelper.deleteWhere(rangeSelector, true) > 0)
                {
                    // -1 marks each count as unknown, so the channel badges and the one-to-one
                    // chats pick up the deleted rows.
                    dbHelper.unreadCount = -1;
                    SparseArray<ProPttChannel> sparseArray = prefs.getChannels();
                    for (int i = 0; i < sparseArray.size(); ++i)
                    {
                        sparseArray.valueAt(i).setPttBadgeCount(-1);
                    }
                    Collection<OneToOneChat> values = prefs.getOneToOneChats().values();
                    for (OneToOneChat chat : values)
                    {
                        chat.setUnreadCount(-1);
                    }
                }
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    /**
     * Saves the current level of the active stream so restoreVolume can bring it back. It then
     * switches to vibrate, shows the popup at 0 and sets the stream to 0.
     */
    public void muteVolume()
    {
        currentChannel2 = prefs.getForegroundChannel();

        if (networkManager.getPlayMode() == PlayMode.SPEAKER && networkManager.isSpeakerPhoneEnabled())
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The music stream level is saved with setMp3Volume, but restoreVolume reads the music
            // level back through getMediaVolume.
            pttPreferences.setMp3Volume(currentVolume);
        }
        else
        {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            pttPreferences.setVoipVolume(currentVolume);
        }

        // Zeroed only after the real level has been saved above. Zeroing first would save 0, and
        // restoreVolume would then bring the volume back as 1.
        currentVolume = 0;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        try
        {
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            Toast.makeText(getApplicationContext(), R.string.VibrateOn, Toast.LENGTH_SHORT).show();
        }
        catch (SecurityException se)
        {
            se.getStackTrace();
        }

        volumeHandler.removeMessages(0);
        volumeHandler.sendEmptyMessageDelayed(0, 4000);

        channelName2 = currentChannel2 == null ? "" : currentChannel2.getDisplayName();
        int channelId = currentChannel2 == null ? 0 : currentChannel2.getChannelId();

        showVolumeDialog(maxVolume, currentVolume, pttPreferences.getChannelAmp(channelId), pttPreferences.getPlayAmp(), channelName2, false);

        if (networkManager.getPlayMode() == PlayMode.SPEAKER && networkManager.isSpeakerPhoneEnabled())
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        else
        {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
        }
    }

    @Override
    public void onFileProgress(FileTransfer transfer, int progress, String message)
    {

    }

    @Override
    public void onChannelInfo(ProPttChannel channel, String time, String token)
    {

    }

    /**
     * Runs on a new background thread. It first masks the listed columns in records older than the
     * given number of days for the current server and account. It then deletes those records and
     * their media. Non-positive days do nothing.
     */
    protected void exportRecordsBefore(final int days)
    {
        try
        {
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (days != 0 && days > 0)
                    {
                        SimpleDateFormat sdf = DateFormats.getUtcFullFormat();

                        // Date 객체를 원하는 형식의 문자열로 변환
                        String newFormatDate = sdf.format(dateBefore(days));
                        String server = prefs.getServerUrl();
                        String account = prefs.getSessionRepository().getAccount();

                        // Media paths are gathered before masking, because KEY_MEDIA_PATH is among
                        // the columns masked next.
                        queryMediaPaths(server, account, newFormatDate);

                        channelController.maskColumnValues("KEY_USERID", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_USERNAME", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_LOCATION", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_MEDIA_PATH", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_CHANNEL_NAME", server, account, prefs, newFormatDate);
                        channelController.maskColumnValues("KEY_CHANNEL_ID_11", server, account, prefs, newFormatDate);

                        String[] args = new String[]{prefs.getServerUrl(), prefs.getSessionRepository().getAccount(), newFormatDate};
                        // The server and account are read again here. If the session changes while
                        // the thread is running, the delete could target a different account than
                        // the masking did.
                        channelController.deleteRecordsAndMedia(deniedPermissions, "KEY_SERVER_ADDRESS=? AND KEY_ACCOUNT=? AND KEY_DATE<?", args, prefs.getServerUrl(), prefs.getSessionRepository().getAccount(), newFormatDate);
                    }
                }
            });
            thread.start();
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Sends NDEF tags of any MIME type to MainActivity while this activity is in the foreground.
     * The filter array built here is not passed on, since both the filters and tech lists are
     * null. Any failure is ignored.
     */
    public void enableNfcForeground(Activity activity, NfcAdapter adapter)
    {
        try
        {
            Intent intent = new Intent(this, MainActivity.class);
            // SINGLE_TOP lets a running MainActivity receive the tag through onNewIntent rather
            // than a new instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            IntentFilter[] intentFilters = new IntentFilter[]{new IntentFilter()};
            intentFilters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intentFilters[0].addCategory(Intent.CATEGORY_DEFAULT);

            try
            {
                intentFilters[0].addDataType("*/*");
            }
            catch (IntentFilter.MalformedMimeTypeException e)
            {
                throw new RuntimeException("Check your mime type.");
            }
            adapter.enableForegroundDispatch(this, pendingIntent, null, null);

        }
        catch (Exception e)
        {
            e.getStackTrace();
        }

    }

    @Override
    public void onFileCompleted(FileTransfer fileTransfer)
    {

    }

    @Override
    public void onRecordFinished(VideoChannelController channelCtrl)
    {

    }

    /**
     * Dismisses and clears the single shared alertDialog. Every dialog helper calls this first, so
     * only one dialog is open at a time.
     */
    public void dismissAlertDialog()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    /**
     * Shows a one-button dialog. The back key and outside touches cannot close it. With no
     * listener given, the button just dismisses the dialog.
     */
    public void showOkDialog(String strMessage, String strOK, View.OnClickListener ll)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_dialog2, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView tv_button = contentsLayout.findViewById(R.id.txt_ok);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                // The back key is consumed, so the dialog closes only through its button.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (ll != null)
        {
            tv_button.setOnClickListener(ll);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        builder.i(contentsLayout);

        // Builds the dialog in a task posted to the main looper. Because dismissAlertDialog runs
        // again there, another dialog shown in the meantime is replaced instead of being left on
        // screen.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                dismissAlertDialog();
                alertDialog = builder.j();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        }, 0);
    }

    @Override
    public void onVolumeLevel(int level)
    {

    }

    /**
     * Along with the dialog, cancels the pending hide and disconnect tasks. Those tasks cannot
     * then act on a dialog that is already gone.
     */
    public void dismissProgressDialog()
    {
        try
        {
            if (dialog != null)
            {
                handler2.removeCallbacks(hideVolumeRunnable);
                handler2.removeCallbacks(disconnectRunnable);
                handler2.removeCallbacks(hideNoticeRunnable);
                dialog.dismiss();
                dialog = null;
            }
        }
        catch (Exception e)
        {
            e.getStackTrace();
        }
    }

    /**
     * Same as showOkDialog, but with a second text line. The third line is always cleared.
     */
    public void showOkDialogWithContent(String strMessage, String s, String strOK, View.OnClickListener ll)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_dialog, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView strContentsView2 = contentsLayout.findViewById(R.id.fail_to_check_id);
        strContentsView2.setText(s);

        TextView strContentsView3 = contentsLayout.findViewById(R.id.fail_to_check_id2);
        strContentsView3.setText("");

        TextView tv_button = contentsLayout.findViewById(R.id.txt_ok);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (ll != null)
        {
            tv_button.setOnClickListener(ll);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        builder.i(contentsLayout);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                dismissAlertDialog();
                alertDialog = builder.j();
                alertDialog.setCanceledOnTouchOutside(false);
            }
        }, 0);
    }

    @Override
    public void onAudioData(ProPttChannel channel, int type, byte[] array, int length, long timestamp)
    {

    }

    @Override
    public void onStatusMessage(int status, String txt)
    {

    }

    /**
     * Binds the float window service at most once, and only when it is enabled in prefs. isBound
     * stops a second binding with the same connection.
     */
    protected void bindFloatService()
    {

        try
        {
            if (!isBound && !prefs.isFloatWindowDisabled())
            {
                Intent intent = new Intent(this, FloatWindow.class);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                isBound = true;
            }
        }
        catch (Exception se)
        {
            se.getStackTrace();
        }
    }

    /**
     * Shows a two-button dialog. It cannot be closed by the back key or by outside touches. Any
     * null listener falls back to plain dismissal. Unlike the OK dialogs, it is built right away
     * instead of being posted.
     */
    public void showOkCancelDialog(String strMessage, String strContent, String strOK, String strCancel, View.OnClickListener listener, View.OnClickListener listener2)
    {
        dismissAlertDialog();
        setDefaultLocale();
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentsLayout = inflater.inflate(R.layout.custom_ok_cancel_dialog, null, false);

        TextView strContentsView = contentsLayout.findViewById(R.id.dialog_title);
        strContentsView.setText(strMessage);

        TextView strContentsView2 = contentsLayout.findViewById(R.id.dialog_content);
        strContentsView2.setText(strContent);

        TextView tv_button = contentsLayout.findViewById(R.id.txt_delete_button);
        TextView tvCancel = contentsLayout.findViewById(R.id.txt_cancel_button);
        tv_button.setText(strOK);

        builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });

        if (listener != null)
        {
            tv_button.setOnClickListener(listener);
        }
        else
        {
            tv_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        if (listener2 != null)
        {
            tvCancel.setOnClickListener(listener2);
        }
        else
        {
            tvCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (alertDialog != null)
                    {
                        alertDialog.dismiss();
                        alertDialog = null;
                    }
                }
            });
        }

        tvCancel.setText(strCancel);
        builder.i(contentsLayout);
        alertDialog = builder.j();
        alertDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onChannelInfoUpdate(ProPttChannel channel, String time, String code, String userName, String bidPrice)
    {

    }
}
