package com.lorletra.proptt.ui;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.lorletra.proptt.R;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import app.model.ProPttChannel;
import app.model.VideoChannelController;

import app.model2.PttPreferences;
import app.model2.UserProfile;
import java.util.Deque;
import java.util.Iterator;
import app.util2.MediaUtil;

/**
 * Activity that reflects the foreground channel's state in the main window and reacts to channel
 * updates as a ChannelUpdateListener.
 */
public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

    public static int DEFAULT_LEVEL = 80;
    private LinearLayout channelBox;
    private ImageView channelWindow, channelIconView, networkIcon, batteryIcon, pushIconView, gpsIcon, antennaIcon, alertIcon, networkCheckImage;
    private TextView signalLabel, alertLabel, frequencyLabel, channelNameText, cameraNameText;
    private VideoView localVideoView;
    private SurfaceView localSurface, remoteSurface;
    private LineChart latencyChart, audioVolumeChart;
    private ImageButton favoriteButton, lockButton, pttButton;
    private ImageButton audioButton, muteButton, cameraButton, cameraFlipButton, audioButton2, connectButton;
    private ImageButton multiLockButton, multiPushButton, multiToggleButton, coverLockButton, coverSpeakerButton, contactsButton;
    private Button confirmButton, callButton;
    private ImageView statusImage;
    private boolean ambientEnabled;
    private final int maxRetries;
    private float dragStartX, dragOffset, scrollOffset;
    private String currentChannelId;
    private Handler uiHandler3;
    private Runnable refreshTask;
    private Deque pendingQueue;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;

    String[] audioPermissions;
    String[] cameraPermissions;

    private void showForegroundChannelInfo(ProPttChannel channel) {
        DLog.log(TAG, "showForegroundChannelInfo");

        boolean channelConnected;
        if (channel != null) {
            String userName = "";
            String userId = "";

            // Type "1" channels are named after the other party, not the channel. The owner sees
            // the first subscriber, or failing that the first member who is not the current user.
            // Anyone else sees the owner's name.
            if (channel.getChannelType().equals("1")) {
                if (channel.getOwnerId().equals(prefs.getSessionRepository().getName())) {
                    Iterator iterator = channel.getSubscribers().iterator();
                    if (iterator.hasNext()) {
                        userId = (String) iterator.next();
                        // The cast result is dereferenced directly, so a subscriber id that is
                        // missing from the contact map throws here.
                        userName = ((UserProfile) prefs.getContactMap().get(userId)).getUserId();
                    } else {
                        // no invited user yet: use the first member other than the current user
                        for (Iterator iterator1 = channel.getMembers().values().iterator(); iterator1.hasNext(); ) {
                            UserProfile member = (UserProfile) iterator1.next();
                            if (member.getName().equals(prefs.getSessionRepository().getName())) {
                                continue;
                            }

                            userId = member.getName();
                            userName = member.getUserId();
                            break;
                        }

                        if (userName.isEmpty()) {
                            userName = channel.getDisplayName();
                        }
                    }

                    DLog.log(TAG, "Invited User ID = " + userId + " Invited User Name = " + userName);
                    // Falls back to the owner name when every lookup above produced an empty name.
                    channelNameText.setText(userName.length() != 0 ? userName : channel.getOwnerName());

                } else {
                    channelNameText.setText(channel.getOwnerName());
                }
            } else {

                // Non-"1" channels only update the title when they are the foreground channel, so
                // updates for background channels leave the title alone.
                if (prefs.getForegroundChannel() != null) {
                    if (channel == prefs.getForegroundChannel()) {
                        channelNameText.setText(channel.getDisplayName());
                    }
                }
            }

            String s = channel.getChannelType();
            byte byte0 = -1;
            // Dispatches on the string's hash code first and confirms with equals, so a code that
            // only shares a hash still falls through to -1. The cases are 80 for "P", 67 for "C",
            // 83 for "S", 70 for "F" and 49 for "1", which are the char values of those one-letter
            // strings.
            switch (s.hashCode()) {
                case 80:
                    if (s.equals("P")) {
                        byte0 = 0;
                    }
                    break;

                case 67:
                    if (s.equals("C")) {
                        byte0 = 1;
                    }
                    break;

                case 83:
                    if (s.equals("S")) {
                        byte0 = 2;
                    }
                    break;

                case 70:
                    if (s.equals("F")) {
                        byte0 = 3;
                    }
                    break;

                case 49:
                    if (s.equals("1")) {
                        byte0 = 4;
                    }
                    break;

                default:
                    break;
            }

            // Any type not listed keeps byte0 at -1 and matches no case, so signalLabel and
            // antennaIcon keep whatever they showed before.
            switch (byte0) {
                case 4:
                    signalLabel.setText("");
                    // The values 0 and 8 are View.VISIBLE and View.GONE.
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_one);
                    break;

                case 3:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_free);
                    break;

                case 2:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_demo);
                    break;

                case 1:
                    if (prefs.getForegroundChannel() != null) {
                        if (channel == prefs.getForegroundChannel()) {
                            // Only the "C" type shows a channel number, and only for the
                            // foreground channel. It always hides the antenna icon.
                            signalLabel.setText(channel.getChannelNo());
                        }
                    }
                    antennaIcon.setVisibility(8);
                    break;

                case 0:
                    signalLabel.setText("");
                    antennaIcon.setVisibility(0);
                    antennaIcon.setImageResource(R.drawable.window_icon_paid);
                    break;
            }

            alertLabel.setText(channel.getTot() + "");
            batteryIcon.setSelected(channel.getBusyUsers().containsKey(currentChannelId));
            pushIconView.setSelected(channel.isEncrypted());
            gpsIcon.setSelected(channel.isRecordable());
            alertIcon.setSelected(networkManager.getLocationEnabled());

            if (channel.isConnected()) {
                // A null voice permission counts as granted. Only the value "1" grants it
                // otherwise. If neither holds, audioButton keeps its previous enabled state
                // instead of being disabled.
                if (pttManager.getVoicePermission() == null || pttManager.getVoicePermission() != null && pttManager.getVoicePermission().equals("1")) {
                    audioButton.setEnabled(channel.isTalkAllowed());
                }
            } else {
                audioButton.setEnabled(false);
            }

            // The mute and confirm buttons follow the same rule: a null function permission or "1"
            // enables them, and any other value disables them. The whole rule is applied again
            // further down using channelConnected.
            if (channel.getFunction() != null && channel.getFunction().length() != 0 && channel.isConnected()) {
                if (pttManager.getFunctionPermission() == null) {
                    muteButton.setEnabled(true);
                    confirmButton.setEnabled(true);
                    confirmButton.setTextColor(getResources().getColor(R.color.red));
                } else
                    if (pttManager.getFunctionPermission() != null && pttManager.getFunctionPermission().equals("1")) {
                        muteButton.setEnabled(true);
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        muteButton.setEnabled(false);
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                    }


            } else {
                muteButton.setEnabled(false);
                confirmButton.setEnabled(false);
                confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
            }

            switch (currentMode) {
                default:
                    break;

                case 0:
                    channelBox.setBackgroundResource(R.drawable.window_box_a);
                    channelIconView.setImageResource(R.drawable.window_ch_a);
                    break;

                case 1:
                    channelBox.setBackgroundResource(R.drawable.window_box_b);
                    channelIconView.setImageResource(R.drawable.window_ch_b);
                    break;

                case 2:
                    channelBox.setBackgroundResource(R.drawable.window_box_c);
                    channelIconView.setImageResource(R.drawable.window_ch_c);
                    break;

                case 3:
                    channelBox.setBackgroundResource(R.drawable.window_box_one);
                    channelIconView.setImageResource(R.drawable.window_ch_one);
                    break;
            }

            channelConnected = channel.isConnected();
            // The multi push and toggle buttons are only touched for the channel owner, or for a
            // user whose gender value equals DEFAULT_LEVEL, and never on type "1" channels. This
            // also requires VOIP play mode with multi-channel enabled. In every other case they
            // keep their previous state.
            if ((prefs.getSessionRepository().getName().equals(channel.getOwnerId()) || (prefs.getSessionRepository().getGender() == DEFAULT_LEVEL))
                    && !channel.getChannelType().equals("1")) {

                if ((userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) && prefs.isMultiChannelEnabled()) {
                    multiPushButton.setEnabled(channelConnected);
                    multiToggleButton.setEnabled(channelConnected);
                }
            }
        } else {
            signalLabel.setText("");
            antennaIcon.setVisibility(8);
            alertLabel.setText("");
            frequencyLabel.setText("");
            channelNameText.setText("");
            pushIconView.setSelected(false);
            batteryIcon.setSelected(false);
            gpsIcon.setSelected(false);
            alertIcon.setSelected(false);
            favoriteButton.setSelected(false);
            callButton.setSelected(false);
            callButton.setTextColor(getResources().getColor(R.color.disable_text));
            audioButton.setEnabled(false);
            muteButton.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.disable_text));

            channelConnected = false;
        }

        if (userInfo.isCoverMode()) {
            coverSpeakerButton.setEnabled(channelConnected);
            contactsButton.setVisibility(View.GONE);
        } else {
            contactsButton.setVisibility(View.VISIBLE);
        }

        favoriteButton.setEnabled(channelConnected);
        callButton.setEnabled(channelConnected);
        callButton.setTextColor(channelConnected ? getResources().getColor(R.color.main_bottom_pressed) : getResources().getColor(R.color.disable_text));
        if (pttManager.getVideoPermission() == null || pttManager.getVideoPermission() != null && pttManager.getVideoPermission().equals("1")) {
            cameraButton.setEnabled(channelConnected);
        }

        audioButton2.setEnabled(channelConnected);

        if (channel != null && channel.getFunction() != null && channel.getFunction().length() != 0) {

            if (pttManager.getFunctionPermission() == null) {
                muteButton.setEnabled(channelConnected);
                confirmButton.setEnabled(channelConnected);

                if (channelConnected)
                    confirmButton.setTextColor(getResources().getColor(R.color.red));
                else
                    confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
            } else
                if (pttManager.getFunctionPermission() != null && pttManager.getFunctionPermission().equals("1")) {
                    muteButton.setEnabled(channelConnected);
                    confirmButton.setEnabled(channelConnected);

                    if (channelConnected)
                        confirmButton.setTextColor(getResources().getColor(R.color.red));
                    else
                        confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                } else {
                    muteButton.setEnabled(false);
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
                }


        } else {
            muteButton.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.disable_text));
        }

        // This block runs only when the current user is not in the busy map. For type "1" channels
        // it also needs the lock permission to be null or "1". If the block is skipped, the lock
        // buttons keep their previous state.
        if (channel != null && (channel.getBusyUsers() == null || channel.getBusyUsers() != null && !channel.getBusyUsers().containsKey(prefs.getSessionRepository().getName()))
                && (!channel.getChannelType().equals("1") || pttManager.getLockPermission() == null || channel.getChannelType().equals("1") && pttManager.getLockPermission() != null && pttManager.getLockPermission().equals("1"))) {
            multiLockButton.setEnabled(channelConnected);

            if (channelConnected) {
                if (userInfo.isCoverLocked()) {
                    coverLockButton.setEnabled(false);
                    coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                } else {
                    coverLockButton.setEnabled(true);
                }
            } else {
                coverLockButton.setEnabled(false);
            }
        }

        // Being in the busy map disables all lock and multi controls and swaps in their disabled
        // images. This runs after the block above, so it wins. When channelConnected is true,
        // channel is non-null.
        if (channelConnected && channel.getBusyUsers() != null && channel.getBusyUsers().containsKey(prefs.getSessionRepository().getName())) {
            coverLockButton.setEnabled(false);
            multiLockButton.setEnabled(false);
            multiPushButton.setEnabled(false);
            multiToggleButton.setEnabled(false);

            multiPushButton.setImageResource(R.drawable.multi_push_disable);
            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
            coverLockButton.setImageResource(R.drawable.cover_lock_disable);
            multiLockButton.setImageResource(R.drawable.multi_lock_disable);

        }

        if (channelConnected) {
            if (channel != null) {
                frequencyLabel.setText(channel.getAllowedChannels().size() + "");
                channel.setCameraPreview(localSurface, remoteSurface);
                channel.setPlayView(localVideoView);

                // Lock status 4 with keep-alive shows video, unless the user receives voice only
                // while push-to-talk is active.
                if (channel.getKeepAlive() && channel.getNormalLockStatus() == 4) {

                    if (!userInfo.isReceiveOnlyVoiceWhenPushToTalk()) {

                        DLog.log(TAG, "showForegroundChannelInfo videoPlayView.setVisibility channel.getLockState() : " + channel.getNormalLockStatus() + " preferences.isReceiveOnlyVoiceWhenPushToTalk() : " + userInfo.isReceiveOnlyVoiceWhenPushToTalk());

                        localVideoView.setVisibility(View.VISIBLE);
                    } else {
                        localVideoView.setVisibility(View.GONE);
                    }
                } else {
                    localVideoView.setVisibility(View.GONE);
                }

                latencyChart.setVisibility(View.VISIBLE);
                audioVolumeChart.setVisibility(View.VISIBLE);

                // restart the chart updates while the channel is locked for talking
                if ((channel.getNormalLockStatus() == 4 || channel.getMasterLock() == 4)
                        && userInfo.isAudioGraphEnabled()) {
                    // Charts restart with a cleared queue and x reset to 0 when there is no
                    // keep-alive, or when keep-alive is on but only voice is received. Calling
                    // removeCallbacks before postDelayed means at most one refreshTask is ever
                    // queued.
                    if (channel.getKeepAlive() && userInfo.isReceiveOnlyVoiceWhenPushToTalk() || !channel.getKeepAlive()) {
                        dragStartX = 0.0f;
                        pendingQueue.clear();

                        uiHandler3.removeCallbacks(refreshTask);
                        uiHandler3.postDelayed(refreshTask, 0);

                    } else {
                        uiHandler3.removeCallbacks(refreshTask);
                        resetChartData();
                    }
                } else {
                    uiHandler3.removeCallbacks(refreshTask);
                    resetChartData();
                }
            }

            connectButton.setImageResource(R.drawable.selector_ch_disconnect);

            // channel is non-null here because channelConnected can only be true in the non-null
            // branch.
            VideoChannelController videoChannelController = (VideoChannelController) prefs.getVideoChannelControllers().get(channel.getChannelId());

            // While a foreground controller is recording, the camera is disabled and the media
            // profile is switched to audio only.
            if (videoChannelController != null && videoChannelController.isForeground() && videoChannelController.isRecording()) {
                cameraButton.setSelected(false);
                cameraButton.setEnabled(false);
                cameraFlipButton.setEnabled(false);
                audioButton2.setSelected(true);
                prefs.setVideoEnabled(false);
                prefs.updateMediaProfile();

            } else if (prefs.isVideoEnabled()) {
                audioButton2.setSelected(false);
                cameraButton.setSelected(true);
            } else {
                audioButton2.setSelected(true);
                cameraButton.setSelected(false);
            }

            requestRecordPermissions();

            // The battery optimization exemption is requested only on Android 6 (M) and later,
            // when overlay permission is missing and the server category is 3 or 4.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !MediaUtil.canDrawOverlays(getApplicationContext())) {
                int batteryOptimization = prefs.getServerCategory();
                if (batteryOptimization == 3 || batteryOptimization == 4) {
                    requestIgnoreBatteryOptimization();
                }
            }

        } else {
            // A dash marks a known but disconnected channel, and an empty string means there is no
            // channel at all.
            frequencyLabel.setText(channel == null ? "" : "-");
            connectButton.setImageResource(R.drawable.selector_ch_connect);
            audioButton2.setSelected(false);
            cameraButton.setSelected(false);
            channelBox.setBackgroundResource(R.drawable.window_box_off);
            localVideoView.setVisibility(View.GONE);
            latencyChart.setVisibility(View.INVISIBLE);
            audioVolumeChart.setVisibility(View.INVISIBLE);
        }

        // Flipping the camera is only possible while connected with the camera selected. This runs
        // after all the camera-state changes above.
        cameraFlipButton.setEnabled(channelConnected && cameraButton.isSelected());
        showLockerInfo(channel, prefs.getPendingCountValue());

        if (channel!= null)
        {
            // Tells the home-screen widget which slot and channel this update concerns.
            Intent intent = new Intent(MainActivity.this, ProPTTWidget.class);
            intent.putExtra("SLOT_TYPE", channel.getSlotType());
            intent.putExtra("channelID", channel.getChannelId());
            intent.setAction("action.disable");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(intent);
        }

    }

    /**
     * Chooses the camera from the comma-separated list. A single camera is selected and flipping
     * is disabled. With two or more, each call alternates between entries 0 and 1, using
     * ambientEnabled as the toggle. Any exception is swallowed.
     */
    private void switchCamera() {
        try {
            String cameraList = networkManager.getCameraList();

            String[] aCamera = cameraList.split(",");

            // String.split never returns an empty array for a non-null input. An empty list yields
            // [""], so in practice this branch does not run, and an empty list takes the
            // single-camera path.
            if (aCamera.length == 0) {
                cameraNameText.setEnabled(false);
                cameraFlipButton.setEnabled(false);
                cameraButton.setSelected(false);
            } else if (aCamera.length == 1) {
                if (cameraList.contains("CAMERA_FACING_FRONT")) {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);
                    cameraFlipButton.setEnabled(false);
                } else {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);
                    cameraFlipButton.setEnabled(false);
                }
            } else {
                if (ambientEnabled) {
                    networkManager.setCamera(aCamera[0]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_back);
                    ambientEnabled = false;
                } else {
                    networkManager.setCamera(aCamera[1]);
                    cameraFlipButton.setBackgroundResource(R.drawable.selector_ctrl_cameraflip_front);
                    ambientEnabled = true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Shows the slot icon for the channel. Type "1" channels always use the slot 3 "one" icon
     * whatever their slot type. Slot types outside 0 to 3 leave both views unchanged.
     */
    private void showLockedChannelSlot(ProPttChannel channel) {
        if (channel != null) {
            try {
                int type = channel.getSlotType();
                if (channel.getChannelType().equals("1")) {
                    type = 3;
                }

                DLog.log(TAG, "showLockedChannelSlot channel.getSlotType() : " + channel.getSlotType());
                switch (type) {
                    case 0:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_a);
                        channelWindow.setVisibility(View.VISIBLE);
                        channelWindow.setImageResource(R.drawable.window_ch_a);
                        break;

                    case 1:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_b);
                        channelWindow.setVisibility(View.VISIBLE);
                        channelWindow.setImageResource(R.drawable.window_ch_b);
                        break;

                    case 2:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_c);
                        channelWindow.setVisibility(View.VISIBLE);
                        channelWindow.setImageResource(R.drawable.window_ch_c);
                        break;

                    case 3:
                        networkIcon.setVisibility(View.VISIBLE);
                        networkIcon.setImageResource(R.drawable.window_ch_one);
                        channelWindow.setVisibility(View.VISIBLE);
                        channelWindow.setImageResource(R.drawable.window_ch_one);
                        break;
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Maps strength onto bars, with larger values giving fewer bars. For example, 150 gives 4 bars
     * and 1200 gives 1 bar. Values of zero or below are ignored. The update is posted to the UI
     * thread, so it can be called from any thread.
     */
    private void updateSignalStrength(final long strength) {
        if (strength > 0L)
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (strength >= 1000L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_1_bar);
                        } else if (strength >= 500L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_2_bar);
                        } else if (strength >= 200L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_3_bar);
                        } else if (strength >= 100L) {
                            networkCheckImage.setImageResource(R.drawable.cellular_4_bar);
                        } else {
                            networkCheckImage.setImageResource(R.drawable.cellular_5_bar);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
    }
}
