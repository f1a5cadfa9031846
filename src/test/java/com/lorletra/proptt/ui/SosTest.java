/*
 * Exercises each way an SOS is sent on channel 1001: the screen's SOS button and its countdown,
 * the SOS key, the device's SOS broadcast, fall, stillness and low-battery detection, and Bob's
 * incoming SOS. The signed-in main screen, the service controller, and Bob's client with its event
 * recorder come from TeamTest. Each test triggers the app, then awaits Bob's onFunctionCalled with
 * Alice's account, her name and SOS. Emergency settings are changed by tapping rows of a newly
 * built EmergencySettingActivity and take effect when the service is started. Screens the app
 * opens are found by polling the application's started activities.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.core.PTTControllerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import app.model2.PTTRepository2;
import app.model2.PttPreferences;

/**
 * SOS: Alice signs in from the launcher against the server stand-in and joins channel 1001, whose
 * function is SOS; Bob is a second SDK client in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest extends TeamTest {

    @Test
    public void theSosButtonSendsWhenItsCountdownEnds() throws Exception {
        // The SOS button is awaited until enabled before it is clicked.
        View sos = main.findViewById(R.id.btn_func_empty);
        await(sos::isEnabled);
        sos.performClick();
        // Advancing the main looper clock by six seconds runs the countdown's delayed steps
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void theCountdownsFirstButtonSaysItCancels() throws Exception {
        View sos = main.findViewById(R.id.btn_func_empty);
        await(sos::isEnabled);
        sos.performClick();
        // Idling runs the posted work that shows the countdown dialog, so it exists before it is
        // inspected.
        ShadowLooper.idleMainLooper();
        TextView first = ShadowDialog.getLatestDialog().findViewById(R.id.txt_look_button);
        assertEquals(main.getString(R.string.Cancel), first.getText().toString());
    }

    @Test
    public void theSosKeyAndTheDevicesSosBroadcastSendIt() throws Exception {
        // they send only with the screen kept on; the key is the one the SOS button setting names
        PTTRepository2.initInstance(main).setKeepScreenOn(true);
        // The SOS key is set to F2, and the key event goes straight to onKeyUp, so only the key-up
        // path is exercised.
        PttPreferences.getInstance(main).setSosKeycode(KeyEvent.KEYCODE_F2);
        main.onKeyUp(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");

        // the broadcast, while the app is in the background
        new Instrumentation().callActivityOnPause(main);
        // Main is paused first to put the app in the background. The broadcast is limited to the
        // app's package, and idling delivers it.
        main.sendBroadcast(new Intent("android.intent.action.SOS_BUTTON").setPackage(main.getPackageName()));
        ShadowLooper.idleMainLooper();
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void bobsSosOpensTheSosScreenWhichOpensTheChannel() throws Exception {
        StandIn.bobIsAt(bob, "35.1", "129.0");
        bobTeam.callFunction("SOS", "");
        // The SOS screen is built from the intent the app started, so it receives the same extras.
        SOSActivity screen = Robolectric.buildActivity(SOSActivity.class, started(SOSActivity.class)).setup().get();
        assertEquals("[Team - Bob]", ((TextView) screen.findViewById(R.id.dialog_content)).getText().toString());
        // The location line must carry the latitude that bobIsAt gave Bob.
        assertTrue(((TextView) screen.findViewById(R.id.dialog_content3)).getText().toString().contains("35"));
        screen.findViewById(R.id.txt_look_button).performClick();
        Intent look = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), look.getComponent().getClassName());
        assertEquals(1001, look.getIntExtra("channelID", 0));

        // the main screen's SOS frame names him, and a second unread SOS shows the channel's badge
        bobTeam.callFunction("SOS", "");
        // Bob's second SOS makes two unread, which the badge counts.
        TextView badge = main.findViewById(R.id.sos_badge);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals("Bob", ((TextView) main.findViewById(R.id.btn_ptt)).getText().toString());
    }

    /** Taps the emergency settings' rows in turn. */
    private static void tap(EmergencySettingActivity screen, int... rows) {
        ListView list = screen.findViewById(R.id.emergency_setting_list_View);
        // Rows are tapped in the order given, each with a newly built row view and with its row
        // number as both position and id.
        for (int row : rows)
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private Intent started(Class<?> screen) throws Exception {
        // getNextStartedActivity removes each intent it returns, so intents for other screens met
        // while polling are discarded, not kept for later calls.
        return await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
        });
    }

    @Test
    public void aFallSendsTheSosAndShowsThePopupWhoseTouchReArmsIt() throws Exception {
        SensorManager sensors = main.getSystemService(SensorManager.class);
        // An accelerometer is added so getDefaultSensor returns one and the detection has a sensor
        // to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // man down, started now
        tap(Robolectric.buildActivity(EmergencySettingActivity.class).setup().get(), 12, 2);
        // The service is started so it applies the settings just tapped.
        StandIn.startService(service);
        // Two falls in a row check that the detection works again after being re-armed.
        for (int fall = 0; fall < 2; fall++) {
            // Each fall is a z-axis reading of 1 followed by one of 30, sent to every registered
            // listener.
            for (float g : new float[]{1f, 30f})
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 0, g}).build());
            bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
            // a touch on the popup re-arms the detection for the next fall
            Robolectric.buildActivity(EmergencyDetectionActivity.class, started(EmergencyDetectionActivity.class)).setup().get()
                    .onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // Starting the service again after the touch lets it handle the re-arming before the
            // next fall.
            StandIn.startService(service);
        }
    }

    @Test
    public void stillnessSendsTheSos() throws Exception {
        shadowOf(main.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // man movement (no movement for the general setting's minute), started now
        tap(Robolectric.buildActivity(EmergencySettingActivity.class).setup().get(), 13, 2);
        StandIn.startService(service);
        // Sixty-two seconds on the main looper clock passes the one-minute stillness limit with a
        // small margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
        // The detection popup must have been started as well.
        started(EmergencyDetectionActivity.class);
    }

    @Test
    public void aLowBatterySendsTheSos() throws Exception {
        tap(Robolectric.buildActivity(EmergencySettingActivity.class).setup().get(), 16, 2);
        StandIn.startService(service);
        // A sticky broadcast stays available to receivers that register later; level 10 on scale
        // 100 reports 10 percent.
        main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowLooper.idleMainLooper();
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void vibrateWithManMovementOnShowsTheManDownPopup() throws Exception {
        tap(Robolectric.buildActivity(EmergencySettingActivity.class).setup().get(), 13);
        // the controller service, which PTTService starts, hears the ringer mode
        Robolectric.buildService(PTTControllerService.class).create();
        // The controller service is created first so it is listening for ringer changes when the
        // broadcast arrives. Only row 13 was tapped, so the popup comes from the vibrate mode.
        main.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        main.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        StandIn.startService(service);
        started(ManDownPopupActivity.class);
    }
}
