/*
 * Runs a floating push-to-talk button as an overlay window service. onCreate inflates a layout,
 * places it with WindowManager at a saved position, and wires two touch paths: one on the channel
 * label drags the window or, on a tap, opens an app screen, and one on the icon requests or
 * releases the talk lock. Icon state lives in both the image and its view tag, which holds a
 * drawable id that is read back to redraw the icon. Lock broadcasts, onStartCommand and the public
 * Activity-taking methods, which callers reach through LocalBinder, keep the icon and labels in
 * step with the foreground channel from the shared repository. The static lock helpers can run
 * without a window and touch the icon only if one exists.
 */
package com.lorletra.proptt.service;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.propttsdk.utils.DLog;

import app.model.ProPttChannel;
import app.model.ProPttClient;

import app.model2.PttPreferences;
import app.model2.PTTRepository2;
import app.model2.UserProfile;

/**
 * Methods called from outside take an Activity and post their view work with runOnUiThread, so
 * every change to the overlay's views happens on the UI thread.
 */
public class FloatWindow extends Service {
    /**
     * Log tag passed to DLog.
     */
    public final String tag = this.getClass().getSimpleName();
    public WindowManager windowManager;
    /**
     * Root of the overlay window. onDestroy sets it back to null, and most methods check that
     * before touching the window.
     */
    public View floatView;
    private LinearLayout infoLayout;
    /**
     * Static so the static lock helpers can reach it through showIcon. Its tag holds the drawable
     * id last passed to setTag, read back as an Integer for the glow and the restore on the
     * label's touch.
     */
    private static ImageView floatImage;
    private TextView infoText, topLockerName, bottomLockerName;
    /**
     * Shared by the drag, the magnetic snap and every updateViewLayout call, so its x and y are
     * always the window's current position.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Raw touch point and window position captured at ACTION_DOWN on the label. ACTION_MOVE
     * offsets the window by the finger's travel from these points.
     */
    float touchStartX, touchStartY;
    int windowStartX, windowStartY;
    /**
     * Set in onCreate and read by the instance methods and the receiver. The static lock helpers
     * fetch the repository themselves.
     */
    protected static PttPreferences config;
    protected static PTTRepository2 session;
    /**
     * True from ACTION_DOWN until the window has moved 10 px or more on either axis. The label's
     * click handler acts only while it is true.
     */
    private boolean isTapping;
    private Intent launchIntent;
    /**
     * Consulted only in the embedded package, to choose which screen a tap opens.
     */
    private ProPttClient embeddedChecker;

    /**
     * Returned from onBind. LocalBinder.getService hands callers this same instance, so they can
     * call the public update methods directly.
     */
    private final IBinder binder = new LocalBinder();
    private LayoutInflater inflater;

    public FloatWindow() {
    }

    public class LocalBinder extends Binder {
        public FloatWindow getService() {
            return FloatWindow.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Animation step for the label: 0 shows one dot, 1 shows two, 2 shows three and wraps back to
     * 0.
     */
    private int dotCount = 0;
    /**
     * Posts itself every 500 ms, so the dots keep cycling until removeCallbacksAndMessages in
     * onDestroy.
     */
    Handler dotHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Dropping any queued message first keeps a single chain alive, even if
            // sendEmptyMessage is called again while one is pending.
            dotHandler.removeMessages(0);

            if (dotCount == 0) {
                infoText.setText(".");
                dotCount = 1;
            } else if (dotCount == 1) {
                infoText.setText("..");
                dotCount = 2;
            } else if (dotCount == 2) {
                infoText.setText("...");
                dotCount = 0;
            }

            dotHandler.sendEmptyMessageDelayed(0, 500);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The singletons are fetched before any view is wired, because the listeners and the
        // icon-state checks below read them.
        config = PttPreferences.getInstance(this);
        session = PTTRepository2.initInstance(this);
        embeddedChecker = ProPttClient.getInstance2(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, since the view becomes the root of its own overlay window.
        floatView = inflater.inflate(R.layout.custom_floating_button, null, false);
        infoLayout = floatView.findViewById(R.id.floating_info);
        floatImage = floatView.findViewById(R.id.floating_img);
        infoText = floatView.findViewById(R.id.floating_text);
        topLockerName = floatView.findViewById(R.id.top_locker_name);
        bottomLockerName = floatView.findViewById(R.id.bottom_locker_name);
        floatImage.setOnTouchListener(iconTouchListener);
        // Seeds the tag so the first ACTION_DOWN on the label has a drawable id to decode.
        floatImage.setTag(R.drawable.floating_ptt_off);

        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY. Older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable, so key input keeps going to the window underneath while the button floats
        // above it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A translucent pixel format lets the transparent parts of the icon show what lies behind
        // the window.
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Starts where the button was last left, as saved by the label's ACTION_UP.
        layoutParams.x = config.getFloatingX();
        layoutParams.y = config.getFloatingY();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (config.isMagnetic()) {
            // Magnetic mode snaps x to a side by its sign. A non-negative x becomes half the
            // display width minus half the icon width, and a negative x becomes the mirror value.
            // With a 1080 px display and a 120 px icon, x = 200 becomes 480 and x = -50 becomes
            // -480.
            layoutParams.x = layoutParams.x >= 0 ? windowManager.getDefaultDisplay().getWidth() / 2 - floatImage.getWidth() / 2 : -windowManager.getDefaultDisplay().getWidth() / 2 + floatImage.getWidth() / 2;
            // Saved back so the next start begins at the snapped position.
            config.setFloatingX(layoutParams.x);
            config.setFloatingY(layoutParams.y);
        }
        // The view must be attached before updateViewLayout or removeView can be called on it.
        windowManager.addView(floatView, layoutParams);

        // Read once here. The click handler below captures this value, so its choice of screen
        // reflects the channel at creation, not at tap time.
        ProPttChannel channel = session.getForegroundChannel();

        if (channel != null) {
            // When this user is among the channel's busy users, the icon is shown disabled and the
            // image view is disabled. A disabled view no longer has its OnTouchListener called.
            if (channel.getBusyUsers() != null && channel.getBusyUsers().containsKey(session.getSessionRepository().getUserId())) {
                floatImage.setImageResource(R.drawable.floating_disable);
                floatImage.setTag(R.drawable.floating_disable);
                floatImage.setEnabled(false);
            }
        }

        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A drag also ends with a release, and this check keeps drags from launching
                // anything.
                if (!isTapping) {
                    return;
                }

                // In the embedded package, the main screen opens only when embeddedChecker reports
                // muted and a channel existed at creation. Every other embedded case opens the
                // intro screen, and the other package always opens main.
                if (getApplicationContext().getPackageName().equals("com.lorletra.proptt.embedded")) {
                    if (embeddedChecker.isMuted()) {
                        if (channel != null) {
                            launchIntent = new Intent("com.lorletra.proptt.embedded.main");

                        } else {
                            launchIntent = new Intent("com.lorletra.proptt.embedded.intro");
                        }
                    } else {
                        launchIntent = new Intent("com.lorletra.proptt.embedded.intro");
                    }
                } else {
                    launchIntent = new Intent("com.lorletra.proptt.main");
                }

                // Started from a service context, so the activity needs a new task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launchIntent);

                // stopSelf leads to onDestroy, which removes the window and clears the dot
                // handler's messages.
                stopSelf();

                dotHandler.sendEmptyMessage(0);

            }
        });

        infoText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // ACTION_DOWN and ACTION_UP return false, so the TextView's own click handling
                    // still sees the gesture and onClick fires on release. ACTION_MOVE returns
                    // true to consume the drag.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isTapping = true;

                            touchStartX = event.getRawX();
                            touchStartY = event.getRawY();
                            windowStartX = layoutParams.x;
                            windowStartY = layoutParams.y;

                            // While the finger is down, the icon shows a glowing copy of the
                            // drawable whose id is in the tag.
                            floatImage.setImageBitmap(createBlurredGlow(BitmapFactory.decodeResource(getResources(), (Integer) floatImage.getTag())));

                            return false;

                        case MotionEvent.ACTION_UP:
                            // Applies the same side snap as onCreate when the drag ends.
                            if (config.isMagnetic()) {
                                if (layoutParams.x >= 0) {
                                    layoutParams.x = windowManager.getDefaultDisplay().getWidth() / 2 - floatImage.getWidth() / 2;

                                } else {
                                    layoutParams.x = -windowManager.getDefaultDisplay().getWidth() / 2 + floatImage.getWidth() / 2;
                                }
                            }

                            // Replaces the glow bitmap with the plain drawable named by the tag.
                            floatImage.setImageResource((Integer) floatImage.getTag());

                            // Saving the position here is what lets onCreate restore it next time.
                            config.setFloatingX(layoutParams.x);
                            config.setFloatingY(layoutParams.y);

                            windowManager.updateViewLayout(floatView, layoutParams);

                            return false;

                        case MotionEvent.ACTION_MOVE:
                            // Cleared on every move and then recomputed by updatePositionState
                            // from the total travel, so small jitter still counts as a tap.
                            isTapping = false;

                            // Deltas are measured from the starting touch, not the last event.
                            // Example: down at rawX 300 with x at 100, then a move to rawX 340,
                            // gives dx = -40 and x = 140.
                            float dx = touchStartX - event.getRawX();
                            float dy = touchStartY - event.getRawY();

                            layoutParams.x = (int) (windowStartX - dx);
                            layoutParams.y = (int) (windowStartY - dy);

                            updatePositionState();

                            return true;

                        default:
                            break;
                    }

                } catch (Exception e) {
                    // Any exception in the handler is caught, and the event falls through to
                    // return false.
                    e.getStackTrace();
                }

                return false;
            }
        });

        // The availability rule: with no channel the icon is disabled. A type "1" channel with
        // fewer than two allowed channels is disabled only while it is in the foreground. Any
        // other channel is disabled unless connected. The unlock broadcast, onStartCommand,
        // updateTopLocker and onJoinedChannel repeat this rule.
        if (channel == null) {
            setIconDisabled();

        } else if (channel.getChannelType().equals("1") && channel.getAllowedChannels().size() < 2) {
            if (channel.isForeground()) {
                setIconDisabled();
            }

        } else {
            if (!channel.isConnected()) {
                setIconDisabled();
            }
        }

        updateChannelLabel(channel);

        DLog.log(tag, "floatWindow onCreate");

        // One receiver handles four lock actions, and onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorletra.proptt.ACTION_LOCK");
        intentFilter.addAction("com.lorletra.proptt.ACTION_UNLOCK");
        intentFilter.addAction("com.lorletra.proptt.ACTION_PROCESS");
        intentFilter.addAction("com.lorletra.proptt.ACTION_REQUEST_LOCK");

        registerReceiver(lockReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting floatView to null makes the null checks in the receiver and the public methods
        // skip later window work.
        if (floatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatView);
            floatView = null;
        }

        // Stops the dot animation chain, so no queued message touches infoText after teardown.
        dotHandler.removeCallbacksAndMessages(null);
        stopSelf();
        unregisterReceiver(lockReceiver);
    }

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.log(tag, "floatWindow onReceive : " + intent);

            if (intent.getAction().equals("com.lorletra.proptt.ACTION_LOCK")) {
                if (floatImage == null || floatView == null) {
                    return;
                }

                ProPttChannel channel = session.getForegroundChannel();
                if (channel == null) {
                    return;
                }

                // When the foreground channel's user name is someone else's, the other-holder icon
                // is shown only at lock status 4. When it is this user's, the own-holder icon is
                // shown only at status 3. Any other combination leaves the icon as it is.
                if (!channel.getUserName().equals(session.getSessionRepository().getUserId())) {
                    if (channel.equals(session.getForegroundChannel()) && channel.getNormalLockStatus() == 4) {
                        floatImage.setImageResource(R.drawable.floating_by_other);
                        floatImage.setTag(R.drawable.floating_by_other);
                    }
                    return;
                }

                if (channel.getNormalLockStatus() != 3) {
                    return;
                }

                floatImage.setImageResource(R.drawable.floating_by_me);
                floatImage.setTag(R.drawable.floating_by_me);

                infoText.setTextColor(getResources().getColor(R.color.white));

            } else if (intent.getAction().equals("com.lorletra.proptt.ACTION_UNLOCK")) {
                if (floatImage == null || floatView == null) {
                    return;
                }

                ProPttChannel channel = session.getForegroundChannel();
                if (channel == null) {
                    return;
                }

                // While the channel is recording, the unlock is ignored and the current icon
                // stays.
                if (channel.isRecording()) {
                    return;
                }

                // The icon is first reset to idle. The availability rule and the busy-user check
                // below may then override it, so the disabled state wins.
                floatImage.setImageResource(R.drawable.floating_ptt_off);
                floatImage.setTag(R.drawable.floating_ptt_off);

                windowManager.updateViewLayout(floatView, layoutParams);

                if (channel.getChannelType().equals("1") && channel.getAllowedChannels().size() < 2) {
                    if (channel.isForeground()) {
                        setIconDisabled();
                    }

                } else {
                    if (!channel.isConnected()) {
                        setIconDisabled();
                    }
                }

                updateChannelLabel(session.getForegroundChannel());

                // Applied after updateChannelLabel, so it overrides the 20 sp an embedded label of
                // three or more characters would get.
                infoText.setTextSize(25);
                infoText.setTextColor(getResources().getColor(R.color.white));

                if (channel.getBusyUsers() != null && channel.getBusyUsers().containsKey(session.getSessionRepository().getUserId())) {
                    floatImage.setImageResource(R.drawable.floating_disable);
                    floatImage.setTag(R.drawable.floating_disable);
                    floatImage.setEnabled(false);
                }

            } else if (intent.getAction().equals("com.lorletra.proptt.ACTION_PROCESS")) {

            } else if (intent.getAction().equals("com.lorletra.proptt.ACTION_REQUEST_LOCK")) {
                ProPttChannel channel = session.getForegroundChannel();

                if (floatImage == null || channel == null) {
                    return;
                }

                // Status 3 is the only state that switches the icon to requesting.
                if (channel.getNormalLockStatus() != 3) {
                    return;
                }

                floatImage.setImageResource(R.drawable.floating_requesting);
                floatImage.setTag(R.drawable.floating_requesting);

                infoText.setTextColor(getResources().getColor(R.color.white));
            }
        }
    };

    /**
     * Talk control on the icon. It acts only with a foreground channel and while the repository
     * does not report PTT blocked. It returns true for every event, so the image never runs its
     * own click handling.
     */
    private View.OnTouchListener iconTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                ProPttChannel channel = session.getForegroundChannel();

                if (channel != null && !session.isPttBlocked()) {
                    boolean speakerHigher = false;
                    boolean speakerLower = false;
                    // Compares the current speaker's contact entry, through its getUnreadMessages
                    // value, with this user's rank to mark the speaker lower or higher. A speaker
                    // with an empty name, or one missing from the contact map, leaves both flags
                    // false.
                    if (session.getCurrentSpeaker() != null) {
                        String userName = session.getCurrentSpeaker().name;
                        if (!userName.equals("")) {
                            UserProfile contact = session.getContactMap().get(userName);
                            if (contact == null) {
                                // Speaker is not in the contact map, so no rank comparison is made.
                            } else if (contact.getUnreadMessages() < session.getSessionRepository().getRank()) {
                                speakerLower = true;
                            } else if (contact.getUnreadMessages() > session.getSessionRepository().getRank()) {
                                speakerHigher = true;
                            }
                        }
                    }

                    // Press-and-hold mode acts on both press and release. Toggle mode ignores the
                    // press and acts on release, so one toggle is a full tap.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (config.getPushButtonType() == PttPreferences.PushButtonType.TOGGLE) {
                            return true;
                        }

                        // 7 is the lock type the helpers compare with the channel's stored lock
                        // type, so this button releases only a lock taken with type 7.
                        pressAndHoldDown(session.getMediaProfile(), channel, 7);

                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // Hold mode returns right after the release, so the urgent-icon check
                        // below runs only after a hold press or a toggle release.
                        if (config.getPushButtonType() != PttPreferences.PushButtonType.TOGGLE) {
                            pressAndHoldUp(channel, 7);
                            return true;
                        }

                        toggleTalkKey(session.getMediaProfile(), channel, 7);

                    } else {
                        // Moves and any other actions change nothing.
                        return true;
                    }

                    // Because && binds tighter than ||, the middle part reads: owner, or invited
                    // with a speaker who is not higher, or a lower speaker. The urgent icon also
                    // needs a busy handler, a channel type other than "1" and interception on. The
                    // tag is not changed here.
                    if (channel.isHandlerBusy() && (session.getSessionRepository().getUserId().equals(channel.getOwnerId()) || channel.getInviteMap().containsKey(session.getSessionRepository().getUserId()) && !speakerHigher || speakerLower) && !channel.getChannelType().equals("1") && config.isUseInterception()) {
                        floatImage.setImageResource(R.drawable.floating_urgent);
                    }
                }

            } catch (Exception e) {
                e.getStackTrace();
            }

            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, and this check
        // skips that case.
        if (intent != null) {
            Boolean isConnected = intent.getBooleanExtra("isConnected", false);

            // Only intents that carry an action are processed. A false or missing isConnected
            // extra disables the icon.
            if (intent.getAction() != null) {
                if (isConnected) {
                    ProPttChannel channel = session.getForegroundChannel();

                    if (channel != null) {
                        if (channel.getChannelType().equals("1") && channel.getAllowedChannels().size() < 2) {
                            if (channel.isForeground()) {
                                setIconDisabled();
                            }

                        } else {
                            if (channel.isConnected()) {
                                // The icon is re-enabled only when floating PTT is on and the
                                // window exists, which is the same guard setIconDisabled uses.
                                if (config.isFloatingPtt() && floatImage != null && floatView != null) {
                                    floatImage.setImageResource(R.drawable.floating_ptt_off);
                                    floatImage.setTag(R.drawable.floating_ptt_off);
                                    floatImage.setEnabled(true);
                                }

                            } else {
                                setIconDisabled();
                            }
                        }

                    } else {
                        setIconDisabled();
                    }

                    updateChannelLabel(channel);

                } else {
                    setIconDisabled();
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Handles a key press. At lock status 0 it requests the lock. At 2 or 3 it schedules an unlock
     * and shows the idle icon, but only when the channel's lock type matches. At 4 it reports the
     * lock as on and shows the requesting icon. Any other status does nothing.
     */
    public static void pressAndHoldDown(int pid, ProPttChannel channel, int lockType) {
        // the repository also when the window was never made (the keys call these with it off)
        PTTRepository2 session = PTTRepository2.getInstance();
        if (channel == null) {
            return;
        }

        switch (channel.getNormalLockStatus()) {
            case 0:
                // When the media profile is fixed, it is unfixed and refreshed so the lock takes
                // the session's current profile, then fixed and refreshed again. pid is used only
                // when the profile is not fixed.
                if (session.isMediaProfileFixed()) {
                    session.setMediaProfileFixed(false);

                    session.updateMediaProfile();

                    channel.setLockMediaProfile(session.getMediaProfile());
                    channel.setLockType(lockType);
                    channel.requestLock(false, 0);

                    session.setMediaProfileFixed(true);

                    session.updateMediaProfile();

                } else {
                    channel.setLockMediaProfile(pid);
                    channel.setLockType(lockType);
                    channel.requestLock(false, 0);
                }

                break;

            case 2: // fallthrough
            case 3:
                // A lock of a different type is left alone, and the icon does not change.
                if (channel.getLockType() != lockType) {
                    return;
                }

                channel.scheduleUnlock();

                showIcon(R.drawable.floating_ptt_off);

                break;

            case 4:
                channel.onLockStateChanged(true, lockType);

                showIcon(R.drawable.floating_requesting);

                break;
        }
    }

    /**
     * Reports the release first and then reads the lock status, so the switch sees the state after
     * onLockStateChanged. Statuses other than 2, 3 and 4 change nothing.
     */
    public static void pressAndHoldUp(ProPttChannel channel, int lockType) {
        if (channel == null) {
            return;
        }

        channel.onLockStateChanged(false, lockType);
        int lockState = channel.getNormalLockStatus();
        DLog.log("floatWindow", "handlePressAndHoldKeyUp lockState : " + lockState + " channel.getLockType() : " + channel.getLockType() + " lockType : " + lockType);

        switch (lockState) {
            case 2: // fallthrough
            case 3:
                // A matching lock type schedules the unlock and falls through to the idle icon. A
                // different type returns with the icon unchanged.
                if (channel.getLockType() != lockType) {
                    return;
                }

                channel.scheduleUnlock();

                // fall
            case 4:
                // Status 4 only resets the icon to idle.
                showIcon(R.drawable.floating_ptt_off);

                break;
        }
    }

    /**
     * Behaves like pressAndHoldDown for statuses 0, 2 and 3. At status 4 it flips the acquired
     * flag instead of setting it.
     */
    public static void toggleTalkKey(int pid, ProPttChannel channel, int lockType) {
        // the repository also when the window was never made (the keys call these with it off)
        PTTRepository2 session = PTTRepository2.getInstance();
        if (channel == null) {
            return;
        }

        switch (channel.getNormalLockStatus()) {
            case 0:
                if (session.isMediaProfileFixed()) {
                    session.setMediaProfileFixed(false);

                    session.updateMediaProfile();

                    channel.setLockMediaProfile(session.getMediaProfile());
                    channel.setLockType(lockType);
                    channel.requestLock(false, 0);

                    session.setMediaProfileFixed(true);

                    session.updateMediaProfile();

                } else {
                    channel.setLockMediaProfile(pid);
                    channel.setLockType(lockType);
                    channel.requestLock(false, 0);
                }

                break;

            case 2: // fallthrough
            case 3:
                if (channel.getLockType() != lockType) {
                    return;
                }

                channel.scheduleUnlock();

                showIcon(R.drawable.floating_ptt_off);

                break;

            case 4:
                boolean isAcquired = channel.isLockAcquired();

                channel.onLockStateChanged(!isAcquired, lockType);

                // The icon follows isLockAcquired as read after the flip: requesting when true,
                // idle otherwise.
                if (channel.isLockAcquired()) {
                    showIcon(R.drawable.floating_requesting);
                    return;
                }

                showIcon(R.drawable.floating_ptt_off);

                break;
        }
    }

    // The window's icon, when the window is shown
    private static void showIcon(int icon) {
        // Only the image changes, not the tag, so a later restore from the tag shows whichever id
        // was last tagged.
        if (floatImage != null)
            floatImage.setImageResource(icon);
    }

    /**
     * Pushes the new position to the window manager, then decides between tap and drag. Example:
     * with windowStartX at 100, x = 95 gives a difference of 5 and is still a tap, while x = 112
     * gives 12 and ends the tap.
     */
    private void updatePositionState() {
        if (floatView != null) {
            windowManager.updateViewLayout(floatView, layoutParams);
        }

        // Still counts as a tap while the window moved less than 10 px on both axes
        isTapping = ((windowStartX - layoutParams.x < 10 && windowStartX - layoutParams.x >= 0)
                || (layoutParams.x - windowStartX < 10 && layoutParams.x - windowStartX >= 0))
                && ((windowStartY - layoutParams.y < 10 && windowStartY - layoutParams.y >= 0)
                || (layoutParams.y - windowStartY < 10 && layoutParams.y - windowStartY >= 0));
    }

    public void showLockState(Activity activity, ProPttChannel channel, boolean locked) {
        // Returns before posting unless floating PTT is on, the icon exists and the channel is the
        // foreground one.
        if (!config.isFloatingPtt() || floatImage == null || !channel.equals(session.getForegroundChannel())) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A true locked shows the idle icon and false shows the requesting icon, each
                    // with its tag.
                    if (locked) {
                        floatImage.setImageResource(R.drawable.floating_ptt_off);
                        floatImage.setTag(R.drawable.floating_ptt_off);

                    } else {
                        floatImage.setImageResource(R.drawable.floating_requesting);
                        floatImage.setTag(R.drawable.floating_requesting);
                    }

                    infoText.setTextColor(getResources().getColor(R.color.white));

                    // Same speaker rank comparison as in iconTouchListener.
                    boolean speakerLower = false;
                    boolean speakerHigher = false;
                    if (session.getCurrentSpeaker() != null) {
                        String userName = session.getCurrentSpeaker().name;
                        if (!userName.equals("")) {
                            UserProfile contact = session.getContactMap().get(userName);
                            if (contact.getUnreadMessages() < session.getSessionRepository().getRank()) {
                                speakerLower = true;
                            } else if (contact.getUnreadMessages() > session.getSessionRepository().getRank()) {
                                speakerHigher = true;
                            }
                        }
                    }

                    // Here a type "1" channel or interception turned off returns without the
                    // urgent icon. Otherwise the untagged urgent image replaces the one set above.
                    if (channel.isHandlerBusy() && (session.getSessionRepository().getUserId().equals(channel.getOwnerId()) || (channel.getInviteMap().containsKey(session.getSessionRepository().getUserId()) && !speakerHigher) || speakerLower)) {
                        if (channel.getChannelType().equals("1") || !config.isUseInterception()) {
                            return;
                        }

                        floatImage.setImageResource(R.drawable.floating_urgent);
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Posts a label refresh for the foreground channel, and the bottom name is always cleared
     * first. Flag 0 runs the same reset as the unlock broadcast and then the top-name rule for
     * playing. Any other flag only sets the top name for recording.
     */
    public void updateTopLocker(Activity activity, ProPttChannel channel, int flag, String userName) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!config.isFloatingPtt() || floatImage == null || floatView == null || !channel.equals(session.getForegroundChannel())) {
                        return;
                    }

                    bottomLockerName.setText("");

                    if (flag == 0) {
                        floatImage.setImageResource(R.drawable.floating_ptt_off);
                        floatImage.setTag(R.drawable.floating_ptt_off);

                        windowManager.updateViewLayout(floatView, layoutParams);

                        if (channel == null) {
                            setIconDisabled();

                        } else if (channel.getChannelType().equals("1") && channel.getAllowedChannels().size() < 2) {
                            if (channel.isForeground()) {
                                setIconDisabled();
                            }

                        } else {
                            if (!channel.isConnected()) {
                                setIconDisabled();
                            }
                        }

                        updateChannelLabel(session.getForegroundChannel());

                        infoText.setTextSize(25);
                        infoText.setTextColor(getResources().getColor(R.color.white));

                        if (channel == null) {
                            return;
                        }

                        if (channel.getBusyUsers() != null && channel.getBusyUsers().containsKey(session.getSessionRepository().getUserId())) {
                            floatImage.setImageResource(R.drawable.floating_disable);
                            floatImage.setTag(R.drawable.floating_disable);
                            floatImage.setEnabled(false);
                        }

                        // While playing, the top name becomes the fallback name in the receive
                        // color only at master lock 4. At any other value the method returns and
                        // the label keeps its text. When not playing, the label is cleared.
                        if (channel.isPlaying()) {
                            if (channel.getMasterLock() != 4) {
                                return;
                            }

                            topLockerName.setText(channel.getFallbackName());
                            topLockerName.setTextColor(getResources().getColor(R.color.master_lock_receive_text));

                        } else {
                            topLockerName.setText("");
                        }

                    } else {
                        // While recording, only normal lock status 4 puts the channel nickname on
                        // top in white, and other statuses leave the label as it is. When not
                        // recording, the label is cleared.
                        if (channel.isRecording()) {
                            if (channel.getNormalLockStatus() != 4) {
                                return;
                            }

                            topLockerName.setText(channel.getNickname());
                            topLockerName.setTextColor(getResources().getColor(R.color.white));

                        } else {
                            topLockerName.setText("");
                        }
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Refreshes only the label, and only while floating PTT is on.
     */
    public void refreshOnUiThread(Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (config.isFloatingPtt()) {
                        updateChannelLabel(session.getForegroundChannel());
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * A disabled image view no longer has its OnTouchListener called, so this also stops talk
     * input. It does nothing when floating PTT is off or the window is gone. The label is cleared
     * only when there is no foreground channel.
     */
    public void setIconDisabled() {
        if (!config.isFloatingPtt() || floatImage == null || floatView == null) {
            return;
        }

        floatImage.setImageResource(R.drawable.floating_disable);
        floatImage.setTag(R.drawable.floating_disable);
        floatImage.setEnabled(false);

        if (session.getForegroundChannel() == null) {
            infoText.setText("");
        }
    }

    /**
     * The embedded package shows the last three characters of a channel number of three or more
     * characters at 20 sp, so "10452" shows "452". Shorter numbers show whole at 25 sp. Other
     * packages show A, B, C or 1:1 for slot types 0 to 3 and a blank label for any other value.
     */
    public void updateChannelLabel(ProPttChannel channel) {
        if (channel == null || infoText == null) {
            return;
        }

        if (getApplicationContext().getPackageName().equals("com.lorletra.proptt.embedded")) {
            String channelNo = channel.getChannelNo();

            if (channelNo.length() >= 3) {
                channelNo = channelNo.substring(channelNo.length() - 3, channelNo.length());
                infoText.setTextSize(20);
            } else {
                infoText.setTextSize(25);
            }

            infoText.setText(channelNo);

        } else {
            infoText.setTextSize(25);

            if (channel.getSlotType() == 0) {
                infoText.setText("A");

            } else if (channel.getSlotType() == 1) {
                infoText.setText("B");

            } else if (channel.getSlotType() == 2) {
                infoText.setText("C");

            } else if (channel.getSlotType() == 3) {
                infoText.setText("1:1");

            } else {
                infoText.setText("");
            }
        }
    }

    /**
     * Returns a new bitmap the size of the source with a white halo behind it. The source's alpha
     * is blurred with radius 15, drawn in white, and the source is drawn on top.
     */
    public Bitmap createBlurredGlow(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        int[] offset = new int[2];
        // extractAlpha writes into offset where the blurred mask must be drawn relative to the
        // source. The blur spreads past the edges, and any halo beyond the source's bounds is
        // clipped because the result has the same size.
        Bitmap alpha = bitmap.extractAlpha(blurPaint, offset);

        Paint glowPaint = new Paint();
        glowPaint.setColor(Color.WHITE);
        canvas.drawBitmap(alpha, offset[0], offset[1], glowPaint);
        // The mask has been drawn and is no longer needed, so its pixel memory is released at
        // once.
        alpha.recycle();

        // Drawn last so the original icon sits above the glow.
        canvas.drawBitmap(bitmap, 0, 0, null);

        return result;
    }

    /**
     * Same as refreshOnUiThread.
     */
    public void refresh(Activity activity) {
        refreshOnUiThread(activity);
    }

    /**
     * Runs setIconDisabled on the UI thread, where its guard still applies.
     */
    public void resetIconOnUiThread(Activity activity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    setIconDisabled();

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Applies the availability rule to a newly joined channel. The connected case re-enables the
     * icon behind the same guard that setIconDisabled uses.
     */
    public void onJoinedChannel(Activity activity, ProPttChannel channel) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (channel == null) {
                        setIconDisabled();
                    } else {
                        DLog.log(tag, "onJoined : " + !channel.isConnected());
                        if (channel.getChannelType().equals("1") && channel.getAllowedChannels().size() < 2) {
                            if (channel.isForeground()) {
                                setIconDisabled();
                            }

                        } else {
                            if (channel.isConnected()) {
                                if (!config.isFloatingPtt() || floatImage == null || floatView == null) {
                                    return;
                                }

                                floatImage.setImageResource(R.drawable.floating_ptt_off);
                                floatImage.setTag(R.drawable.floating_ptt_off);
                                floatImage.setEnabled(true);

                            } else {
                                setIconDisabled();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    public void updateSpeakerDisplay(Activity activity, ProPttChannel channel, int state, String userId, String nickname) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (!config.isFloatingPtt() || floatImage == null || floatView == null || !channel.equals(session.getForegroundChannel())) {
                        return;
                    }

                    // For a nonzero state, events about this user and lock statuses 2 or 3 leave
                    // the labels alone. When the channel is both recording and playing, the top
                    // shows the channel nickname in white and the bottom shows the given nickname
                    // in the receive color. Otherwise the given nickname goes on top in the
                    // receive color.
                    if (state != 0) {
                        String myName = userId;

                        if (myName.equals(session.getSessionRepository().getUserId())) {
                            return;
                        }

                        int normalLockStatus = channel.getNormalLockStatus();

                        if (normalLockStatus == 3 || normalLockStatus == 2) {
                            return;
                        }

                        if (channel.isRecording() && channel.isPlaying()) {
                            topLockerName.setText(channel.getNickname());
                            topLockerName.setTextColor(getResources().getColor(R.color.white));

                            bottomLockerName.setText(nickname);
                            bottomLockerName.setTextColor(getResources().getColor(R.color.master_lock_receive_text));

                        } else {
                            topLockerName.setText(nickname);
                            topLockerName.setTextColor(getResources().getColor(R.color.master_lock_receive_text));
                        }

                    } else {
                        String myName = userId;

                        // For state 0, an event from this user shows the own-holder icon and
                        // clears the top name. From anyone else it shows the other-holder icon
                        // and, unless the status is 2 or 3, puts the given nickname on top in
                        // white, with the fallback name below when the channel is recording and
                        // playing.
                        if (myName.equals(session.getSessionRepository().getUserId())) {
                            topLockerName.setText("");
                            floatImage.setImageResource(R.drawable.floating_by_me);
                            floatImage.setTag(R.drawable.floating_by_me);

                        } else {
                            floatImage.setImageResource(R.drawable.floating_by_other);
                            floatImage.setTag(R.drawable.floating_by_other);

                            int normalLockStatus = channel.getNormalLockStatus();

                            if (normalLockStatus == 3 || normalLockStatus == 2) {
                                return;
                            }

                            String myNickname = nickname;

                            if (channel.isRecording() && channel.isPlaying()) {
                                topLockerName.setText(myNickname);
                                topLockerName.setTextColor(getResources().getColor(R.color.white));

                                bottomLockerName.setText(channel.getFallbackName());
                                bottomLockerName.setTextColor(getResources().getColor(R.color.master_lock_receive_text));

                            } else {
                                topLockerName.setText(myNickname);
                                topLockerName.setTextColor(getResources().getColor(R.color.white));
                            }
                        }
                    }

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }

    /**
     * Shows the given text in white. When the same urgent condition as the icon's touch holds, the
     * text is replaced by the channel's lock timeout in the SOS color. Example: text "SOS" with a
     * lock timeout of 12 shows "12" in the urgent case.
     */
    public void showSosCount(Activity activity, ProPttChannel channel, CharSequence string) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String str = String.valueOf(string);

                    boolean speakerLower = false;
                    boolean speakerHigher = false;
                    if (session.getCurrentSpeaker() != null) {
                        String userName = session.getCurrentSpeaker().name;
                        if (!userName.equals("")) {
                            UserProfile contact = session.getContactMap().get(userName);
                            if (contact.getUnreadMessages() < session.getSessionRepository().getRank()) {
                                speakerLower = true;
                            } else if (contact.getUnreadMessages() > session.getSessionRepository().getRank()) {
                                speakerHigher = true;
                            }
                        }
                    }

                    // && binds tighter than ||, as in iconTouchListener, so the owner and
                    // lower-speaker cases do not depend on the invite check.
                    if (channel.isHandlerBusy() && (session.getSessionRepository().getUserId().equals(channel.getOwnerId()) || channel.getInviteMap().containsKey(session.getSessionRepository().getUserId()) && !speakerHigher || speakerLower)
                            && !channel.getChannelType().equals("1") && config.isUseInterception()) {
                        str = Integer.toString(channel.getLockTimeout());

                        infoText.setTextColor(getResources().getColor(R.color.sos_color));

                    } else {
                        infoText.setTextColor(getResources().getColor(R.color.white));
                    }

                    // The size is set on every call, including the urgent case.
                    infoText.setTextSize(20);
                    infoText.setText(str);

                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
    }
}
