/*
 * Checks the ways Alice can talk without touching the main screen's talk button: a custom key, a
 * device broadcast, the headset button, the floating button, the home-screen widget and the
 * ongoing notification's action. Each route ends in aliceTalksAndStops or in the same waits on
 * Bob's onLocked and onUnLocked events, so a route passes only if the lock really reached the
 * other client. Background cases pause main with Instrumentation first. Work routed through the
 * service is followed by StandIn.startService, because Robolectric only records the start until it
 * is handed over. The widget tests also check the lock drawables and the limit on how many widgets
 * can be configured.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.core.ProPTTWidget;
import com.lorletra.proptt.service.FloatWindow;
import com.lorletra.proptt.service.PTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;

/**
 * Talk from outside the main screen: Alice signs in from the launcher against the server stand-in
 * and joins channel 1001; Bob, a second SDK client in it, hears her lock taken and freed.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideTalkTest extends TeamTest {
    /**
     * Shared by the shadow calls that grant permissions, read started activities and set up
     * binding.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Override
    protected void beforeSignIn() {
        // Granted before sign-in, together with StandIn's microphone answer, so that a lock can
        // open the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIn.toneMicrophone(() -> true);
    }

    /**
     * Each step waits for Bob's event before the next one runs, so a release is never sent before
     * the lock is held.
     */
    private void aliceTalksAndStops(Runnable press, Runnable release) throws Exception {
        press.run();
        bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        release.run();
        bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example", "Alice");
    }

    private void broadcast(Intent intent) {
        // Setting the package confines the broadcast to the app's own receivers; idling then runs
        // them before the caller goes on.
        main.sendBroadcast(intent.setPackage(main.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the point (10, 10) lies inside the
        // view, so the view takes it as a touch on itself.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    @Test
    public void theTalkKeyTalksWhileHeldWithTheFloatingButtonOff() throws Exception {
        PttPreferences settings = PttPreferences.getInstance(main);
        // The CUSTOM type makes the app listen for the key code stored next, here F3, instead of a
        // built-in key.
        settings.setExternalButtonType(PttPreferences.ExternalButtonType.CUSTOM);
        settings.setCustomButtonValue(KeyEvent.KEYCODE_F3);
        // Key down takes the lock and key up frees it, so talk lasts while the key is held.
        aliceTalksAndStops(() -> main.onKeyDown(KeyEvent.KEYCODE_F3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3)),
                () -> main.onKeyUp(KeyEvent.KEYCODE_F3, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3)));
    }

    @Test
    public void aDevicesTalkBroadcastTalksInTheBackgroundAndBringsTheAppToFront() throws Exception {
        // With this setting on, a talk request made while paused should also start MainActivity
        // again.
        PttPreferences.getInstance(main).setForegroundAppWhenPushToTalk(true);
        // Pausing main puts the app in the background, so the broadcasts below must act without
        // the screen.
        new Instrumentation().callActivityOnPause(main);
        aliceTalksAndStops(() -> broadcast(new Intent("com.sonim.intent.action.PTT_KEY_DOWN")),
                () -> broadcast(new Intent("com.sonim.intent.action.PTT_KEY_UP")));
        Intent front = shadowOf(app).getNextStartedActivity();
        // Other activities may have been started before it, so the loop drops them until it
        // reaches the one for MainActivity.
        while (!MainActivity.class.getName().equals(front.getComponent().getClassName()))
            front = shadowOf(app).getNextStartedActivity();

        // the device's channel key: the next slot's channel comes in front
        PttPreferences.getInstance(main).setSkipConnectedChannel(false);
        broadcast(new Intent("android.intent.action.CHANNELDOWN.up"));
        StandIn.startService(service);
        // Slot 1002 follows the current slot 1001, so after one channel-down key-up it is the
        // channel in front.
        await(() -> PTTRepository2.getInstance().getCurrentChannel().getChannelId() == 1002);
    }

    @Test
    public void theHeadsetButtonInTheBackgroundTalksThroughTheService() throws Exception {
        new Instrumentation().callActivityOnPause(main);
        aliceTalksAndStops(() -> {
            // The media-button receiver only forwards to the service, so each step starts the
            // service to make it act on the key event.
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
            StandIn.startService(service);
        }, () -> {
            broadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
            StandIn.startService(service);
        });
    }

    @Test
    public void theFloatingButtonShowsOverOtherScreensTalksWhileHeldAndShowsTheLock() throws Exception {
        PttPreferences.getInstance(main).setFloatingPttEnabled(true);
        ServiceController<FloatWindow> floating = Robolectric.buildService(FloatWindow.class).create();
        // Any bind to FloatWindow now returns this service's binder, which lets main reach the
        // floating window.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FloatWindow.class), floating.get().onBind(null));
        // another app comes to the front: the floating button shows over it
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        // A launcher at the top of the task list tells the app that another app is in front, which
        // is when the floating button should show.
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf(main.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(home));
        new Instrumentation().callActivityOnPause(main);
        // Idling a full second lets delayed checks on the main looper run before the window is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> main.floatWindow);
        ImageView button = floating.get().floatView.findViewById(R.id.floating_img);
        touch(button, MotionEvent.ACTION_DOWN);
        bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        // While her lock is held, the button shows the drawable for a lock taken by herself.
        await(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.floating_by_me);
        touch(button, MotionEvent.ACTION_UP);
        bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        // After release, the button returns to the off drawable.
        await(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.floating_ptt_off);
    }

    @Test
    public void theWidgetTalksThroughTheServiceShowsTheLockAndOpensTheSlots() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(ProPTTWidget.class, R.layout.pro_pttwidget);
        // Reads the current widget view on every call, so the polls below see each update and not
        // the first view.
        Callable<Integer> button = () -> shadowOf(((ImageView) widgets.getViewFor(widget).findViewById(R.id.ptt_button)).getDrawable()).getCreatedFromResId();
        // The widget starts with the unlocked drawable before any press.
        await(() -> button.call() == R.drawable.widget_lock_un);
        // The click goes through the service, which has to be started so that it takes the lock;
        // the second click frees it.
        widgets.getViewFor(widget).findViewById(R.id.ptt_button).performClick();
        StandIn.startService(service);
        bobTeamEvents.await("onLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        await(() -> button.call() == R.drawable.widget_locked);
        widgets.getViewFor(widget).findViewById(R.id.ptt_button).performClick();
        StandIn.startService(service);
        bobTeamEvents.await("onUnLocked", bobTeam, 0, "alice@ptt.example", "Alice");
        await(() -> button.call() == R.drawable.widget_lock_un);

        // The right arrow should open the slot screen, which follow takes up from main.
        widgets.getViewFor(widget).findViewById(R.id.btn_navigation_right).performClick();
        ShadowLooper.idleMainLooper();
        StandIn.follow(main, WidgetSlotActivity.class);
    }

    @Test
    public void theWidgetsConfigureScreenRefusesOnePastTheLimit() throws Exception {
        // three fixed slots and no one-to-one channel: three widgets
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Three fixed slots allow three widgets, so configuring the third succeeds.
        int[] added = widgets.createWidgets(ProPTTWidget.class, R.layout.pro_pttwidget, 3);
        assertEquals(Activity.RESULT_OK, configure(added[2]));
        // A fourth widget is one past the limit and is refused.
        assertEquals(Activity.RESULT_CANCELED, configure(widgets.createWidget(ProPTTWidget.class, R.layout.pro_pttwidget)));
    }

    private static int configure(int widget) {
        // Builds the configure screen for that widget id and returns the result code it set during
        // setup.
        Intent adding = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        return shadowOf(Robolectric.buildActivity(WidgetConfigureActivity.class, adding).setup().get()).getResultCode();
    }

    @Test
    public void thePttNotificationsTalkButtonTalks() throws Exception {
        // the ongoing notification of the channel in front, which the service posts
        StandIn.startService(service);
        Notification.Action talk = null;
        // The action is found by its title, the PushToTalkButton string; if several match, the
        // last one wins.
        for (Notification.Action action : shadowOf(service.get()).getLastForegroundNotification().actions)
            if (main.getString(R.string.PushToTalkButton).contentEquals(action.title))
                talk = action;
        // A final copy so that both lambdas can use it; the same action both takes and frees the
        // lock.
        Notification.Action button = talk;
        aliceTalksAndStops(() -> send(button), () -> send(button));
    }

    private void send(Notification.Action action) {
        try {
            // The PendingIntent's checked exception is rethrown as an AssertionError, so send can
            // run inside a Runnable; the service start after it delivers the intent.
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        StandIn.startService(service);
    }
}
