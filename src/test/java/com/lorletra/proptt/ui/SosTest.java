package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import app.channel.PttSessionTest.Recorder;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * SOS: Alice signs in from the launcher against the server stand-in and joins channel 1001, whose
 * function is SOS; Bob is a second SDK client in it.
 */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    private PTTClient bob;
    private PTTChannel bobTeam;
    private final Recorder bobEvents = new Recorder(), bobTeamEvents = new Recorder();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        main = StandIn.signInAndJoin(service);
        bob = StandIn.signInBob(bobEvents);
        bobTeam = StandIn.bobJoins(bob, bobEvents, bobTeamEvents, 1001);
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }

    @Test
    public void theSosButtonSendsWhenItsCountdownEnds() throws Exception {
        View sos = main.findViewById(R.id.btn_func_empty);
        await(sos::isEnabled);
        sos.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void theSosKeyAndTheDevicesSosBroadcastSendIt() throws Exception {
        // they send only with the screen kept on; the key is the one the SOS button setting names
        PTTRepository2.initInstance(main).setKeepScreenOn(true);
        PttPreferences.getInstance(main).setSosKeycode(KeyEvent.KEYCODE_F2);
        main.onKeyUp(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2));
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");

        // the broadcast, while the app is in the background
        new Instrumentation().callActivityOnPause(main);
        main.sendBroadcast(new Intent("android.intent.action.SOS_BUTTON").setPackage(main.getPackageName()));
        ShadowLooper.idleMainLooper();
        bobTeamEvents.await("onFunctionCalled", bobTeam, "alice@ptt.example", "Alice", "SOS");
    }

    @Test
    public void bobsSosOpensTheSosScreenWhichOpensTheChannel() throws Exception {
        StandIn.bobIsAt(bob, "35.1", "129.0");
        bobTeam.callFunction("SOS", "");
        Intent shown = await(() -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(SOSActivity.class.getName()) ? next : null;
        });
        SOSActivity screen = Robolectric.buildActivity(SOSActivity.class, shown).setup().get();
        assertEquals("[Team - Bob]", ((TextView) screen.findViewById(R.id.dialog_content)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.dialog_content3)).getText().toString().contains("35"));
        screen.findViewById(R.id.txt_look_button).performClick();
        Intent look = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), look.getComponent().getClassName());
        assertEquals(1001, look.getIntExtra("channelID", 0));
    }
}
