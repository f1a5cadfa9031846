/*
 * Robolectric tests that start a PttServer on localhost with state read from
 * stubs/pttserver/seed.json, or use one at pttserver.port, and drive PTTClient objects against it.
 * Listener interfaces are implemented by Recorder proxies that store every callback. Tests block
 * on Recorder.await, which idles the main looper between polls so callbacks posted there are
 * delivered. A shadowed AudioTrack measures how much loud audio reaches the speaker, so the talk
 * test can check that voice passed end to end.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioTrack;


import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.api.VideoChannel;
import com.lorletra.propttsdk.data.QueueElement;
import com.lorletra.propttsdk.events.VideoChannelEvent;
import com.lorletra.propttsdk.api.PTTConst;
import com.lorletra.propttsdk.events.PTTChannelEvent;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.utils.Util;

import com.lorletra.proptt.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import pttserver.PttServer;

/**
 * Two clients on the PTT server stand-in, through PTTClient and PTTChannel as the app calls them:
 * sign-in, channels, the talk lock with voice from one microphone to the other's speaker,
 * messages and sign-out. With -Dpttserver.port=N it uses a stand-in already running there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PttSessionTest.RecordingAudioTrack.class)
public class PttSessionTest {
    /**
     * Null when an external server is used, in which case stopServer does nothing.
     */
    private PttServer server;
    private int port;

    /** Counts the samples of loud (voiced) 16-bit PCM that the players write to the speaker. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        public static final AtomicLong voiced = new AtomicLong();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            double sum = 0;
            for (int i = offset; i < offset + size; i++)
                sum += data[i] * (double) data[i];
            if (size > 0 && Math.sqrt(sum / size) > 1000)
                voiced.addAndGet(size);
            // Reports every sample as written.
            return size;
        }
    }

    /** Every call made on a listener interface, in order. */
    public static class Recorder {
        final List<Object[]> calls = new ArrayList<>();

        public <T> T as(Class<T> type) {
            // Object methods such as equals, hashCode and toString go to the Recorder itself.
            // Every other call is stored as [method name, args...] and returns null.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(this, args);
                // Locked because SDK threads invoke the proxy while the test thread searches the
                // list in await.
                synchronized (calls) {
                    Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                    call[0] = method.getName();
                    if (args != null)
                        System.arraycopy(args, 0, call, 1, args.length);
                    calls.add(call);
                }
                return null;
            }));
        }

        /** Waits for the next call of that name whose arguments start with the given ones. */
        public Object[] await(String name, Object... first) {
            // Gives up after 20 seconds.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                synchronized (calls) {
                    for (int i = 0; i < calls.size(); i++) {
                        Object[] call = calls.get(i);
                        // Matches on an argument prefix: await("onLocked", channel, 0) matches a
                        // call (channel, 0, id, name). Arguments are compared with equals, so an
                        // expected int matches only a boxed Integer.
                        if (call[0].equals(name) && Arrays.asList(call).subList(1, 1 + first.length).equals(Arrays.asList(first)))
                            return calls.remove(i);
                    }
                }
                // Runs tasks pending on the Robolectric main looper, so callbacks posted there
                // arrive while the test waits.
                ShadowLooper.idleMainLooper();
                sleep(20);
            }
            // The failure lists every call still unconsumed, to show what arrived instead.
            throw new AssertionError("no " + name + Arrays.toString(first) + " in " + names());
        }

        List<String> names() {
            List<String> names = new ArrayList<>();
            synchronized (calls) {
                for (Object[] call : calls)
                    names.add(call[0] + Arrays.toString(Arrays.copyOfRange(call, 1, call.length)));
            }
            return names;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt during a wait becomes a test failure.
            throw new AssertionError(e);
        }
    }

    /** A second application, so that the second client gets its own controller. */
    public static Context otherApplication() {
        // What makes this context distinct is that getApplicationContext returns the wrapper
        // itself instead of the shared application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Before
    public void startServer() throws Exception {
        // When set, no server is started here and none is stopped afterwards.
        String external = System.getProperty("pttserver.port");
        if (external != null) {
            port = Integer.parseInt(external);
            return;
        }
        String seed = new String(Files.readAllBytes(Paths.get("stubs/pttserver/seed.json")), StandardCharsets.UTF_8);
        // The stand-in takes a port and the one above it: try free ports until both are free
        for (int attempt = 0; server == null; attempt++) {
            // Port 0 asks the system for a free port. The socket is closed at once so the server
            // can bind the port, and that leaves a race the retry loop absorbs.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            PttServer candidate = new PttServer(port, new JSONObject(seed));
            try {
                candidate.start();
                server = candidate;
            } catch (java.net.BindException e) {
                // The failed candidate is stopped before another port is tried.
                candidate.stop();
                // Gives up after 21 attempts (0 through 20) and rethrows the last BindException.
                if (attempt == 20)
                    throw e;
            }
        }
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    private PTTClient signIn(PTTClient client, String user, String password, Recorder events) {
        client.iniailize("");
        client.connect("127.0.0.1", port, false, user, Util.sha512(password), "android", "", 0, 0, 0, "", events.as(PTTClientEvent.class));
        return client;
    }

    private PTTChannel openAndJoin(PTTClient client, Recorder events, Recorder channelEvents, int channelId) {
        client.openPTTChannel(channelId, channelEvents.as(PTTChannelEvent.class));
        // The recorded call's index 1 is the first argument, the opened channel.
        PTTChannel channel = (PTTChannel) events.await("onChannelOpened")[1];
        channel.join();
        // Matched only on the channel, so any onJoined for it completes the wait.
        channelEvents.await("onJoined", channel);
        return channel;
    }

    @Test
    public void aSharedVideosFramesReachItsPlayerUntilTheShareEnds() throws Exception {
        // alice also uses a separate context here, so neither client uses the default application.
        Context app = otherApplication();
        Recorder aliceEvents = new Recorder(), bobEvents = new Recorder(), aliceChannelEvents = new Recorder(),
                bobChannelEvents = new Recorder(), aliceVideo = new Recorder(), bobVideo = new Recorder();
        PTTClient alice = signIn(new PTTClient(app) { }, "alice@ptt.example", "alice-pass", aliceEvents);
        aliceEvents.await("onConnected");
        PTTClient bob = signIn(new PTTClient(otherApplication()) { }, "bob@ptt.example", "bob-pass", bobEvents);
        bobEvents.await("onConnected");
        // The channel id 1001 is fixed here, not read from getChannels as in the talk test.
        PTTChannel aliceTeam = openAndJoin(alice, aliceEvents, aliceChannelEvents, 1001);
        PTTChannel bobTeam = openAndJoin(bob, bobEvents, bobChannelEvents, 1001);

        // Alice's channel on the video server, shared in the channel
        VideoChannel camera = alice.openVideoAnnouncerChannel(aliceVideo.as(VideoChannelEvent.class));
        camera.createChannel("Camera");
        aliceVideo.await("onVideoChannelCreated", camera);
        aliceTeam.shareVideo(camera.getChannelID());
        // Index 4 of the recorded call is the argument after channel, user id and name: the shared
        // video channel id.
        int videoId = (Integer) bobChannelEvents.await("onVideoShared", bobTeam, "alice@ptt.example", "Alice")[4];
        assertEquals(camera.getChannelID(), videoId);

        // Bob plays it: her encoder's frames reach his player
        VideoChannel player = bob.openVideoPlayerChannel(videoId, bobVideo.as(VideoChannelEvent.class));
        // Bob's stream is started and confirmed before the camera starts, so his player is ready
        // for the first frame.
        player.startStream();
        bobVideo.await("onVideoChannelStreamStarted", player);
        camera.startStream();
        // Any bytes with a 4-byte start code will do; the test checks only that they arrive
        // unchanged.
        byte[] frame = {0, 0, 0, 1, 0x09, (byte) 0xf0};
        // The frame is passed to AppLogger's onEncoded under the camera's media profile id.
        AppLogger.getInstance(app).onEncoded(camera.getMediaProfileID(), new QueueElement(frame, frame.length, 2, 3000, null, 0));
        // Index 3 of the recorded call holds the bytes Bob's player received, compared by content.
        assertTrue(java.util.Arrays.equals(frame, (byte[]) bobVideo.await("onVideoChannelTrackDataReceived", player)[3]));

        // she ends it: the share is withdrawn and his player's stream stops
        aliceTeam.unshareVideo(videoId);
        bobChannelEvents.await("onVideoUnshared", bobTeam, "alice@ptt.example", "Alice", videoId);
        camera.stopStream();
        bobVideo.await("onVideoChannelStreamStopped", player);
        // This test does not wait for the disconnect events.
        bob.disconnect(true);
        alice.disconnect(true);
    }

    @Test
    public void twoClientsTalkAndMessageInAChannel() throws Exception {
        // Unlike the other tests, alice uses the real application and PTTClient.getInstance.
        Context app = RuntimeEnvironment.getApplication();
        // RECORD_AUDIO is granted before sign-in so alice's client may capture from the
        // microphone.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Recorder aliceEvents = new Recorder(), bobEvents = new Recorder();
        Recorder aliceChannelEvents = new Recorder(), bobChannelEvents = new Recorder();

        PTTClient alice = signIn(PTTClient.getInstance(app), "alice@ptt.example", "alice-pass", aliceEvents);
        // onProvisioned's first argument is the profile as a JSON string; its UserName is checked.
        JSONObject profile = new JSONObject((String) aliceEvents.await("onProvisioned")[1]);
        assertEquals("Alice", profile.getString("UserName"));
        aliceEvents.await("onConnected");
        PTTClient bob = new PTTClient(otherApplication()) { };
        // Set before sign-in and only on bob, so the two clients connect with different transport
        // settings.
        bob.setTCPOnlyEnabled(true);
        signIn(bob, "bob@ptt.example", "bob-pass", bobEvents);
        bobEvents.await("onConnected");

        alice.getChannels();
        JSONArray channels = new JSONArray((String) aliceEvents.await("onChannels")[1]);
        // Two channels are expected and the first must be Team; the id used comes from that entry.
        assertEquals(2, channels.length());
        assertEquals("Team", channels.getJSONObject(0).getString("ChannelName"));
        int channelId = channels.getJSONObject(0).getInt("ChannelID");

        PTTChannel aliceChannel = openAndJoin(alice, aliceEvents, aliceChannelEvents, channelId);
        assertEquals("Team", aliceChannel.getChannelName());
        PTTChannel bobChannel = openAndJoin(bob, bobEvents, bobChannelEvents, channelId);
        // Waits until alice sees bob join, with his id, his name and the value 2, in that order.
        aliceChannelEvents.await("onJoined", aliceChannel, "bob@ptt.example", "Bob", 2);

        // Alice's microphone hears a tone; Bob's speaker gets what the server relays
        StandIn.toneMicrophone(() -> true);
        // Reset so that only voice played during this lock is counted.
        RecordingAudioTrack.voiced.set(0);

        aliceChannel.lockNormalChannel();
        // Both clients must see alice's lock before the states are checked.
        aliceChannelEvents.await("onLocked", aliceChannel, 0, "alice@ptt.example", "Alice");
        bobChannelEvents.await("onLocked", bobChannel, 0, "alice@ptt.example", "Alice");
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_ME, aliceChannel.getNormalLockStatus());
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE, bobChannel.getNormalLockStatus());
        // Polls up to 1000 times at 20 ms, about 20 seconds, until 16000 voiced samples have been
        // played, idling the main looper each round.
        for (int i = 0; i < 1000 && RecordingAudioTrack.voiced.get() < 16000; i++) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        assertTrue("samples of voice played: " + RecordingAudioTrack.voiced.get(), RecordingAudioTrack.voiced.get() >= 16000);
        aliceChannel.unlockNormalChannel();
        // bob's onUnLocked is matched on the channel, 0 and alice's id.
        bobChannelEvents.await("onUnLocked", bobChannel, 0, "alice@ptt.example");
        assertEquals(PTTConst.LOCK_STATE_UNLOCKED, bobChannel.getNormalLockStatus());

        aliceChannel.sendPublicMessage("hello team");
        // Index 4 of onPublicMessageReceived is the message text.
        assertEquals("hello team", bobChannelEvents.await("onPublicMessageReceived", bobChannel, "alice@ptt.example")[4]);
        bob.sendPrivateMessage("alice@ptt.example", "hi alice");
        // A private message is reported as sender, recipient and text.
        aliceEvents.await("onPrivateMessageReceived", "bob@ptt.example", "alice@ptt.example", "hi alice");

        alice.disconnect(true);
        // alice's logout reaches her as REASON_LOGOUT and reaches bob as her leaving the channel.
        aliceEvents.await("onDisconnected", PTTConst.REASON_LOGOUT);
        bobChannelEvents.await("onLeaved", bobChannel, "alice@ptt.example");
        bob.disconnect(true);
        bobEvents.await("onDisconnected", PTTConst.REASON_LOGOUT);
    }
    @Test
    public void wrongPasswordIsRefusedAsAnInvalidAccount() {
        Recorder events = new Recorder();
        signIn(new PTTClient(otherApplication()) { }, "alice@ptt.example", "wrong", events);
        // The refusal comes first as onError with PTTConst.Unauthorized, then as a disconnect with
        // the invalid-account reason.
        assertEquals(PTTConst.Unauthorized, events.await("onError")[1]);
        events.await("onDisconnected", PTTConst.REASON_INVAILD_ACCOUNT);
        // Checked against the calls still recorded; an onConnected would remain there, since
        // nothing awaited it.
        assertFalse(events.names().toString(), events.names().toString().contains("onConnected"));
    }

    @Test
    public void lockIsRefusedWhileAnotherMemberHoldsIt() {
        Recorder aliceEvents = new Recorder(), bobEvents = new Recorder();
        Recorder aliceChannelEvents = new Recorder(), bobChannelEvents = new Recorder();
        PTTClient alice = signIn(new PTTClient(otherApplication()) { }, "alice@ptt.example", "alice-pass", aliceEvents);
        PTTClient bob = new PTTClient(otherApplication()) { };
        bob.setTCPOnlyEnabled(true);
        signIn(bob, "bob@ptt.example", "bob-pass", bobEvents);
        aliceEvents.await("onConnected");
        bobEvents.await("onConnected");
        PTTChannel aliceChannel = openAndJoin(alice, aliceEvents, aliceChannelEvents, 1001);
        PTTChannel bobChannel = openAndJoin(bob, bobEvents, bobChannelEvents, 1001);

        aliceChannel.lockNormalChannel();
        // bob waits to see alice holding the lock before trying his own, so his attempt is sure to
        // meet a held lock.
        bobChannelEvents.await("onLocked", bobChannel, 0, "alice@ptt.example");
        // lockNormalChannel returns a request id, which onResult is matched on.
        int request = bobChannel.lockNormalChannel();
        // Index 2 of onResult is the result code, asserted as 423 for the refused lock.
        assertEquals(423, bobEvents.await("onResult", request)[2]);
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_SOMEONE, bobChannel.getNormalLockStatus());
        assertEquals(PTTConst.LOCK_STATE_LOCKED_BY_ME, aliceChannel.getNormalLockStatus());

        // A member who leaves gives the lock back
        aliceChannel.leave();
        bobChannelEvents.await("onUnLocked", bobChannel, 0, "alice@ptt.example");
        bobChannel.lockNormalChannel();
        // bob now takes the freed lock, reported under his own id.
        bobChannelEvents.await("onLocked", bobChannel, 0, "bob@ptt.example");
        alice.disconnect(true);
        bob.disconnect(true);
        bobEvents.await("onDisconnected", PTTConst.REASON_LOGOUT);
    }
}
