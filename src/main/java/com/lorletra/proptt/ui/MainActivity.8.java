package com.lorletra.proptt.ui;

import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import com.lorletra.proptt.R;
import com.lorletra.propttsdk.media.view.VideoView;
import com.lorletra.propttsdk.utils.DLog;
import app.adapter.BuddyAdapter;
import app.model.OneToOneChat;
import app.model.ProPttChannel;
import app.model.VideoChannelController;
import app.util2.ActivityTracker;
import java.util.Deque;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {
    public static int DEFAULT_LEVEL = 80;

    private ImageButton coverLockButton;
    public View contentView;
    private ImageButton multiLockButton;
    private View channelBarLayout;
    private View videoContainer;
    private RelativeLayout rootLayout;
    private LeftDrawerView leftDrawer;
    private VideoView localVideoView;
    private VideoView videoContainer2;
    private VideoView videoView;
    private SurfaceView localSurface;
    private DrawerLayout drawerLayout;
    private long lastSecondMillis = 0;

    /**
     * 마스터락 if문 조건 비교용
     */
    private String currentChannelId;

    private ImageView statusImage;
    public View contentView2;
    private ImageButton recentButton;

    /**
     * 카메라
     */
    private ImageButton cameraButton;

    private float lastLevel;

    /**
     * 카메라 전환
     */
    private ImageButton cameraFlipButton;

    private ImageButton favoriteButton;
    private final int defaultRequestCode;
    private final int defaultTimeout;
    private float dragStartX = 0;
    private Deque pendingQueue;
    private int lastSampleRate = 0;
    Handler uiHandler3;
    Runnable refreshTask;

    /**
     * 비디오 중단
     */
    @Override
    public void onVideoUnshared(final ProPttChannel channel, final int targetMember, String sessionId, int iRet) {
        super.onVideoUnshared(channel, targetMember, sessionId, iRet);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup is by the channel that stopped sharing, not the current channel;
                    // c is null when that channel has no entry in the shared video map, and every
                    // member-mode branch then does nothing.
                    VideoChannelController c = (VideoChannelController) prefs.getSharedVideoChannels().get(channel.getChannelId());

                    ProPttChannel target = prefs.getCurrentChannel();
                    if (prefs.isMemberMode()) {
                        if (target != null && c != null && c.getTargetMember() == targetMember) {
                            // Sharing is allowed when the permission is null (not set) or exactly
                            // "1"; any other value leaves the camera buttons as they were.
                            if (pttManager.getVideoSharePermission() == null || pttManager.getVideoSharePermission() != null && pttManager.getVideoSharePermission().equals("1")) {
                                cameraButton.setEnabled(true);
                                // The flip button is enabled only while the channel is connected
                                // and the camera button is selected, so it never comes back on by
                                // itself after sharing stops.
                                cameraFlipButton.setEnabled(target.isConnected() && cameraButton.isSelected());
                            }
                        }
                    } else {
                        // Channel ids are compared with != here and in the checks below, so
                        // getChannelId() must return a primitive int for this to compare values;
                        // line 260 stores it in an int, which holds when it does.
                        if (target == null || channel.getChannelId() != target.getChannelId()) {
                        } else {
                            if (pttManager.getVideoSharePermission() == null || pttManager.getVideoSharePermission() != null && pttManager.getVideoSharePermission().equals("1")) {
                                cameraButton.setEnabled(true);
                                cameraFlipButton.setEnabled(target.isConnected() && cameraButton.isSelected());

                            }
                        }
                    }

                    DLog.log(logTag, "onVideoUnshared repository.getSharedVideoChannels().size() : " + prefs.getSharedVideoChannels().size());

                    if (prefs.isMemberMode() == false) {
                        // 기기 모드
                        if (prefs.getSharedVideoChannels().size() == 0) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
                        } else if (pttManager.getOperationMode() == null || prefs.getAccount().getLevel() == DEFAULT_LEVEL
                                || pttManager.getOperationMode() != null && !pttManager.getOperationMode().equals("0")
                                && !pttManager.getOperationMode().equals("3")) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
                        }
                        if (buddyAdapter != null) {
                            buddyAdapter.notifyDataSetChanged();

                            // In device mode the action button stays off while a shared video
                            // entry still exists for this channel, even if the channel is
                            // connected.
                            if (channel.isConnected() == false || c != null) {
                                actionButton.setEnabled(false);
                            } else {
                                if (channel != null && channel.isConnected()) {
                                    // The action button is on only for a null mode or a mode other
                                    // than "0" and "2"; note this list differs from the "0"/"3"
                                    // list used for the badge.
                                    if (pttManager.getOperationMode() == null || pttManager.getOperationMode() != null
                                            && !pttManager.getOperationMode().equals("0") && !pttManager.getOperationMode().equals("2")) {
                                        actionButton.setEnabled(true);
                                    } else {
                                        actionButton.setEnabled(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // 멤버 모드
                        if (prefs.getSharedMemberVideoChannels().size() == 0) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.GONE);
                        } else if (pttManager.getOperationMode() == null || prefs.getAccount().getLevel() == DEFAULT_LEVEL
                                || pttManager.getOperationMode() != null && !pttManager.getOperationMode().equals("0")
                                && !pttManager.getOperationMode().equals("3")) {
                            findViewById(R.id.video_share_new_badge).setVisibility(View.VISIBLE);
                        }
                        if (buddyAdapter != null) {
                            buddyAdapter.notifyDataSetChanged();

                            // Member mode checks only the connection here, not whether a shared
                            // entry remains.
                            if (channel.isConnected() == false) {
                                actionButton.setEnabled(false);
                            } else {
                                if (channel != null && channel.isConnected()) {
                                    if (pttManager.getOperationMode() == null || pttManager.getOperationMode() != null
                                            && !pttManager.getOperationMode().equals("0") && !pttManager.getOperationMode().equals("2")) {
                                        actionButton.setEnabled(true);
                                    } else {
                                        actionButton.setEnabled(false);
                                    }
                                }
                            }
                        }

                    }
                    // The video panes are hidden and the channel UI restored only for the matching
                    // target member (member mode) or the current channel (device mode), so
                    // unrelated channels stopping their video don't collapse the view.
                    if (prefs.isMemberMode()) {
                        if (target != null && c != null && c.getTargetMember() == targetMember) {
                            videoContainer.setVisibility(View.GONE);
                            if (videoContainer2.getVisibility() != View.GONE){
                                videoContainer2.setVisibility(View.GONE);
                            }
                            contentView.setVisibility(View.VISIBLE);
                            channelBarLayout.setVisibility(View.VISIBLE);


                        }
                    } else {
                        if (target == null) {
                        } else {
                            if (channel == null || channel.getChannelId() != target.getChannelId()) {
                            } else {
                                videoContainer.setVisibility(View.GONE);
                                if (videoContainer2.getVisibility() != View.GONE) {
                                    videoContainer2.setVisibility(View.GONE);
                                }
                                contentView.setVisibility(View.VISIBLE);
                                channelBarLayout.setVisibility(View.VISIBLE);

                            }
                        }
                    }

                    // The toast is shown only while this activity is on top of the tracker's
                    // stack, so the message does not appear over other screens.
                    if (ActivityTracker.getInstance().getTopActivity() instanceof MainActivity) {
                        if (prefs.isMemberMode()) {
                            if (target != null && c != null && c.getTargetMember() == targetMember) {
                                // 카메라 전송이 중단되었습니다.
                                Toast.makeText(MainActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (target == null) {
                            } else {
                                if (channel == null || channel.getChannelId() != target.getChannelId()) {
                                } else {
                                    // 카메라 전송이 중단되었습니다.
                                    Toast.makeText(MainActivity.this, getString(R.string.EndedVideoSharing), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the UI updates above is swallowed here, so a failure part
                    // way leaves the remaining steps undone.
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * 마스터락변경
     */
    @Override
    public void onUserLockChanged(final ProPttChannel channel, int masterLock, final String status, final int owner, final String channelId, final String statusText) {
        super.onUserLockChanged(channel, masterLock, status, owner, channelId, statusText);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // currentChannelId may be null; calling equals on channelId keeps that case
                    // from throwing and sends it to the else branch, but a null channelId throws
                    // and is swallowed below.
                    if (channelId.equals(currentChannelId)) {
                        // The cover icon changes only when the channel is in the foreground and
                        // masterLock is 0.
                        if (channel.isForeground() && masterLock == 0) {
                            coverLockButton.setImageResource(R.drawable.cover_lock_by_me);
                        }
                        // The drawer is locked closed whenever the lock change is for the current
                        // channel.
                        drawerLayout.requestDisallowInterceptTouchEvent(true);
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                        if (prefs.isScreenSyncEnabled()) {
                            ProPttChannel curChannel = prefs.getCurrentChannel();
                            // With screen sync on, the screen follows the current channel's slot
                            // type, and switches only when that differs from currentMode.
                            if (curChannel != null && curChannel.getSlotType() != currentMode) {
                                switchScreenMode(curChannel.getSlotType());
                            }
                        }
                    } else {

                        // A channel of type "1" takes slot 3 only while that slot is empty; this
                        // activity is registered as its state, lock and update listener so later
                        // events reach it.
                        if (channel.getChannelType().equals("1") && (prefs.getSlotChannel(3) == null)) {
                            prefs.setSlotChannel(3, channel);
                            channel.setStateListener(MainActivity.this);
                            channel.setLockListener(MainActivity.this);
                            channel.setUpdateListener(MainActivity.this);
                            // When slot 3 is already on screen it is redrawn through
                            // switchScreenMode; otherwise only the cover state is refreshed.
                            if (currentMode == 3) {
                                switchScreenMode(currentMode);
                            } else {
                                updateCoverState(channel);
                            }
                        }

                        boolean bDeviceLocked = false;
                        // KeyguardManager.isDeviceLocked exists from API 22 (LOLLIPOP_MR1); older
                        // devices rely on the keyguard state alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            bDeviceLocked = keyguardManager.isDeviceLocked() || keyguardManager.isKeyguardLocked();
                        } else {
                            bDeviceLocked = keyguardManager.isKeyguardLocked();
                        }
                        if (bDeviceLocked) {
                            switchScreenMode(channel.getSlotType());
                        }
                    }

                    ProPttChannel curChannel = prefs.getCurrentChannel();
                    if (curChannel != null) {
                        int targetId = channel.getChannelId();
                        int curChannelId = curChannel.getChannelId();

                        if (curChannelId == targetId) {
                            if (userInfo.isVoiceLevelEnabled()) {
                                // && binds tighter than ||, so this passes when keep-alive is off,
                                // or when the lock status is 4 with keep-alive on and the preview
                                // hidden.
                                if (!channel.getKeepAlive() || channel.getNormalLockStatus() == 4 && channel.getKeepAlive() && userInfo.isPreviewHidden()) {
                                    // This is true when exactly one of playing and recording is
                                    // active; then the drag start, pending queue and refresh task
                                    // are reset.
                                    if (channel.isPlaying() && !channel.isRecording() || !channel.isPlaying() && channel.isRecording()) {
                                        dragStartX = 0;
                                        pendingQueue.clear();
                                        // A delay of 0 queues refreshTask on uiHandler3 after the
                                        // current message instead of running it inline.
                                        uiHandler3.postDelayed(refreshTask, 0);
                                    }
                                    lastSecondMillis = 0;
                                }
                            }

                        }

                        // getLastStatus and getStatusText are trimmed without a null check; a null
                        // value throws here, and the exception is swallowed, so showLockerInfo is
                        // skipped.
                        String strLastStatus = channel.getLastStatus().trim();
                        String strStatusText = channel.getStatusText().trim();

                        int normalLockStatus = channel.getNormalLockStatus();
                        int m2Status = channel.getMasterLock();

                        // The "empty" other-lock icons are set only when both lock values are 4,
                        // the channel is both recording and playing, and both status strings are
                        // non-blank after trimming.
                        if (normalLockStatus == 4) {
                            if (m2Status == 4) {
                                if (channel.isRecording() && channel.isPlaying()) {
                                    if (strLastStatus.length() > 0 && strStatusText.length() > 0) {
                                        coverLockButton.setImageResource(R.drawable.cover_lock_by_other_empty);
                                        multiLockButton.setImageResource(R.drawable.multi_lock_by_other_empty);
                                    }
                                }
                            }
                        }
                    }


                    showLockerInfo(channel, masterLock);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * 상태바가 다시 보이도록 전체 화면 해제
     */
    @Override
    public void applyFullscreen() {
        try {
            // From API 21 (LOLLIPOP) only the proximity lock is released; the window flag and
            // alpha work below runs only on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                releaseProximityLock();
            } else {
                // attrs is read before the flags change and written back 100 ms later with alpha
                // 1.0, restoring full opacity after the flags take effect.
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // The 100 ms delay lets the window apply the fullscreen flag changes before the
                // video views are re-shown.
                rootLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            attrs.alpha = 1.0f;
                            getWindow().setAttributes(attrs);

                            ProPttChannel curChannel = prefs.getCurrentChannel();
                            if (curChannel != null) {
                                if (curChannel.getNormalLockStatus() == 4) {
                                    if (curChannel.getKeepAlive()) {
                                        if (userInfo.isPreviewHidden()) {
                                            // The local preview is touched only when lock status
                                            // is 4 with keep-alive on; userInfo.isPreviewHidden
                                            // decides GONE or VISIBLE.
                                            localVideoView.setVisibility(View.GONE);
                                        } else {
                                            localVideoView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                }
                            }

                            if (curChannel != null) {

                                VideoChannelController videoChannel = (VideoChannelController) prefs.getSharedVideoChannels().get(curChannel.getChannelId());
                                if (videoChannel != null) {
                                    if (videoChannel.isActive()) {
                                        // The remote video view is re-attached only when the pane
                                        // is not already visible, so repeated calls do not remove
                                        // and re-add a view that is already playing.
                                        if (videoContainer2.getVisibility() != View.VISIBLE) {
                                            videoContainer2.setVisibility(View.VISIBLE);

                                            //비디오 뷰 세팅
                                            videoContainer2.removeAllViews();
                                            videoContainer2.addView(videoView);
                                        }
                                    } else {
                                        if (videoContainer2.getVisibility() != View.GONE) {
                                            videoContainer2.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 100);
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onVideoRotated(VideoChannelController channel, final int targetMember, byte[] bytes, int r, long width, int height) {
        try {
            // 값 저장
            lastSampleRate = channel.getOrientation();

            // UI 업데이트
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 카메라 방향에 따라 회전
                        videoContainer2.setRotation(lastSampleRate);

                        // videoContainer의 실제 크기
                        int w = videoContainer.getMeasuredWidth();
                        int h = videoContainer.getMeasuredHeight();

                        // 회전 각도에 따라 가로/세로 교체 및 위치 조정
                        if (lastSampleRate == 90 || lastSampleRate == 270) {
                            // 가로/세로 교체
                            ViewGroup.LayoutParams vlp = videoContainer2.getLayoutParams();
                            vlp.width  = h;  // 교체
                            vlp.height = w;
                            videoContainer2.setLayoutParams(vlp);

                            // x 위치 조정
                            float scaledWidth = h
                                    + ((w - h) / 2.0f);
                            float newX = w - scaledWidth;
                            videoContainer2.setX(newX);
                        } else {
                            ViewGroup.LayoutParams vlp = videoContainer2.getLayoutParams();
                            vlp.width  = w;
                            vlp.height = h;
                            videoContainer2.setX(0);
                            videoContainer2.setLayoutParams(vlp);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onSessionUpdated(final OneToOneChat chat, String sessionId, String roomId, String message) {
        // The super call runs on the caller's thread; only the badge update is moved to the UI
        // thread.
        super.onSessionUpdated(chat, sessionId, roomId, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateChatBadge();
            }
        });
    }

    /**
     * 현재 화면 모드 변경
     */
    public void switchScreenMode(final int screenMode) {
        try {
            // The second argument to changeSlot is always true from this path, and its exceptions
            // are swallowed.
            changeSlot(screenMode, true);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
