package com.lorletra.proptt.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;

import compat.PermissionRequester;
import app.model2.FileNode;
import app.device.MediaScanner;
import model.ChannelRegistry;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.util2.ActivityTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Main screen; receives channel, user, stream and recording events through RootActivity and the
 * ProPttChannel listener, and moves all view work onto the UI thread.
 */
public class MainActivity extends RootActivity
    implements ProPttChannel.UpdateListener
{

    private TextView channelCLabel;
    private ImageButton coverSpeakerButton;
    public View contentView;
    private View channelBarLayout;
    private View videoContainer;
    private ImageView idleImage;
    private Button btn_vox;
    private TextView channel_A_Textview;
    private TextView textMaxSpeaker;
    private LeftDrawerView leftDrawer;
    private RightDrawerView rightDrawer;
    private VideoView vidPlay;
    private ImageView channelWindow;
    private DrawerLayout drawerLayout;
    private PTTService pttService;
    private ImageView avatarIcon;
    private ImageView videoRecordIcon;
    private ImageView activeIndicator;
    private int activeChannelIndex;
    public AudioManager audioManager2;
    private String currentChannelId;
    private ImageView channelIcon;
    public View contentView1;
    FrameLayout loadingFrame;
    private ImageButton imgbtn_left;
    private float f;
    private FrameLayout channelLayout;
    private FrameLayout alertLayout;
    private ImageButton ctrl_lock;
    private PowerManager powerManager;
    private ImageButton ctrl_one;
    private ImageButton imgbtn_right;
    private ImageButton ctrl_vox;
    private final int requestCode;
    private boolean chatOpened;
    private boolean inviteOpened;
    private boolean locationPermissionRequested;
    private long lastLatency;
    String[] permissionsWithLocation;
    String[] requestPermissions;
    String[] audioPermissionsWithLocation;
    String[] cameraPermissionsWithLocation;
    String[] audioPermissions;
    Runnable refreshTask;
    private View.OnClickListener clickListener;
    private ServiceConnection pttServiceConnection;
    int bluetoothStatus;
    ChannelRegistry.Callback registryCallback;

    @Override
    public void onUserEvent(ProPttChannel channel, String userId, String userName, int event, String speakerName) {
        // Events that arrive while logged out are dropped, so the channel view is not refreshed
        // then.
        if( prefs.isLoggedIn() ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        updateChannelState(channel, speakerName);

                    } catch(Exception exception) {
                        exception.getStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Only runs on Android 6.0 and above, and only when the Bluetooth button type is 4 and the
     * service already has a focus holder.
     */
    public void requestBluetoothButtonPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkManager.getBluetoothButtonType() == 4) {
                PTTService service = pttService;
                if (service != null && service.getFocusHolder() != null) {
                    // 위치 권한 확인
                    if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                        // 위치 권한이 없는 경우 permissions 요청
                        PermissionRequester.request(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 5008);
                    } else {
                        // 위치 권한이 있는 경우 focus claim
                        pttService.getFocusHolder().claim();
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onStreamChanged(ProPttChannel channel, String streamId, int state) {
        // The base handler runs first, and the screen mode is then re-applied from
        // RootActivity.currentMode.
        super.onStreamChanged(channel, streamId, state);

        DLog.log(logTag, "onJoined currentSlotType : " + RootActivity.currentMode + " channel.getSlotType : " + channel.getSlotType());

        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                try {
                    switchScreenMode(RootActivity.currentMode);

                    refreshChannelInfo();
                } catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Requests audio and camera permissions, adding location permissions only when location is in
     * use and the user has not declined it.
     */
    protected void requestRecordPermissions()
    {

        try {
            // Android 12 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !RootActivity.hasPermissions(this, requestPermissions)) {
                PermissionRequester.request(this, requestPermissions, 5000);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Checks run against the activity that is current in the tracker, which may differ
                // from this one.
                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                int audio = ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
                int camera = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");

                // Three cases: both audio and camera missing, only audio missing, or only camera
                // missing. Each picks a plain set or a set that adds location.
                if (audio != 0 || camera != 0) {
                    if (audio != 0 && camera != 0) {
                        if (activity != null) {
                            // Location is not used: ask only for audio and camera
                            if (!networkManager.getLocationEnabled()
                                    && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                                PermissionRequester.request(activity, new String[]{
                                        "android.permission.RECORD_AUDIO",
                                        "android.permission.CAMERA"}, 5000);
                            } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested) {
                                if (!RootActivity.hasPermissions(this, permissionsWithLocation))
                                    PermissionRequester.request(this, permissionsWithLocation, 5000);
                            } else {
                                PermissionRequester.request(activity, new String[]{
                                        "android.permission.RECORD_AUDIO",
                                        "android.permission.CAMERA"}, 5000);
                            }
                        }
                    } else if (audio != 0) {
                        if (activity != null) {
                            if (!networkManager.getLocationEnabled()
                                    && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                                if (!RootActivity.hasPermissions(this, audioPermissions))
                                    PermissionRequester.request(this, audioPermissions, 5000);
                            } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested
                                    || userInfo.isLocationShareEnabled()) {
                                if (!RootActivity.hasPermissions(this, audioPermissionsWithLocation))
                                    PermissionRequester.request(this, audioPermissionsWithLocation, 5000);
                            } else if (!RootActivity.hasPermissions(this, audioPermissions)) {
                                PermissionRequester.request(this, audioPermissions, 5000);
                            }
                        }
                    } else if (camera != 0 && activity != null) {
                        if (!networkManager.getLocationEnabled()
                                && !userInfo.isLocationReportEnabled() && !userInfo.isLocationShareEnabled()) {
                            PermissionRequester.request(activity, new String[]{"android.permission.CAMERA"}, 5000);
                        } else if (!userInfo.isLocationRequestDeclined() && !locationPermissionRequested) {
                            if (!RootActivity.hasPermissions(this, cameraPermissionsWithLocation))
                                PermissionRequester.request(this, cameraPermissionsWithLocation, 5000);
                        } else {
                            PermissionRequester.request(activity, new String[]{"android.permission.CAMERA"}, 5000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Only channels carrying an alert message update the urgent UI. The current channel also gets
     * the SOS badge and the clickable alert text. All other cases just hide the loading frame.
     */
    public void onChannelChanged(final ProPttChannel channel, final String alertGps) {
        try {
            if(channel.getAlertMessage() != "") {
                updateSlotUrgentUi(channel);

                if (channel.equals(RootActivity.prefs.getCurrentChannel())) {
                    updateSosBadge(channel.getChannelId());

                    if (channel.getEventMessage() != "") {
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    alertLayout.setVisibility(View.GONE);
                                    channelLayout.setVisibility(View.VISIBLE);
                                } catch (Exception exception) {
                                    exception.getStackTrace();
                                }
                            }
                        });
                    }

                    this.runOnUiThread(new ClickableTextTask(this, alertGps, channel));
                    // Returns early so the loading frame stays as it is for the current channel.
                    return;

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loadingFrame != null) {
                                loadingFrame.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingFrame != null) {
                            loadingFrame.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } catch (Exception exception) {
            exception.getStackTrace();
        }
    }

    @Override
    public void onUserJoined(final ProPttChannel channel, final String requesterID, final String receiverID, final String receiverName) {
        super.onUserJoined(channel, requesterID, receiverID, receiverName);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.log(logTag, "onInviteAccepted => channel : " + String.valueOf(channel) + ", requesterID : " + requesterID + ", receiverID : " + receiverID + ", receiverName :" + receiverName);
                    String myId = prefs.getAccount().getUserId();
                    // Only the invited user (the receiver) reacts. Other members' joins leave the
                    // UI unchanged.
                    if( receiverID.equals(myId) ) {

                        // A type "1" channel that is not in the foreground gets this activity as
                        // its listener, and the one-to-one button shows the connected state.
                        if( channel.getChannelType().equals("1") && !channel.isForeground() ) {
                            channel.setUpdateListener(MainActivity.this);
                            ctrl_one.setImageResource(R.drawable.selector_ctrl_one_connect);
                        }

                        rightDrawer.refresh();
                    }
                } catch (Exception exception) {
                    exception.getStackTrace();
                }
            }
        });
    }

    public void updateSpeakerIcon() {
        try {
            // While a headset is connected the icon is left as it is. Otherwise it follows the
            // speakerphone state.
            if(!prefs.isHeadsetConnected()) {
                DLog.log(logTag, "=============mAudioManager.isSpeakerphoneOn() : " + audioManager2.isSpeakerphoneOn());
                if (audioManager2.isSpeakerphoneOn()) {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_speaker);
                } else {
                    coverSpeakerButton.setImageResource(R.drawable.selector_cover_headset);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onForcedUnsubscribe(ProPttChannel channel, String targetId, String reason) {
        super.onForcedUnsubscribe(channel, targetId, reason);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only a forced unsubscribe from the channel currently shown refreshes the
                    // screen.
                    if (targetId.equals(currentChannelId)) {
                        rightDrawer.refresh();
                        switchScreenMode(RootActivity.currentMode);

                        FileNode node = prefs.getCurrentNode();
                        if (node != null) {
                            ProPttChannel nodeMeta = node.meta;

                            // When the current node's channel has no current user, the lock
                            // control is hidden.
                            if (nodeMeta != null && nodeMeta.getCurrentUser() == null) {
                                ctrl_lock.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                catch(Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onChannelLeft(final ProPttChannel channel, final String memberId) {
        super.onChannelLeft(channel, memberId);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (channel != null) {
                    DLog.log(logTag, "onSubscribeDenied => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberID : " + memberId);
                }

                if (rightDrawer != null) {
                    rightDrawer.refresh();
                }
            }
        });
    }

    @Override
    public void onDataReceived(OneToOneChat chat, String from, String to, byte[] data, int length) {
        super.onDataReceived(chat, from, to, data, length);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    @Override
    public void onVideoReceived(VideoChannelController controller) {
        super.onVideoReceived(controller);
    }

    @Override
    protected void onPauseHook() {
        try {
            // Close both drawers
            closeLeftDrawer();
            closeRightDrawer();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    public void closeLeftDrawer() {
        try {
            drawerLayout.d(leftDrawer);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onChannelNotice(final ProPttChannel channel, final int code, final String message) {
        super.onChannelNotice(channel, code, message);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    // Handle right drawer close
    public void closeRightDrawer() {
        try {
            drawerLayout.d(rightDrawer);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Flips VOX on the current channel and then saves it. The VOX button, the text colour and the
     * network setting all follow the new value.
     */
    public void toggleVoxMode() {
        try {
            ProPttChannel currentChannel = prefs.getCurrentChannel();
            currentChannel.setUseVox(!currentChannel.isVoxEnabled());

            userInfo.saveVoxEnabled(currentChannel, currentChannel.isVoxEnabled());
            ctrl_vox.setSelected(currentChannel.isVoxEnabled());
            btn_vox.setSelected(currentChannel.isVoxEnabled());
            btn_vox.setTextColor(currentChannel.isVoxEnabled() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
            // Reads the selected state set just above, so it matches the channel's new VOX value.
            networkManager.setVoxEnabled(ctrl_vox.isSelected());

        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRecordFinished(VideoChannelController recorder) {
        super.onRecordFinished(recorder);

        try {
            // A pending record result is shown once, then cleared. The result is reset to -1 for
            // the next recording.
            if (prefs.isRecordPending()) {
                String text = "";
                String first = "";
                // A negative result means the recording could not be saved.
                if (prefs.getRecordResult() < 0) {
                    text = getString(R.string.CannotSaveRecordVideoForTime);
                    first = getString(R.string.OK);
                } else {
                    text = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
                    first = getString(R.string.OK);
                }

                showAlertDialog(text, null, first, null);
                prefs.setRecordPending(false);
                prefs.setRecordResult(-1);
            }

            // Only channel type 2 recorders for the channel on screen reset the video UI.
            if (recorder.getChannelType() == 2) {
                ProPttChannel videoChannel = recorder.getChannel();
                ProPttChannel currentChannel = prefs.getCurrentChannel();

                if (currentChannel != null && videoChannel != null && videoChannel.getChannelId() == currentChannel.getChannelId()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Both branches reset the video UI the same way.
                                if (prefs.isVideoViewing()) {
                                    // Video View UI Reset
                                    avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                                    if (vidPlay.getVisibility() != View.GONE)
                                        vidPlay.setVisibility(View.GONE);

                                    idleImage.setVisibility(View.VISIBLE);

                                    // An open chat consumes the flag, and the video container is
                                    // left as it is. Only an open invite stops playback and
                                    // restores the channel views.
                                    if(chatOpened) {
                                        chatOpened = false;
                                    } else {
                                        if(inviteOpened) {
                                            prefs.stopVideoPlayback();
                                            inviteOpened = false;
                                            videoContainer.setVisibility(View.GONE);

                                            if(vidPlay.getVisibility() != View.GONE)
                                                vidPlay.setVisibility(View.GONE);

                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();

                                    channelCLabel.setText(null);
                                    channelWindow.setVisibility(View.GONE);
                                    activeIndicator.setVisibility(View.GONE);

                                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                                    videoRecordIcon.setEnabled(false);
                                } else {
                                    // Video View UI Reset
                                    avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                                    if (vidPlay.getVisibility() != View.GONE)
                                        vidPlay.setVisibility(View.GONE);
                                    idleImage.setVisibility(View.VISIBLE);

                                    if(chatOpened) {
                                        chatOpened = false;
                                    } else {
                                        if(inviteOpened) {
                                            prefs.stopVideoPlayback();
                                            inviteOpened = false;
                                            videoContainer.setVisibility(View.GONE);

                                            if(vidPlay.getVisibility() != View.GONE)
                                                vidPlay.setVisibility(View.GONE);

                                            contentView.setVisibility(View.VISIBLE);
                                            channelBarLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    Toast.makeText(getApplicationContext(), getString(R.string.StoppedVideoPlay), Toast.LENGTH_SHORT).show();

                                    channelCLabel.setText(null);
                                    channelWindow.setVisibility(View.GONE);
                                    activeIndicator.setVisibility(View.GONE);

                                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                                    videoRecordIcon.setEnabled(false);
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Stops the running video recording of the current channel, or starts one
     */
    public void saveRecordedVideo() {
        try {
            ProPttChannel currentChannel = prefs.getCurrentChannel();
            if (currentChannel == null) {
                return;
            }

            if (RootActivity.pttManager.getServerMode() == null
                    || (RootActivity.pttManager.getServerMode() != null
                    && RootActivity.pttManager.getServerMode().equals("1"))) {
                VideoChannelController recorder = (VideoChannelController) prefs.getRecorders().get(currentChannel.getChannelId());

                // If video recording is in progress in that channel.
                if (recorder != null && recorder.isStreaming()) {
                    // closeFile ends the recording. A negative result shows the "cannot save"
                    // message, anything else shows the completion message.
                    int result = recorder.closeFile();
                    videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                    String displayString = "";
                    String buttonString = "";

                    if (result < 0) {
                        displayString = getString(R.string.CannotSaveRecordVideoForTime);
                        buttonString = getString(R.string.OK);
                    } else {
                        displayString = getString(R.string.VideoRecordingCompleted1) + "\n" + getString(R.string.VideoRecordingCompleted2);
                        buttonString = getString(R.string.OK);
                    }

                    showAlertDialog(displayString, null, buttonString, null);

                    // Copy the recorded video file to a shared folder
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, recorder.getFileName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                        // IS_PENDING set to 1 keeps the new entry hidden from other apps until it
                        // is cleared further down.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                        ContentResolver resolver = getContentResolver();
                        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                        Uri itemUri = resolver.insert(collection, values);

                        try {
                            // Opens the new MediaStore entry for writing. A null descriptor skips
                            // the copy, but the pending flag is still cleared.
                            ParcelFileDescriptor pdf = resolver.openFileDescriptor(itemUri, "w", null);
                            if (pdf != null) {
                                File inputFile = new File(recorder.getFilePath());
                                FileInputStream fis = new FileInputStream(inputFile);

                                FileOutputStream fos = new FileOutputStream(pdf.getFileDescriptor());
                                byte[] buffer = new byte[1024];
                                int bytetmp;
                                // Copies in blocks of up to 1024 bytes until read returns -1. For
                                // example, a 2500-byte file takes writes of 1024, 1024 and 452.
                                while (true) {
                                    if (!((bytetmp = fis.read(buffer, 0, buffer.length)) != -1))
                                        break;

                                    fos.write(buffer, 0, bytetmp);
                                }

                                fos.close();
                                fis.close();
                                pdf.close();

                                // Applies the same values again; IS_PENDING is still 1 at this
                                // point.
                                resolver.update(itemUri, values, null, null);

                                // Delete the original file
                                inputFile.delete();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Clear the pending flag
                        values.clear();
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                        resolver.update(itemUri, values, null, null);

                    } else {
                        File inputFile = new File(recorder.getFilePath());
                        // The scan registers the file under its existing path so gallery apps can
                        // find it.
                        MediaScanner mediaScanner = MediaScanner.create(getApplicationContext());
                        try {
                            mediaScanner.scanPath(inputFile.getPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Check if another channel is currently recording a video and ask before starting the recording
                    SparseArray streamingPool = prefs.getRecorders();
                    boolean isDataStreaming = false;
                    for (int i = 0; i < streamingPool.size(); i++) {
                        VideoChannelController recorderElement = (VideoChannelController) streamingPool.valueAt(i);
                        if (recorderElement.isStreaming()) {
                            isDataStreaming = true;
                        }
                    }

                    if (isDataStreaming) {
                        showOkCancelDialog(null, getString(R.string.AskRecordVideoWhileOtherChannelRecording1) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording2) + "\n" + getString(R.string.AskRecordVideoWhileOtherChannelRecording3) + "\n", getString(R.string.OK), getString(R.string.Cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The dialog is dismissed before recording starts.
                                dismissAlertDialog();
                                startVideoRecording(recorder);
                            }
                        }, null);
                    } else {
                        startVideoRecording(recorder);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRecordProgress(VideoChannelController controller, int progress, int status, String str) {
        super.onRecordProgress(controller, progress, status, str);

    }

}
