package com.lorletra.proptt.ui;
import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import app.model.PttNotifier;
import app.model.ProPttChannel;
import app.model.VideoChannelController;

import app.model2.PttPreferences;

/**
 * Main push-to-talk screen. It tracks the selected slot (0=A, 1=B, 2=C, 3=ONE) and redraws the
 * slot, video, vox and multi-talk controls when channels report changes.
 */
public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

    /**
     * Account level that grants multi-talk controls on channels the user does not own.
     */
    public static int DEFAULT_LEVEL = 80;

    // core view
    private DrawerLayout drawerLayout;
    private LeftDrawerView leftDrawer;
    private RightDrawerView rightDrawer;

    // video view
    private VideoView videoView;
    private VideoView videoContainer2;
    private ImageView avatarIcon;
    private ImageView idleImage;
    private ImageView videoRecordIcon;

    private ImageButton multiToggleButton, multiPushButton, multiLockButton;
    private ImageButton pttButton, audioButton, voxButton;
    private ImageView ledA, ledB, ledC, ledOne;
    private ImageView coverA, coverB, coverC, coverOne;
    private ImageButton coverLockButton;
    private ImageButton ctrlButtonA, ctrlButtonB, ctrlButtonC, slotOneButton;
    private ImageButton callImageButton;
    private Button callButton;
    private Button cancelButton;

    private int audioPermissionState;
    private int cameraPermission;

    public View contentView;

    private FrameLayout alertLayout;
    private FrameLayout containerLayout;
    private FrameLayout channelLayout;

    FrameLayout loadingFrame;
    private View channelBarLayout, videoContainer;

    private ImageView statusImage;

    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private ImageView channelIconView;
    private long lastLatency;

    @Override
    public void onMemberStatusChanged(final ProPttChannel channel, final String memberId) {
        super.onMemberStatusChanged(channel, memberId);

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
    public void onUpdate(final ProPttChannel channel, final boolean isDelete) {
        runOnUiThread(() -> {
            try {
                throw null;
            } catch (Exception err) {
                err.getStackTrace();
            }
        });
    }

    @Override
    public void onMemberEvent(final ProPttChannel channel, final String memberId, final String memberName, final int totalCount) {
        super.onMemberEvent(channel, memberId, memberName, totalCount);
        DLog.log(logTag, "onJoined => channel : " + channel + ", memberID : " + memberId + ", memberName :" + memberName + ", totalUserCount : " + totalCount);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rightDrawer != null) {
                        rightDrawer.refreshChannelList();
                    }

                    // Level and locker info are redrawn only when the event belongs to the channel
                    // in the selected slot. Events from background slots refresh only the drawer
                    // list.
                    if (channel != null && currentSlotType == channel.getSlotType()) {
                        showLevel(channel.getMemberList().size());
                        showLockerInfo(channel, channelManager.getPendingCountValue());

                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });

    }

    @Override
    public void onChannelEvent(final VideoChannelController videoController, final String eventType, final int id) {
        super.onChannelEvent(videoController, eventType, id);
    }

    @Override
    public void onVideoShareEvent(final VideoChannelController videoShare, final int event) {
        super.onVideoShareEvent(videoShare, event);
    }

    @Override
    public void onVideoShareUpdated(final VideoChannelController channelShareController) {
        super.onVideoShareUpdated(channelShareController);
    }

    public void showLeftDrawer() {
        try {
            drawerLayout.G(leftDrawer);
            drawerLayout.d(rightDrawer);
        } catch (Exception err) {
            err.getStackTrace();
        }
    }

    public void showRightDrawer() {
        try {
            drawerLayout.G(rightDrawer);
            drawerLayout.d(leftDrawer);

        } catch (Exception err) {
            err.getStackTrace();
        }
    }

    // Moves the foreground to the given slot and refreshes the slot, video, vox and multi-talk controls.
    public void changeSlot(int slotType, boolean isTouched) {

        DLog.log(logTag, "onSlotChange slotType : " + slotType);
        boolean oldConnectionStatus = false;
        // This must be read while currentSlotType still names the previous slot. It is used both
        // to release that slot and to redraw its control button.
        ProPttChannel oldChannel = channelManager.getChannelAt(currentSlotType);
        // release the previous slot's channel when switching to another slot
        if (currentSlotType != slotType) {

            if (oldChannel != null) {

                oldConnectionStatus = oldChannel.isConnected();
                oldChannel.setCurrent(false);
                oldChannel.setStatus(false, oldChannel.getStatusInfo());

                // The old channel's video controller, if any, gives up video and audio focus so it
                // does not compete with the controller of the new slot.
                VideoChannelController oldVideoController = (VideoChannelController) channelManager.getVideoControllers().get(oldChannel.getChannelId());

                if (oldVideoController != null) {
                    oldVideoController.setVideoFocus(false);
                    oldVideoController.setAudioFocus(false);

                }
            }

        } else {
            // When the slot is reselected, the channel keeps its focus and current flag. Its
            // connection state is still read so that the redraw below uses the live status.
            if (oldChannel != null) {

                oldConnectionStatus = oldChannel.isConnected();
            }
        }

        // 2. 先把舊 slot check 取消
        switch (currentSlotType) {
            case 0:// A
                ledA.setSelected(false);
                coverA.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelName() != "") {

                    if (oldChannel.getLatency() != "") {
                        ctrlButtonA.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_a_connect : R.drawable.selector_ctrl_a_discon);
                    }
                }

                ctrlButtonA.setSelected(false);
                break;

            case 1:// B
                ledB.setSelected(false);
                coverB.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelName() != "") {

                    if (oldChannel.getLatency() != "") {
                        ctrlButtonB.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_b_connect : R.drawable.selector_ctrl_b_discon);
                    }
                }
                ctrlButtonB.setSelected(false);
                break;
            case 2:// C
                ledC.setSelected(false);
                coverC.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelName() != "") {

                    if (oldChannel.getLatency() != "") {
                        ctrlButtonC.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_c_connect : R.drawable.selector_ctrl_c_discon);
                    }
                }
                ctrlButtonC.setSelected(false);
                break;
            case 3:// ONE
                ledOne.setSelected(false);
                coverOne.setSelected(false);

                if (oldChannel != null && oldChannel.getChannelName() != "") {

                    if (oldChannel.getLatency() != "") {
                        slotOneButton.setImageResource(oldConnectionStatus ? R.drawable.selector_ctrl_one_connect : R.drawable.selector_ctrl_one_discon);
                    }
                }
                slotOneButton.setSelected(false);

                break;
            default:
                break;
        }

        ProPttChannel channel = channelManager.getChannelAt(slotType);

        if (channel != null && channel.isAudioAvailable()) {
            // A null audio mode is treated the same as "1" (enabled). With any other value on an
            // audio-capable channel, the button keeps whatever enabled state it had before.
            if (deviceSettings.getAudioMode() == null || (deviceSettings.getAudioMode() != null && deviceSettings.getAudioMode().equals("1"))) {
                audioButton.setEnabled(true);

            }

        } else {
            audioButton.setEnabled(false);
        }

        boolean connectionStatus;

        if (channel != null) {
            // show video link
            VideoChannelController videoController = (VideoChannelController) channelManager.getVideoControllers().get(channel.getChannelId());

            if (videoController != null) {

                // With video share enabled, a shared-but-not-playing video falls back to the
                // content view. Without it, the video area stays open showing the idle image and a
                // play icon.
                if (channelManager.isVideoShareEnabled()) {
                    if (!videoController.isVideoShareOpen()) {

                        DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_CLOSE");
                        channelManager.cancelVideoSubscription();

                        videoContainer.setVisibility(View.GONE);

                        boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;

                        if (videoStatus) {
                            videoContainer2.setVisibility(View.GONE);
                        }

                        contentView.setVisibility(View.VISIBLE);
                        channelBarLayout.setVisibility(View.VISIBLE);

                        videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                        videoRecordIcon.setEnabled(false);

                    } else {

                        // Any existing subscription is cancelled before this controller takes
                        // video and audio focus, so only one video stream is subscribed at a time.
                        channelManager.cancelVideoSubscription();
                        videoController.setVideoFocus(true);
                        videoController.setAudioFocus(true);

                        videoContainer.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.GONE);

                        // Orientation comes from the system resources rather than this activity.
                        // The channel bar is hidden only in portrait, where the video area
                        // replaces it.
                        Configuration mConfiguration = Resources.getSystem().getConfiguration();

                        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            channelBarLayout.setVisibility(View.GONE);
                        }

                        if (videoController.isVideoPlaying()) {

                            DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_PLAYING");
                            avatarIcon.setImageResource(R.drawable.video_ver_stop_n);

                            // A null record mode is treated as "1". Recording becomes available
                            // only while shared video is actually playing.
                            if (deviceSettings.getRecordMode() == null || (deviceSettings.getRecordMode() != null && deviceSettings.getRecordMode().equals("1"))) {
                                videoRecordIcon.setEnabled(true);
                            }

                            // videoView is moved into videoContainer2 only when the container is
                            // not already visible. This avoids detaching and re-adding a view that
                            // is already playing there.
                            if (videoContainer2.getVisibility() != View.VISIBLE) {
                                videoContainer2.setVisibility(View.VISIBLE);
                                videoContainer2.removeAllViews();
                                videoContainer2.addView(videoView);
                            }

                            idleImage.setVisibility(View.GONE);

                            if (!videoController.isRecording()) {
                                videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            } else {
                                videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
                            }

                        } else {

                            channelManager.cancelVideoSubscription();

                            videoContainer.setVisibility(View.GONE);

                            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                            if (videoStatus) {
                                videoContainer2.setVisibility(View.GONE);

                            }
                            idleImage.setVisibility(View.VISIBLE);

                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);

                            videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            videoRecordIcon.setEnabled(false);
                        }
                    }

                } else {

                    if (!videoController.isVideoShareOpen()) {
                        DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_CLOSE");
                        channelManager.cancelVideoSubscription();

                        videoContainer.setVisibility(View.GONE);

                        boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                        if (videoStatus) {
                            videoContainer2.setVisibility(View.GONE);
                        }
                        contentView.setVisibility(View.VISIBLE);
                        channelBarLayout.setVisibility(View.VISIBLE);

                        videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                        videoRecordIcon.setEnabled(false);

                    } else {
                        channelManager.cancelVideoSubscription();
                        videoController.setVideoFocus(true);
                        videoController.setAudioFocus(true);

                        videoContainer.setVisibility(View.VISIBLE);
                        contentView.setVisibility(View.GONE);

                        Configuration mConfiguration = Resources.getSystem().getConfiguration();

                        if (mConfiguration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            channelBarLayout.setVisibility(View.GONE);
                        }

                        if (!videoController.isVideoPlaying()) {

                            DLog.log(logTag, "onSlotChange => videoShareStatus =" + " VIDEO_SHARE_STOP");
                            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                            if (videoStatus) {
                                videoContainer2.setVisibility(View.GONE);
                            }

                            idleImage.setVisibility(View.VISIBLE);

                            avatarIcon.setImageResource(R.drawable.video_ver_play_n);
                            videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            videoRecordIcon.setEnabled(false);

                        } else {
                            DLog.log(logTag, "onSlotChange => videoShareStatus = " + "VIDEO_SHARE_PLAYING");
                            avatarIcon.setImageResource(R.drawable.video_ver_stop_n);

                            if (deviceSettings.getRecordMode() == null || (deviceSettings.getRecordMode() != null && deviceSettings.getRecordMode().equals("1"))) {
                                videoRecordIcon.setEnabled(true);
                            }

                            // Same re-parenting guard as in the video-share-enabled branch.
                            if (videoContainer2.getVisibility() != View.VISIBLE) {
                                videoContainer2.setVisibility(View.VISIBLE);
                                videoContainer2.removeAllViews();
                                videoContainer2.addView(videoView);
                            }

                            idleImage.setVisibility(View.GONE);

                            if (!videoController.isRecording()) {
                                videoRecordIcon.setImageResource(R.drawable.selector_btn_ver_rec);
                            } else {
                                videoRecordIcon.setImageResource(R.drawable.video_ver_rec_stop_n);
                            }
                        }
                    }
                }

            } else {

                channelManager.cancelVideoSubscription();

                videoContainer.setVisibility(View.GONE);

                boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
                if (videoStatus) {
                    videoContainer2.setVisibility(View.GONE);
                }

                contentView.setVisibility(View.VISIBLE);
                channelBarLayout.setVisibility(View.VISIBLE);
            }

            // Key events are not routed to this activity on the TELO_TE390 brand. Channel and
            // member events are still registered for all devices.
            if (!Build.BRAND.equals("TELO_TE390")) {
                channel.setKeyListener(this);
            }

            channel.setChannelListener(this);
            channel.setMemberListener(this);
            connectionStatus = channel.isConnected();

            // The notifier follows the newly selected channel even when that channel is
            // disconnected.
            PttNotifier.getInstance(this).setChannel(channel);

            channel.setCurrent(true);

            if (connectionStatus) {
                // Vox and cancel controls are usable only for a connected channel while the vox
                // preference is not VOX_OFF.
                if (preferences.getVoxMode() != PttPreferences.VoxType.VOX_OFF) {
                    voxButton.setEnabled(true);

                    cancelButton.setEnabled(true);
                    cancelButton.setTextColor(getResources().getColor(R.color.main_bottom_pressed));

                    if (channel.isVoxEnabled()) {

                        // From API 23, runtime permission is checked, and vox needs both
                        // RECORD_AUDIO and CAMERA. If either is missing, vox is switched off on
                        // the channel before permissions are requested, so the stored state
                        // matches the unselected button.
                        if (Build.VERSION.SDK_INT >= 23) {

                            audioPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                            cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

                            if ((audioPermissionState != PackageManager.PERMISSION_GRANTED) || (cameraPermission != PackageManager.PERMISSION_GRANTED)) {
                                channel.setVoxEnabled(false);
                                requestMediaPermissions();
                            } else {
                                voxButton.setSelected(true);
                                cancelButton.setSelected(true);
                                cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
                                voxController.setVoxEnabled(true);
                            }

                        } else {

                            voxButton.setSelected(true);
                            voxController.setVoxEnabled(true);
                            cancelButton.setSelected(true);
                            cancelButton.setTextColor(getResources().getColor(R.color.skyblue_color));
                        }

                    } else {
                        voxButton.setSelected(false);
                        voxController.setVoxEnabled(false);
                        cancelButton.setSelected(false);
                    }

                } else {
                    voxButton.setEnabled(false);
                    voxButton.setSelected(false);

                    cancelButton.setEnabled(false);
                    cancelButton.setSelected(false);
                    cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
                }

            } else {
                voxButton.setEnabled(false);
                voxButton.setSelected(false);
                voxController.setVoxEnabled(false);

                cancelButton.setEnabled(false);
                cancelButton.setSelected(false);
                cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
            }

            // Multi-talk needs all three conditions: the user owns the channel or has level
            // DEFAULT_LEVEL (80), the channel restriction is not "1", and multi-talk is enabled in
            // the manager.
            if ((channelManager.getAccount().getUserId().equals(channel.getOwnerId()) || channelManager.getAccount().getLevel() == DEFAULT_LEVEL)
                    && !channel.getRestricted().equals("1") && channelManager.isMultiTalkEnabled()) {

                multiPushButton.setEnabled(true);
                multiToggleButton.setEnabled(true);

                if (preferences.getPlayMode() == PttPreferences.PlayMode.VOIP) {
                    multiPushButton.setImageResource(R.drawable.multi_push_un);
                    multiToggleButton.setImageResource(R.drawable.multi_toggle_un);
                    // The tag mirrors the drawable id so the current button image can be read back
                    // later; keep the tag and the image in step.
                    multiPushButton.setTag(R.drawable.multi_push_un);
                    multiToggleButton.setTag(R.drawable.multi_toggle_un);

                } else {
                    multiPushButton.setImageResource(R.drawable.multi_push_d);
                    multiToggleButton.setImageResource(R.drawable.multi_toggle_d);
                    multiPushButton.setTag(R.drawable.multi_push_d);
                    multiToggleButton.setTag(R.drawable.multi_toggle_d);
                }

            } else {
                multiPushButton.setEnabled(false);
                multiToggleButton.setEnabled(false);
                multiPushButton.setTag(R.drawable.multi_push_disable);
                multiToggleButton.setTag(R.drawable.multi_toggle_disable);
                multiPushButton.setImageResource(R.drawable.multi_push_disable);
                multiToggleButton.setImageResource(R.drawable.multi_toggle_disable);
            }

        } else {

            boolean videoStatus = (videoContainer2.getVisibility() == View.GONE) ? false : true;
            videoContainer.setVisibility(View.GONE);
            if (videoStatus) {
                videoContainer2.setVisibility(View.GONE);
            }

            contentView.setVisibility(View.VISIBLE);
            channelBarLayout.setVisibility(View.VISIBLE);

            voxButton.setEnabled(false);
            voxButton.setSelected(false);

            voxController.setVoxEnabled(false);
            cancelButton.setEnabled(false);
            cancelButton.setSelected(false);
            cancelButton.setTextColor(getResources().getColor(R.color.disable_text));
            connectionStatus = false;
        }

        switch (slotType) {
            case 0:// A
                ledA.setSelected(true);
                coverA.setSelected(true);
                ctrlButtonA.setImageResource(connectionStatus ? R.drawable.selector_ctrl_a_connect : R.drawable.selector_ctrl_a_discon);
                ctrlButtonA.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_a);

                break;
            case 1:// B
                ledB.setSelected(true);
                coverB.setSelected(true);
                ctrlButtonB.setImageResource(connectionStatus ? R.drawable.selector_ctrl_b_connect : R.drawable.selector_ctrl_b_discon);
                ctrlButtonB.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_b);
                break;
            case 2:// C
                ledC.setSelected(true);
                coverC.setSelected(true);
                ctrlButtonC.setImageResource(connectionStatus ? R.drawable.selector_ctrl_c_connect : R.drawable.selector_ctrl_c_discon);
                ctrlButtonC.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_c);
                break;
            case 3:// ONE
                ledOne.setSelected(true);
                coverOne.setSelected(true);
                slotOneButton.setImageResource(connectionStatus ? R.drawable.selector_ctrl_one_connect : R.drawable.selector_ctrl_one_discon);
                slotOneButton.setSelected(true);
                channelIconView.setImageResource(R.drawable.window_ch_one);
                // Only slot ONE applies the lock-channel setting, and only "0" disables the lock
                // buttons. Nothing here re-enables them when another slot is selected.
                if (deviceSettings.getLockChannel() != null && deviceSettings.getLockChannel().equals("0")) {
                    coverLockButton.setEnabled(false);
                    multiLockButton.setEnabled(false);
                    coverLockButton.setImageResource(R.drawable.cover_lock_disable);
                    multiLockButton.setImageResource(R.drawable.multi_lock_disable);
                }
                break;
            default:
                break;
        }

        DLog.log(logTag, "changedByTouch : " + isTouched + " currentSlotType : " + currentSlotType + " slotType : " + slotType);

        // The slot handler is notified only for a user touch that actually changes the slot.
        // Programmatic changes, and taps on the already selected slot, do not reach it.
        if ((isTouched) && (currentSlotType != slotType)) {
            slotEventHandler.onSlotSelected(slotType, channel);
        }

        // currentSlotType is updated only here, after the old slot is torn down and after the
        // touch check above. Both of those read the previous value, so moving this assignment
        // earlier would skip deselecting the old slot and suppress onSlotSelected.
        currentSlotType = slotType;

        // The previous foreground channel must be read before setForegroundChannelValue replaces
        // it. In dark mode it is left in the foreground and its saved status is not touched.
        ProPttChannel ref = channelManager.getForegroundChannel();
        if (ref != null && !channelManager.isDarkModeEnabled()) {

            ref.setForeground(false);

            // The saved slot status records the old foreground channel as not foreground, together
            // with its current connection, vox and monitoring flags.
            preferences.saveSlotStatus(ref.getSlotType(), ref.getChannelId(), ref.isConnected(), false, ref.isVoxEnabled(),
                    ref.isMonitoring());

            // A talk in state 2 or 3 on the old foreground channel is released, so it does not
            // keep going after the channel leaves the foreground.
            if (ref.getTalkState() == 2 || ref.getTalkState() == 3) {
                ref.releaseTalk();
            }
        }

        channelManager.setForegroundChannelValue(channel);

        if (channel != null) {

            // Foreground status is saved and set only for a connected channel. A disconnected
            // channel becomes the foreground value in the manager but gets no saved foreground
            // flag and no name or latency refresh.
            if (channel.isConnected()) {

                PttPreferences.getInstance(this).saveSlotStatus(slotType, channel.getChannelId(), channel.isConnected(), true, channel.isVoxEnabled(), channel.isMonitoring());
                channel.setForeground(true);

                onChannelChanged(channel, channel.getChannelName());
                showLatency(channel, channel.getLatency());
            }

        } else {

            // With no channel in the slot, the loading and container frames are hidden and the
            // channel layout is shown instead.
            loadingFrame.setVisibility(View.GONE);
            containerLayout.setVisibility(View.GONE);

            channelLayout.setVisibility(View.VISIBLE);

        }

        showForegroundChannelInfo(channel);
        rightDrawer.showChannelSlot(currentSlotType);
        rightDrawer.refreshChannelList();

        // call button status
        if (channel != null) {
            callImageButton.setSelected(channel.isInCall());
            callButton.setSelected(channel.isInCall());

            // The in-call text colour is applied only while the call button is enabled, so a
            // disabled button keeps its disabled colour.
            if (callButton.isEnabled()) {
                callButton.setTextColor(channel.isInCall() ? getResources().getColor(R.color.skyblue_color) : getResources().getColor(R.color.main_bottom_pressed));
            }
        }

        preferences.setSelectedSlotType(slotType);

        // The sensor is turned off when there is no foreground channel or its talk state is 0.
        // Otherwise an active talk keeps the listener registered.
        if (channelManager.getForegroundChannel() == null || channelManager.getForegroundChannel().getTalkState() == 0) {
            channelManager.setSensorActive(false);
            sensorManager.unregisterListener(sensorListener);
        }

        // The floating window is refreshed from the manager's foreground value, which was set
        // above, including a null value for an empty slot.
        if (preferences.isFloatingPtt()) {

            refreshFloatWindow(channelManager.getForegroundChannel());
        }

    }
}
