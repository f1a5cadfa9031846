package com.lorletra.proptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.lorletra.proptt.ui.IntroActivity;
import com.lorletra.proptt.ui.LoginActivity;
import com.lorletra.proptt.ui.MainActivity;
import com.lorletra.proptt.service.PTTService;

import com.lorletra.propttsdk.api.ILocationManager;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.media.MediaController;
import com.lorletra.propttsdk.utils.Util;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.channel.PttSessionTest;
import app.channel.PttSessionTest.Recorder;
import app.data.ChatDatabase2;
import app.data.NoticeDatabase;
import app.data.PttDatabase;
import app.model.ChannelEventReporter;
import app.model.FileLogger;
import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model.PttNotifier;
import app.bluetooth.BluetoothController;
import app.model.SettingsStore;
import app.model2.AppConfig;
import app.model2.AppSettings;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;
import usb.UsbDeviceController;

/**
 * What the tests of the app's own session share: the server stand-in on the app's plain port,
 * 8088, with the app's singletons started anew (they outlive a test's application), the way from
 * the launcher to the sign-in screen, and a wait.
 */
public final class StandIn {
    private StandIn() {
    }

    /** The sounds the app's media players were given since the test began. */
    public static final List<DataSource> sounds = new CopyOnWriteArrayList<>();

    public static PttServer start() throws Exception {
        reset();
        sounds.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        PttServer server = seededServer();
        server.start();
        return server;
    }

    /** A server stand-in on the app's plain port, 8088, with the seed's users and channels (not started). */
    public static PttServer seededServer() throws Exception {
        return new PttServer(8088, new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/pttserver/seed.json")), StandardCharsets.UTF_8)));
    }

    public static void reset() throws Exception {
        // FileProvider keeps the first test's folders as its roots; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        for (Class<?> type : new Class<?>[] {PTTRepository2.class, PttPreferences.class, ProPttClient.class,
                SettingsStore.class, ChatDatabase2.class, PttDatabase.class, NoticeDatabase.class, FileLogger.class,
                MediaController.class, PttNotifier.class, AppSettings.class, BluetoothController.class,
                UsbDeviceController.class, Class.forName("app.ble.BleManager"), ChannelEventReporter.class, AppConfig.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getName().equals("instance"))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The app's server setting: the typed address of this machine, on the plain (non-TLS) option. */
    public static void typedServerAddress() {
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        repository.putBooleanPref("KEY_SERVER_SETTING_AUTO", false);
        repository.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "127.0.0.1");
        repository.setUseSsl(false);
    }

    /** Ends the app's session, so that no client of this test is left behind for the next. */
    public static void stop(PttServer server) {
        ProPttClient client = ProPttClient.getInstance2(RuntimeEnvironment.getApplication());
        try {
            client.disconnect(true);
            // the app hears its session end (it tells its widget) before the test's environment goes
            PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
            for (int wait = 0; wait < 250 && repository.isNetworkConnected(); wait++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // nothing the session played or captured goes on into the next test
            client.uninitialize();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            server.stop();
        }
    }

    /** Ends Bob's session (when the test signed him in), then the app's session and the stand-in. */
    public static void stop(PttServer server, PTTClient bob) {
        if (bob != null)
            bob.disconnect(true);
        stop(server);
    }

    /** Waits up to 20 s for a value that is neither null nor false, running the main looper. */
    public static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result))
                return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the activity of that class the given one started (passing the others it started before). */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next;
        do {
            next = shadowOf(from).getNextStartedActivity();
            assertNotNull(from.getClass().getSimpleName() + " started no " + type.getSimpleName(), next);
        } while (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * From the launcher, on a phone on which the app counts as the store version (it asks to accept
     * the terms): hands the intro screen to shown, accepts the terms and the privacy policy and
     * follows to the sign-in screen.
     */
    public static LoginActivity openLogin(Consumer<IntroActivity> shown) {
        ShadowBuild.setManufacturer("samsung");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        shown.accept(intro);
        intro.findViewById(R.id.layout_agree).performClick();
        intro.findViewById(R.id.layout_agree2).performClick();
        intro.findViewById(R.id.btn_accept).performClick();
        assertTrue(intro.isFinishing());
        LoginActivity login = follow(follow(intro, MainActivity.class), LoginActivity.class);
        // the starts of the service so far found no account to sign in with
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        return login;
    }

    /** The app's service, bound as the screens bind to it. */
    public static ServiceController<PTTService> bindService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PTTService> service = Robolectric.buildService(PTTService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTTService.class),
                service.get().onBind(null));
        return service;
    }

    /** Runs the start commands that the screens sent the PTTService they are bound to, in order. */
    public static void startService(ServiceController<PTTService> service) {
        Application app = RuntimeEnvironment.getApplication();
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (PTTService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
                started = true;
            }
        }
        assertTrue("PTTService not started", started);
    }

    /** Types the account into the sign-in screen and signs in. */
    public static void typeAccount(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.id_input)).setText(id);
        ((EditText) login.findViewById(R.id.pw_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Signs in from the launcher; the main screen that opens, once the channel is in a slot. */
    public static MainActivity signIn(ServiceController<PTTService> service, String id, String password, int channelId)
            throws Exception {
        MainActivity main = signIn(service, id, password);
        await(() -> channelInSlot(channelId));
        return main;
    }

    /** Signs that user in from the launcher; the main screen that opens. */
    public static MainActivity signIn(ServiceController<PTTService> service, String id, String password) throws Exception {
        LoginActivity login = openLogin(intro -> { });
        typeAccount(login, id, password);
        startService(service);
        await(login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /** Signs Alice in from the launcher and joins channel 1001 with the main screen's connect button. */
    public static MainActivity signInAndJoin(ServiceController<PTTService> service) throws Exception {
        MainActivity main = signIn(service, "alice@ptt.example", "alice-pass", 1001);
        ProPttChannel team = channelInSlot(1001);
        main.findViewById(R.id.btn_connect).performClick();
        await(team::isConnected);
        return main;
    }

    /** The channel of that id in one of the main screen's slots, or null. */
    public static ProPttChannel channelInSlot(int channelId) {
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        for (int slot = 0; slot < 4; slot++) {
            ProPttChannel channel = repository.getChannelAt(slot);
            if (channel != null && channel.getChannelId() == channelId)
                return channel;
        }
        return null;
    }

    /** Bob's client opens the channel (its events to channelEvents) and joins it. */
    public static PTTChannel bobJoins(PTTClient bob, Recorder bobEvents, Recorder channelEvents, int channelId) {
        bob.openPTTChannel(channelId, channelEvents.as(PTTChannelEvent.class));
        PTTChannel channel = (PTTChannel) bobEvents.await("onChannelOpened")[1];
        channel.join();
        channelEvents.await("onJoined", channel, "bob@ptt.example");
        return channel;
    }

    /**
     * The microphone hears a 300 Hz tone while speaking says so, else silence, in real time (the
     * SystemClock of the test does not wait), so a talk is as long as it lasts.
     */
    public static void toneMicrophone(BooleanSupplier speaking) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                try {
                    Thread.sleep(length / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                for (int i = offset; i + 1 < offset + length; i += 2, sample++) {
                    short v = speaking.getAsBoolean() ? (short) (8000 * Math.sin(2 * Math.PI * 300 * sample / 16000.0)) : 0;
                    buffer[i] = (byte) v;
                    buffer[i + 1] = (byte) (v >> 8);
                }
                return length;
            }
        });
    }

    /** Bob's device knows where it is, and tells the stand-in. */
    public static void bobIsAt(PTTClient bob, String latitude, String longitude) {
        bob.setLocationManager(new ILocationManager() {
            public int getLMType() { return 0; }
            public String getLMValue() { return ""; }
            public String getLMLatitude() { return latitude; }
            public String getLMLongitude() { return longitude; }
            public int isLMInitialized() { return 1; }
            public int startLM() { return 0; }
            public int stopLM() { return 0; }
        });
        bob.sendLocationToServer();
    }

    /** Bob, a second SDK client in this test, signed in to the stand-in on the app's port. */
    /** Bob's application, which his SDK client's controller belongs to. */
    public static Context bobApplication;

    public static PTTClient signInBob(Recorder events) {
        bobApplication = PttSessionTest.otherApplication();
        PTTClient bob = new PTTClient(bobApplication) { };
        bob.setTCPOnlyEnabled(true);
        bob.iniailize("");
        bob.connect("127.0.0.1", 8088, false, "bob@ptt.example", Util.sha512("bob-pass"), "android", "", 0, 0, 0, "",
                events.as(PTTClientEvent.class));
        events.await("onConnected");
        return bob;
    }
}
