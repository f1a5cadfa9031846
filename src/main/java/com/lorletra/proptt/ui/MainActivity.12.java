package com.lorletra.proptt.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import app.model.ProPttChannel;
import app.model.VideoChannelController;

import app.model2.PttPreferences;
import app.model2.UserProfile;
import java.util.ArrayList;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
    public static String ALERT_TYPE = "alert";
    public static int DEFAULT_LEVEL = 80;
    private LinearLayout controlsLayout;
    private FrameLayout channelLayout;
    private RelativeLayout activeLayout;
    private RelativeLayout defaultChartLayout;
    private ImageButton multiPushButton;
    private ImageButton multiToggleButton;
    private ImageButton multiLockButton;
    private ImageButton muteButton;
    private TextView channelCLabel;
    private TextView alertLabel;
    private TextView channelOneLabel;
    private ImageView avatarIcon;
    private ImageButton ctrlButtonA;
    private TextView cameraLabel;
    private TextView coverInfoText3;
    private TextView coverInfoText4;
    private ImageView videoRecordIcon;
    private ImageView activeIndicator;
    private ImageView idleImage;
    private ImageView statusImage;
    private ImageButton coverLockButton;
    private ImageView dottedLineImage;
    private ImageView loadingIcon;
    private View chartContainer;
    private DrawerLayout drawerLayout;
    private LeftDrawerView leftDrawer;
    private RightDrawerView rightDrawer;
    private TextView highResLabel;
    private TextView distanceLabel;
    private VideoView videoContainer2;
    private ImageButton backButton;
    private ImageButton cameraButton;
    private ImageButton audioButton2;
    private ImageButton bluetoothButtonButton;
    private ImageButton cameraFlipButton;

    private VideoView videoView;
    private ImageButton pttButton;

    private ArrayList channelLog;
    private int bufferOffset;
    private float levelScale;
    private float axisScale;
    private float dragOffset;
    private float dragAnchorY;
    private float touchCenterX;
    private String currentChannelId;
    public boolean isPlaying;
    private long lastSecondMillis;
    private int activeChannelIndex;

    String[] cachedMemberIds;
    String[] audioPermissions2;
    private long lastAudioTime;
    private View.OnTouchListener touchListener;
    Handler uiHandler3;
    Runnable refreshTask;

    @Override
    public void onTalkReleased(ProPttChannel channel, final int slotStatus, final String slotPrefix) {
        super.onTalkReleased(channel, slotStatus, slotPrefix);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    alertLabel.setTextColor(getResources().getColor(R.color.default_text_color));
                    // Only the slot that matches currentChannelId gets its floor buttons and
                    // drawer lock reset; other slots still refresh lock info, badge and slot UI
                    // below.
                    if (slotPrefix != null && slotPrefix.equals(currentChannelId)) {
                        // The floor buttons are enabled only for the channel owner or a user at
                        // DEFAULT_LEVEL, on a channel whose type is not "1", and only while
                        // prefs.canTalk() holds. The same test appears in updateFloorButtons and
                        // refreshChannelLock, so change all three together.
                        if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && prefs.canTalk()) {
                            multiPushButton.setEnabled(true);
                            multiToggleButton.setEnabled(true);
                            if (userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                                multiPushButton.setImageResource(R.drawable.multi_push_un);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                                // The tag mirrors the drawable just set, so later code can read
                                // the button's current image from getTag(). Keep the tag and the
                                // image resource in step whenever either changes.
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_un));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_un));
                            } else {
                                multiPushButton.setImageResource(R.drawable.multi_push_d);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_d));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_d));
                            }
                        } else {
                            multiPushButton.setEnabled(false);
                            multiToggleButton.setEnabled(false);
                            multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_disable));
                            multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_disable));
                            multiPushButton.setImageResource(R.drawable.multi_push_disable);
                            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        }
                        // isDeviceLocked needs API 22, so older devices fall back to the keyguard
                        // state alone. While the screen is locked the drawers are locked closed
                        // and touch interception is turned off.
                        if (Build.VERSION.SDK_INT >= 22) {
                            if (keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked()) {
                                drawerLayout.requestDisallowInterceptTouchEvent(true);
                                drawerLayout.setDrawerLockMode(1);
                            } else {
                                drawerLayout.requestDisallowInterceptTouchEvent(false);
                                drawerLayout.setDrawerLockMode(0);
                            }
                        } else if (keyguardManager.isKeyguardLocked()) {
                            drawerLayout.requestDisallowInterceptTouchEvent(true);
                            drawerLayout.setDrawerLockMode(1);
                        } else {
                            drawerLayout.requestDisallowInterceptTouchEvent(false);
                            drawerLayout.setDrawerLockMode(0);
                        }
                    }
                    showLockerInfo(channel, slotStatus);
                    // A user listed in the foreground channel's busy users cannot use the lock
                    // buttons, and the cover info texts are cleared and hidden.
                    if (channel.getBusyUsers() != null && channel.isForeground() && channel.getBusyUsers().containsKey(prefs.getSessionRepository().getUserId())) {
                        coverLockButton.setEnabled(false);
                        coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                        multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                        coverInfoText3.setText("");
                        coverInfoText3.setVisibility(8);
                        coverInfoText4.setText("");
                        coverInfoText4.setVisibility(8);
                        channelOneLabel.setText("");
                        channelOneLabel.setVisibility(8);
                        cameraLabel.setText("");
                        cameraLabel.setVisibility(8);
                    }
                    loadingIcon.setVisibility(8);
                    // Channel ids are compared with ==, so getChannelId must return a primitive
                    // for this to compare values.
                    if (prefs.getChannelAt(currentMode) != null && channel.getChannelId() == prefs.getChannelAt(currentMode).getChannelId()) {
                        alertLabel.setText(String.valueOf(channel.getTot()));
                        // The chart is reset only when the channel is neither playing nor
                        // recording. The refresh task is removed first so it cannot redraw stale
                        // data after the reset. The axis labels and scales go back to their
                        // defaults: levelScale 16000 with the "8k"/"4k" labels, and axisScale 100.
                        if (!channel.isPlaying() && !channel.isRecording()) {
                            MainActivity.this.uiHandler3.removeCallbacks(MainActivity.this.refreshTask);
                            resetChartData();
                            channelLog.clear();
                            chartIndex = 0;
                            prefs.setAudioLevel(0F);
                            dragAnchorY = 0.0F;
                            controlsLayout.setVisibility(8);
                            activeLayout.setVisibility(8);
                            defaultChartLayout.setVisibility(0);
                            dottedLineImage.setVisibility(0);
                            chartContainer.setVisibility(8);
                            highResLabel.setText("8k");
                            distanceLabel.setText("4k");
                            levelScale = 16000F;
                            axisScale = 100F;
                        }
                        lastSecondMillis = 0L;
                    }
                    updatePttBadge();
                    if (prefs.getChannelsBySlot().size() != 0) {
                        // Four slots are walked, indices 0 to 3. A non-blank alias takes priority
                        // over the subtitle, and a slot with both blank gets no update.
                        for (int i = 0; i < 4; i++) {
                            if (prefs.getChannelAt(i) != null) {
                                if (!prefs.getChannelAt(i).getChannelAlias().trim().equals("")) {
                                    updateSlotUrgentUi(prefs.getChannelAt(i));
                                } else if (!prefs.getChannelAt(i).getChannelSubtitle().trim().equals("")) {
                                    updateCtrlButtons(prefs.getChannelAt(i));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the UI update is swallowed, so one bad slot or a null view
                    // skips the rest of this refresh without crashing.
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onSubscribeAccepted(ProPttChannel channel, String memberId, String memberName) {
        super.onSubscribeAccepted(channel, memberId, memberName);
        DLog.log(logTag, "onSubscribeAccepted => channelID : " + channel.getChannelId() + ", memberID : " + memberId + ", memberName : " + memberName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onVideoStateChanged(VideoChannelController videoChannelController) {
        super.onVideoStateChanged(videoChannelController);
        // Only video channel type 2 updates the video area. Other types are passed to the
        // superclass and nothing more.
        if (videoChannelController.getChannelType() == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        avatarIcon.setImageResource(R.drawable.video_ver_stop_n);
                        // A missing record flag counts as enabled; otherwise only the value "1"
                        // enables the record icon.
                        if (serverSettings.getVideoRecordFlag() == null || serverSettings.getVideoRecordFlag() != null && serverSettings.getVideoRecordFlag().equals("1"))
                            videoRecordIcon.setEnabled(true);
                        // The video view is attached only when the container is not already
                        // visible (0 is View.VISIBLE). This avoids removing and re-adding it on
                        // every state change.
                        if (videoContainer2.getVisibility() != 0) {
                            videoContainer2.setVisibility(0);
                            videoContainer2.removeAllViews();
                            videoContainer2.addView(videoView);
                        }
                        idleImage.setVisibility(8);
                        channelCLabel.setText(videoChannelController.getOwnerName());
                        activeIndicator.setVisibility(0);
                        ProPttChannel channel = videoChannelController.getVideoListener();
                        if (channel != null) {
                            // For the foreground channel, outgoing video is stopped and only audio
                            // is selected. The media profile is then pushed so the change takes
                            // effect.
                            if (channel.isForeground()) {
                                cameraButton.setSelected(false);
                                cameraButton.setEnabled(false);
                                cameraFlipButton.setEnabled(false);
                                audioButton2.setSelected(true);
                                prefs.setVideoSending(false);
                                prefs.updateMediaProfile();
                            }
                            switchScreenMode(channel.getSlotType());
                            showChannelWindow(channel);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        }
    }

    public ImageButton getRecordButton() {
        return bluetoothButtonButton;
    }


    @Override
    public void onSlotChanged(int keyCode) {
        try {
            // The false argument is passed through to changeSlot unchanged. Exceptions are
            // swallowed, so a failed slot change leaves the current slot as it was.
            changeSlot(keyCode, false);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    public ImageButton getBackButton() {
        return backButton;
    }

    @Override
    public void onAudioData(ProPttChannel channel, final int speechPokeRequested, byte[] audioBuffer, final int audioLength, long timestamp) {
        super.onAudioData(channel, speechPokeRequested, audioBuffer, audioLength, timestamp);
        // Only audio data with speechPokeRequested equal to 0 updates the level meter.
        if (speechPokeRequested == 0) {
            try {
                // The meter is drawn in two cases. The first is the foreground channel, when the
                // chart-on-PTT setting is on and the channel is not kept alive. The second is a
                // kept-alive channel with normal lock status 4, when the voice-receive setting
                // allows it.
                if ((prefs.getForegroundChannel().getChannelId() == channel.getChannelId() &&
                        userInfo.isShowChartWhenPushToTalk() && !channel.getKeepAlive())
                        || (channel.getNormalLockStatus() == 4 && channel
                        .getKeepAlive() && userInfo.isNotReceiveOnlyVoice())) {
                    // The level is skipped when the normal and master lock statuses are the pair
                    // 3/4, in either order.
                    if ((channel.getNormalLockStatus() != 3 || channel.getMasterLock() != 4) &&
                            (channel.getMasterLock() != 3 || channel
                                    .getNormalLockStatus() != 4))
                        updateAudioLevel(audioBuffer, audioLength);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public void onChannelListChanged(int slot, String channelId) {
        super.onChannelListChanged(slot, channelId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (leftDrawer != null) {
                        leftDrawer.refreshBuddyList();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onInviteAccepted(ProPttChannel channel, final String channelName, final String requesterID, final String requesterName,
                  final String receiverID, final String receiverName) {
        super.onInviteAccepted(channel, channelName, requesterID, requesterName, receiverID, receiverName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.log(logTag, "channel : " + channel + ", channelName : " + channelName + ", requesterID : " + requesterID + ", requesterName : " + requesterName + "receiverID : " + receiverID + ", receiverName : " + receiverName);
                    // When the local user sent the invite, the receiver is added to the
                    // subscribers. Otherwise the drawer badge is shown for channel type "F" or
                    // "P". This first branch dereferences channel before the null check in the
                    // next branch.
                    if (requesterID.equals(prefs.getSessionRepository().getUserId())) {
                        channel.getSubscribers().add(receiverID);
                    } else if (channel != null && channel.getChannelType() != null) {
                        switch (channel.getChannelType()) {
                            case "F":
                                rightDrawer.setFreeBadge(true);
                                rightDrawer.setChannelBadgeVisible(true);
                                break;
                            case "P":
                                rightDrawer.setPaidBadge(true);
                                rightDrawer.setChannelBadgeVisible(true);
                                break;
                            default:
                                break;
                        }
                    }
                    // The channel list is refreshed in every case, even when no badge changed.
                    rightDrawer.refreshChannelList();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Behaviour depends on the master lock state. At 0 an eligible user in VOIP mode locks the
     * buttons and sends a lock request with the given profile and type. At 2 or 3 the buttons are
     * restored and a master unlock is scheduled, but only when the channel's lock type matches
     * lockType. Other states are ignored.
     */
    public void updateFloorButtons(final int mediaProfile, final ProPttChannel channel, int lockType) {
        if (channel != null) {
            switch (channel.getMasterLock()) {
                case 0:
                    multiLockButton.setEnabled(false);
                    if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP && prefs.canTalk()) {
                        multiPushButton.setImageResource(R.drawable.multi_push_lock);
                        multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                        multiLockButton.setEnabled(false);
                        multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        multiToggleButton.setEnabled(false);
                        coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                        coverLockButton.setEnabled(false);
                        // The profile and type are stored on the channel before requestLock, so
                        // the request carries them.
                        channel.setLockMediaProfile(mediaProfile);
                        channel.setLockType(lockType);
                        channel.requestLock(false, 1);
                    }
                    break;
                case 2:
                case 3:
                    if (channel.getLockType() == lockType) {
                        multiLockButton.setImageResource(R.drawable.multi_lock_un);
                        if ((prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && prefs.canTalk()) {
                            multiPushButton.setEnabled(true);
                            multiToggleButton.setEnabled(true);
                            if (userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                                multiPushButton.setImageResource(R.drawable.multi_push_un);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_un));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_un));
                            } else {
                                multiPushButton.setImageResource(R.drawable.multi_push_d);
                                multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                                multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_d));
                                multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_d));
                            }
                        } else {
                            multiPushButton.setEnabled(false);
                            multiToggleButton.setEnabled(false);
                            multiPushButton.setTag(Integer.valueOf(R.drawable.multi_push_disable));
                            multiToggleButton.setTag(Integer.valueOf(R.drawable.multi_toggle_disable));
                            multiPushButton.setImageResource(R.drawable.multi_push_disable);
                            multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
                        }
                        channel.scheduleMasterUnlock();
                        return;
                    }
                    break;
            }
        }
    }
    
    @Override
    public void onTalkTimerUpdated(int channelId, final int remainingSeconds) {
        super.onTalkTimerUpdated(channelId, remainingSeconds);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int timeout = remainingSeconds;
                    ProPttChannel foreground = prefs.getForegroundChannel();
                    // The countdown is shown only for the foreground channel. Updates for other
                    // channel ids are dropped.
                    if (foreground != null && foreground.getChannelId() == channelId) {
                        boolean isAboveSpeaker = false;
                        boolean isBelowSpeaker = false;
                        if (prefs.getCurrentSpeaker() != null) {
                            String speakerId = prefs.getCurrentSpeaker().name;
                            if (!speakerId.equals("")) {
                                // The speaker's priority is read from getUnreadMessages and
                                // compared with the session priority. A lower value means the
                                // speaker ranks above the local user. This assumes the speaker is
                                // in the contact map; a missing entry throws and is swallowed,
                                // leaving the label unchanged.
                                UserProfile contact = (UserProfile) prefs.getContactMap().get(speakerId);
                                if (contact.getUnreadMessages() >= prefs.getSessionRepository().getPriority()) {
                                    isBelowSpeaker = contact.getUnreadMessages() > prefs.getSessionRepository().getPriority();
                                } else {
                                    isAboveSpeaker = true;
                                }
                            }
                        }
                        // When the handler is busy and the user may intercept, the label shows the
                        // lock timeout in the SOS colour instead of the remaining talk time. The
                        // user may intercept as the owner, as an invitee not outranked by the
                        // speaker, or when ranked above the speaker, and only on a channel whose
                        // type is not "1" with interception enabled.
                        if (foreground.isHandlerBusy() && ((prefs.getSessionRepository().getUserId().equals(foreground.getOwnerId()) || (foreground.getInviteMap().containsKey(prefs.getSessionRepository().getUserId()) && !isBelowSpeaker) || isAboveSpeaker)) && !foreground.getChannelType().equals("1") && userInfo.isUseInterception()) {
                            timeout = foreground.getLockTimeout();
                            alertLabel.setTextColor(getResources().getColor(R.color.sos_color));
                        } else {
                            alertLabel.setTextColor(getResources().getColor(R.color.default_text_color));
                        }
                        alertLabel.setText(String.valueOf(timeout));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    @Override
    public void onAudioPacket(ProPttChannel channel, int streamType, int slotType, byte[] audioBuffer, int audioLength, long timestamp) {
        super.onAudioPacket(channel, streamType, slotType, audioBuffer, audioLength, timestamp);
        // Only slotType 0 advances the chart scroll. The conditions match those in onAudioData, so
        // the scroll and the level meter stay in step.
        if (slotType == 0) {
            try {
                ProPttChannel foreground = prefs.getForegroundChannel();
                if (foreground != null && (foreground.getChannelId() == channel.getChannelId() && userInfo.isShowChartWhenPushToTalk() && !channel.getKeepAlive() || channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isNotReceiveOnlyVoice())) {
                    advanceScroll(audioLength);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    public void refreshChannelLock(ProPttChannel channel, int lockType) {
        if (channel != null) {
            // The channel's lock state is updated before the master lock is read, so the switch
            // sees the state after the change.
            channel.onLockStateChanged(false, lockType);
            switch (channel.getMasterLock()) {
                case 0:
                    multiLockButton.setImageResource(R.drawable.multi_lock_un);
                    break;
                case 2:
                case 3:
                    if (channel.getLockType() == lockType && (prefs.getSessionRepository().getUserId().equals(channel.getOwnerId()) || prefs.getSessionRepository().getLevel() == DEFAULT_LEVEL) && !channel.getChannelType().equals("1") && userInfo.getPlayMode() == PttPreferences.PlayMode.VOIP && prefs.canTalk() && channel.getLockType() == lockType) {
                        channel.scheduleMasterUnlock();
                        return;
                    }
                    break;
            }
        }
    }

    @Override
    public void onInviteDenied(ProPttChannel channel, final String requesterId, final String receiverId, final String receiverName) {
        super.onInviteDenied(channel, requesterId, receiverId, receiverName);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DLog.log(logTag, "onInviteDenied => channel : " + channel + ", requesterID : " + requesterId + ", receiverID : " + receiverId + ", receiverName :" + receiverName);
                if (rightDrawer != null) {
                    rightDrawer.refreshChannelList();
                }
            }
        });
    }

    @Override
    public void onDisconnected(int code, boolean silent) {
        super.onDisconnected(code, silent);
        DLog.log(logTag, "onDisconnected");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // On disconnect the app returns to login unless it is provisioned or the
                    // keep-session value is exactly "true"; a null value counts as not kept.
                    // finish() removes this activity so Back does not return to a disconnected
                    // screen.
                    if (!PTTService.provisioned && (sessionManager.getKeepSession() == null || sessionManager.getKeepSession() != null && !sessionManager.getKeepSession().equals("true"))) {
                        logger.log("USR", "MainActivity,onDisconnected," + PTTService.provisioned + ":" + sessionManager.getKeepSession() + ",startActivity LoginActivity");
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }
}
