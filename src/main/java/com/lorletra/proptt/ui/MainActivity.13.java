package com.lorletra.proptt.ui;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import com.lorletra.proptt.R.drawable;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.utils.DLog;

import app.model.PTTPlayer;
import app.model.ProPttChannel;
import app.model2.PttPreferences;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

public class MainActivity extends RootActivity implements ProPttChannel.ChannelUpdateListener {

  /**
   * Session users whose level equals this value may change push locks on channels they do not own.
   */
  public static int DEFAULT_LEVEL = 80;
  private ImageButton coverLockButton;
  private ImageButton multiLockButton;
  private ImageButton multiPushButton;
  private ImageButton multiToggleButton;
  private PTTService pttService;
  private long levelWindowStart;
  private int levelSampleCount;
  private int currentLevel;
  private ImageView statusImage;
  private View contentView;
  private ImageButton multiPttButton;
  private ImageButton lockButton;
  private Sensor sensor;
  private PowerManager powerManager;
  private ImageButton muteButton;
  private ImageButton pttButton;
  private float sensorValue;
  private final float bitrate64000;
  private final float bitrate48000;
  private final float bitrate32000;
  private final float bitrate16000;
  private final int frameSizeLarge;
  private final int frameSizeSmall;
  private final int maxRetries;
  private final int defaultRequestCode;
  private final int bufferSize512;
  private final int requestCodeBase;
  private final int requestCodeChat;
  private final int requestCodeMember;
  private final int requestCodeCall;
  private final int requestCodeInvite;
  private boolean drawerOpen;
  private boolean opmsOpen;
  private boolean callOn;
  private double finWide;
  private double maxWide;
  public boolean isPlaying;
  private boolean opmsopen;
  private float startPaneX;
  private float paneMoveX;
  private float paneWindX;
  private Deque fakePointQueue;
  private boolean fakePlayer;
  private float tmark;
  private int frameStore;
  private boolean chatOpened;
  private boolean inviteOpened;
  public boolean inviteLaunched;
  boolean activityResumed;
  private boolean locationPermissionRequested;
  private float fakePaneStartY1;
  private float peakLevel;
  private long lastAudioTime;
  private int lastSampleRate;
  private int bufferOffset;
  private long lastLatency;
  private ArrayList bufferWaveList;
  String[] basePermissions;
  String[] bluetoothPermissions;
  String[] audioPermissions;
  String[] cameraPermissions;
  String[] audioPermissions2;
  Handler uiHandler3;
  Runnable refreshTask;
  private View.OnClickListener lockInfoClickListener;
  private View.OnClickListener masterLockInfoClickListener;
  private View.OnTouchListener pttTouchListener;
  private ServiceConnection pttServiceConnection;
  int bluetoothStatus;
  PTTPlayer.Listener mediaPlayerListener;
  private Handler uiHandler2;
  LatencyMonitor callbackHandler;

  /**
   * Applies or releases a push lock on the channel. It acts only for the channel owner or a user
   * at DEFAULT_LEVEL, never on channels of type "1", and only in VOIP play mode when isD1 holds. A
   * null channel does nothing.
   */
  public void refreshPushLocks(int mediaProfile, ProPttChannel channel, int lockType) {
    if (channel != null) {
      int masterLock = channel.getMasterLock();
      // A master lock value of 0 means no lock is held, so a new lock of lockType is requested.
      if (masterLock == 0) {
        if (!pttManager.getSessionRepository().getUserId().equals(channel.getOwnerId()) && pttManager.getSessionRepository().getLevel() != DEFAULT_LEVEL) {
          return;
        }

        if (channel.getChannelType().equals("1")) {
          return;
        }
        if (keySettings.getPlayMode() == PttPreferences.PlayMode.VOIP) {
          if (!pttManager.isD1()) {
            return;
          }

          // The lock controls are disabled and the push and toggle buttons show the locked icon
          // before the request is sent. The tag mirrors the icon so other code can read which
          // image is shown.
          this.multiLockButton.setImageResource(drawable.multi_lock_disable);
          this.multiLockButton.setEnabled(false);
          this.multiPushButton.setImageResource(drawable.multi_push_lock);
          this.multiPushButton.setTag(drawable.multi_push_lock);
          this.multiToggleButton.setImageResource(drawable.multi_toggle_lock);
          this.multiToggleButton.setTag(drawable.multi_toggle_lock);
          this.coverLockButton.setImageResource(drawable.cover_lock_disable);
          this.coverLockButton.setEnabled(false);
          // The profile and type are set before requestLock, so the request carries them.
          channel.setLockMediaProfile(mediaProfile);
          channel.setLockType(lockType);
          channel.requestLock(false, 1);
        }

      } else {
        // Only master lock values 2 and 3 can be released here. Any other nonzero value is left
        // untouched.
        if (masterLock != 2 && masterLock != 3) {
          return;
        }
        // The release happens only when the held lock has the same type the caller asks for.
        if (channel.getLockType() == lockType) {
          if ((!pttManager.getSessionRepository().getUserId().equals(channel.getOwnerId()) && pttManager.getSessionRepository().getLevel() != DEFAULT_LEVEL)
                  || channel.getChannelType().equals("1")) {
            return;
          }

          if (keySettings.getPlayMode() == PttPreferences.PlayMode.VOIP) {
            if (!pttManager.isD1()) {
              return;
            }

            if (channel.getLockType() == lockType) {
              channel.scheduleMasterUnlock();
            }
          }
        }
      }
    }
  }

  public MainActivity() {
    bitrate64000 = 64000.0F;
    bitrate48000 = 48000.0F;
    bitrate32000 = 32000.0F;
    bitrate16000 = 16000.0F;
    frameSizeLarge = 640;
    frameSizeSmall = 320;
    maxRetries = 0;
    defaultRequestCode = 1;
    bufferSize512 = 512;
    requestCodeBase = 1000;
    requestCodeChat = 1010;
    requestCodeMember = 1011;
    requestCodeCall = 1012;
    requestCodeInvite = 1014;
    drawerOpen = false;
    opmsOpen = false;
    callOn = false;
    finWide = 512.0;
    maxWide = 512.0;
    isPlaying = false;
    opmsopen = true;
    startPaneX = 0.0F;
    paneMoveX = 0.0F;
    paneWindX = 0.0F;
    // These hold the pending drawn points and the rolling level samples. They are created here so
    // the refresh task never sees null.
    fakePointQueue = new ArrayDeque<>();
    fakePlayer = false;
    tmark = 16000.0F;
    frameStore = 320;
    chatOpened = false;
    inviteOpened = false;
    inviteLaunched = false;
    activityResumed = false;
    locationPermissionRequested = false;
    // This is the vertical scale for level points: a normalized level of 1.0 draws at 100.
    fakePaneStartY1 = 100.0F;
    peakLevel = 0.0F;
    lastAudioTime = 0L;
    lastSampleRate = 0;
    bufferOffset = 0;
    lastLatency = 0L;
    bufferWaveList = new ArrayList<>();
    this.basePermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.bluetoothPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_CONNECT"};
    this.audioPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.cameraPermissions = new String[]{"android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};
    this.audioPermissions2 = new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE"};
    uiHandler3 = new Handler(Looper.getMainLooper());
    // Samples the audio level about every 50 ms; once a second the peak and level ratio are recomputed
    refreshTask = new Runnable() {
      @Override
      public void run() {
        try {
          // paneWindX keeps the largest paneMoveX seen in the current window and is cleared when
          // the window rolls over.
          if (paneWindX == 0.0F || paneMoveX > paneWindX) {
            paneWindX = paneMoveX;
          }
          long startTime = levelWindowStart;
          long delay = 0L;
          if (startTime == 0L) {
            levelWindowStart = System.currentTimeMillis();
          }
          long now = System.currentTimeMillis();
          long elapsed = now - levelWindowStart;
          levelTickCount++;
          float level = currentLevel;
          // The wave buffer holds at most 260 samples; once full, each new sample pushes out the
          // oldest.
          if (bufferWaveList.size() >= 260) {
            bufferWaveList.remove(0);
            bufferWaveList.add(Float.valueOf(level));
            // The peak is rescanned only when the stored peak value is no longer among the
            // buffered samples, which avoids a 260-item scan on every tick.
            if (!bufferWaveList.contains(pttManager.getPeakLevel())) {
              peakLevel = 0.0F;
              for (int i = 0; i < bufferWaveList.size(); i++) {
                float value = (Float) bufferWaveList.get(i);
                if (value > peakLevel) {
                  peakLevel = value;
                }
              }
              pttManager.setPeakLevel(peakLevel);
            }
          } else {
            bufferWaveList.add(Float.valueOf(level));
          }
          if (elapsed >= 1000L) {
            levelWindowStart = elapsed - 1000L + now;
            ProPttChannel channel = pttManager.getCurrentChannel();
            if (level > pttManager.getPeakLevel()) {
              pttManager.setPeakLevel(level);
            }
            if (channel != null) {
              updateSampleRateUi(channel);
            }
            // The level is scaled by tmark (16000) and clamped to 0..1, so a level of 8000 gives
            // 0.5 and draws at 0.5 * 100 = 50.
            startPaneX = level / tmark;
            if (startPaneX <= 0.0F) {
              startPaneX = 0.0F;
              paneMoveX = 0.0F;
            } else if (startPaneX > 1.0F) {
              startPaneX = 1.0F;
            }
            // Resetting the counters here starts a new one-second window. Setting fakePlayer means
            // points are drawn only after the first full window.
            currentLevel = 0;
            levelSampleCount = 0;
            fakePlayer = true;
            paneWindX = 0.0F;
          }
          if (fakePlayer) {
            appendLevelPoint(startPaneX * fakePaneStartY1, 512);
            appendWaveSample(paneMoveX * 100.0F * 10.0F, 512);
          }
          if (lastAudioTime > 0L) {
            // Delay example: the last run 70 ms ago gives 100 - 70 = 30 ms; 20 ms ago gives 80,
            // capped to 50 ms; 120 ms ago gives a negative value, so the delay stays 0 and the
            // next run is posted at once.
            long remaining = 100L - (now - lastAudioTime);
            if (remaining >= 0L) {
              if (remaining <= 50L) {
                delay = remaining;
              } else {
                delay = 50L;
              }
            }
          } else {
            delay = 50L;
          }
          // Dropping any pending run before posting keeps a single refresh chain alive, so
          // repeated calls never stack up extra runs.
          uiHandler3.removeCallbacks(refreshTask);
          uiHandler3.postDelayed(this, delay);
          lastAudioTime = System.currentTimeMillis();
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    lockInfoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          ProPttChannel channel = pttManager.getCurrentChannel();
          // Lock status 4 is the only state in which the holder is shown. An empty holder id shows
          // nothing.
          if (channel != null && channel.getLockStatus() == 4) {
            String userId = channel.getLockUserId();
            String userName = channel.getLockUserName();
            if (userId.length() > 0) {
              showLockOwner(userName, userId);
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    masterLockInfoClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        try {
          ProPttChannel channel = pttManager.getCurrentChannel();
          // This mirrors the lock info listener but reads the master lock holder.
          if (channel != null && channel.getMasterLock() == 4) {
            String userId = channel.getMasterLockUserId();
            String userName = channel.getMasterLockUserName();
            if (userId.length() > 0) {
              showLockOwner(userName, userId);
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
      }
    };
    pttTouchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent event) {
        try {
          ProPttChannel channel = pttManager.getCurrentChannel();
          if (channel != null) {
            // In toggle mode a press does nothing and the release flips the PTT state. Otherwise
            // the press starts PTT and any end of the gesture stops it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
              if (keySettings.getPttMode() != PttPreferences.PttMode.TOGGLE) {
                RootActivity.startPtt(pttManager.getPttSession(), channel, 0);
              }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) {
              if (keySettings.getPttMode() == PttPreferences.PttMode.TOGGLE) {
                RootActivity.togglePtt(pttManager.getPttSession(), channel, 0);
              } else {
                RootActivity.stopPtt(channel, 0);
              }
            }
          }
        } catch (Exception e) {
          e.getStackTrace();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
      }
    };
    pttServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
        // The service setup and the mode parse share one guard. If the parse fails, currentMode
        // keeps its previous value.
        try {
          PTTService.LocalBinder localBinder = (PTTService.LocalBinder) binder;
          pttService = localBinder.getService();
          startPttService();
          currentMode = Integer.parseInt(keySettings.getSelectedSlotType());
        } catch (Exception e) {
          e.printStackTrace();
        }

        // This runs in its own guard, so the screen mode is still applied when the setup above
        // throws.
        try {
          switchScreenMode(currentMode);
        } catch (Exception e) {
          e.printStackTrace();
        }

        logAppStart();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        DLog.log(logTag, "onServiceDisconnected");
        // Clearing the reference lets other code detect that the service is gone.
        pttService = null;
      }
    };
    bluetoothStatus = 0;
    mediaPlayerListener = new PTTPlayer.Listener() {
      @Override
      public void onEnded(PTTPlayer player) {
        // Player callbacks may arrive off the main thread, so every view change is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_play);
              isPlaying = false;
              updatePttBadge();
            } catch (Exception e) {
              e.getStackTrace();
            }
          }
        });
      }

      @Override
      public void onResumed(PTTPlayer player) {
      }

      @Override
      public void onStarted(PTTPlayer player) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_stop);
            } catch (Exception e) {
              e.getStackTrace();
            }

            // This is set outside the guard, so playback is recorded as started even if the icon
            // update fails.
            isPlaying = true;
          }
        });
      }

      @Override
      public void onProgress(PTTPlayer player, int progress) {
      }

      @Override
      public void onStopped(PTTPlayer player) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            try {
              lockButton.setImageResource(drawable.window_play);
              isPlaying = false;
              updatePttBadge();
            } catch (Exception e) {
              e.getStackTrace();
            }
          }
        });
      }

      @Override
      public void onPaused(PTTPlayer player) {
      }

      @Override
      public void onPrepared(PTTPlayer player) {
      }
    };
    uiHandler2 = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        // Any message sent to this handler clears the resumed flag.
        if (activityResumed) {
          activityResumed = false;
        }
      }
    };
    callbackHandler = null;
  }
}
