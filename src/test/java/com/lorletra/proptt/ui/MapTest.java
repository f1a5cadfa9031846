package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.google.android.gms.maps.model.Marker;
import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.channel.PttSessionTest.Recorder;
import app.model.ProPttChannel;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * The members' map and the location settings: Alice signs in from the launcher against the server
 * stand-in and joins channel 1001, which shares locations; Bob is a second SDK client in it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Started fresh in each setUp and stopped in tearDown;
     * aMemberWhoTalksShowsAfterOneUnseenForADay also edits its private position records by
     * reflection.
     */
    private PttServer server;
    private ServiceController<PTTService> service;
    private PTTClient bob;
    /**
     * Bob's handle on channel 1001: taking its talk lock makes him the talker, and alicesPosition
     * asks the server through it what Alice last sent.
     */
    private PTTChannel bobTeam;
    /**
     * Collect Bob's client and channel callbacks so tests can await a named event and read its
     * arguments.
     */
    private final Recorder bobEvents = new Recorder(), bobTeamEvents = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        // This last known fix is what Alice sends first on sign-in, hence the "37.5|127.0" the
        // settings tests expect before any move.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Left enabled here; sharingTurnedOnAgainSendsOnTheChosenCycle turns it off to drive the
        // path through the system's location settings.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bob = StandIn.signInBob(bobEvents);
        bobTeam = StandIn.bobJoins(bob, bobEvents, bobTeamEvents, 1001);
        // Bob's stored position; the map tests expect latitude 35.1 on his marker and "35.1|129.0"
        // as the talker's location.
        StandIn.bobIsAt(bob, "35.1", "129.0");
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }

    @Test
    public void mapShowsTheMembersPositionsAndTheTalkersOne() throws Exception {
        MainActivity main = StandIn.signInAndJoin(service);
        ProPttChannel team = StandIn.channelInSlot(1001);
        // Sent before the map opens, so the server already holds Bob's position when the map asks
        // for the members'.
        bob.sendLocationToServer();
        main.findViewById(R.id.btn_map).performClick();
        follow(main, FullMapActivity.class);
        // The session map is keyed by the member's account id; await keeps polling until Bob's
        // marker is present.
        Marker bobsMarker = await(() -> (Marker) team.getSessionMap().get("bob@ptt.example"));
        assertEquals(35.1, bobsMarker.getPosition().latitude, 1e-6);

        // Bob talks: his position is the talker's
        bobTeam.lockNormalChannel();
        // The talker's location is kept as a "latitude|longitude" string, matching what Bob stored
        // in setUp.
        await(() -> "35.1|129.0".equals(team.getLockerLocation()));
    }

    @Test
    public void theOverlayMapDrawsEachMemberOnceEachTimeItOpens() throws Exception {
        MainActivity main = StandIn.signInAndJoin(service);
        ProPttChannel team = StandIn.channelInSlot(1001);
        // a tile server set for the account: the map is the overlay map
        PTTRepository2.initInstance(RuntimeEnvironment.getApplication()).setLoginId("https://tiles.example/");
        // With a tile server set, this click opens the overlay map (openmapview) rather than the
        // marker map.
        main.findViewById(R.id.btn_map).performClick();
        FullMapActivity first = follow(main, FullMapActivity.class);
        // In this mode the request map holds the overlay object drawn for Bob.
        Object bobs = await(() -> team.getRequestMap().get("bob@ptt.example"));
        // A count of exactly 1 proves Bob's overlay was added to the map once and not duplicated.
        assertEquals(1, Collections.frequency(((MapView) first.findViewById(R.id.openmapview)).getOverlays(), bobs));

        // back, and the map again: Bob is drawn once, by the new map's own marker
        first.onBackPressed();
        main.findViewById(R.id.btn_map).performClick();
        List<Overlay> drawn = ((MapView) follow(main, FullMapActivity.class).findViewById(R.id.openmapview)).getOverlays();
        // The first map's overlay object must not be carried into the reopened map.
        assertFalse(drawn.contains(bobs));
        // By now the request map holds the new map's own overlay for Bob, again drawn exactly
        // once.
        assertEquals(1, Collections.frequency(drawn, team.getRequestMap().get("bob@ptt.example")));
    }

    @Test
    public void aMemberWhoTalksShowsAfterOneUnseenForADay() throws Exception {
        MainActivity main = StandIn.signInAndJoin(service);
        ProPttChannel team = StandIn.channelInSlot(1001);
        // Bob's position, as the stand-in keeps it, dates from yesterday: the map leaves him off
        Field kept = PttServer.class.getDeclaredField("locations");
        kept.setAccessible(true);
        // The record's UpdateDate is written as a UTC "yyyy-MM-dd HH:mm:ss" string set 25 ×
        // 3,600,000 ms = 90,000,000 ms back, one hour past a full day.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((Map<String, JSONObject>) kept.get(server)).get("bob@ptt.example")
                .put("UpdateDate", utc.format(new Date(System.currentTimeMillis() - 25 * 3600000L)));
        main.findViewById(R.id.btn_map).performClick();
        FullMapActivity map = follow(main, FullMapActivity.class);
        // A queued refresh message shows the map has handled the server's reply, so the null check
        // below is not just early.
        await(() -> map.autoRefreshHandler.hasMessages(0)); // the reply came: the next refresh is set
        assertNull(team.getSessionMap().get("bob@ptt.example"));

        // Bob talks now: his marker shows
        bobTeam.lockNormalChannel();
        // Taking the lock alone must bring the marker back, even though his stored position stays
        // a day old.
        await(() -> team.getSessionMap().get("bob@ptt.example"));
    }

    /** Alice's position, as Bob asks the stand-in for it. */
    private String alicesPosition() throws Exception {
        bobTeam.getLocations("alice@ptt.example");
        // Argument 2 of the onLocations event is a JSON string whose "Member" array holds each
        // asked member's record.
        String members = (String) bobTeamEvents.await("onLocations", bobTeam)[2];
        // Only the first member is read, since a single account was asked for.
        return new JSONObject(members).getJSONArray("Member").getJSONObject(0).getString("Location");
    }

    private static void moveTo(double latitude, double longitude) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // a fix a while after the last, as the updates the app asked for come
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(70));
        // Time and elapsed-realtime stamps are set from the advanced clock so the fix reads as
        // current.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to every listener the app has registered with the location manager.
        shadowOf(locations).simulateLocation(here);
    }

    @Test
    public void locationSettingsSendThePositionOnTheirCycle() throws Exception {
        // sharing on, as the settings' share row leaves it: signed in, the position goes out at once
        PttPreferences settings = PttPreferences.getInstance(RuntimeEnvironment.getApplication());
        settings.setMyID("alice@ptt.example"); // Alice's own setting
        // Sharing is switched on before sign-in, so the first position is sent as soon as Alice is
        // signed in.
        settings.setSendLocation(true);
        StandIn.signInAndJoin(service);
        assertEquals("37.5|127.0", alicesPosition());

        // every 30 s: the alarm the row sets sends the position then
        LocationSettingActivity locationSettings = Robolectric.buildActivity(LocationSettingActivity.class).setup().get();
        ListView rows = locationSettings.findViewById(R.id.location_setting_list_View);
        // Row 9 of the settings list picks the 30-second transfer cycle, which also schedules an
        // alarm.
        rows.performItemClick(rows.getAdapter().getView(9, null, rows), 9, 9);
        assertEquals(PttPreferences.LocationTransferCycle.Thirty, settings.getLocationTransferCycle());
        moveTo(36.0, 128.0);
        AlarmManager alarms = (AlarmManager) locationSettings.getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm's PendingIntent by hand stands for the 30 s passing; peek leaves the
        // alarm in the shadow queue.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        await(() -> "36.0|128.0".equals(alicesPosition()));

        // "Basics": the position goes out as it changes
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 8);
        // After row 8 ("Basics") there is no alarm to fire; delivering the fix alone must send the
        // new position.
        moveTo(34.0, 126.0);
        await(() -> "34.0|126.0".equals(alicesPosition()));
    }

    @Test
    public void sharingTurnedOffSendsThePositionNoMore() throws Exception {
        PttPreferences settings = PttPreferences.getInstance(RuntimeEnvironment.getApplication());
        settings.setMyID("alice@ptt.example"); // Alice's own setting
        settings.setSendLocation(true);
        StandIn.signInAndJoin(service);
        // every 30 s, then sharing off: the alarm set before sends nothing and is not set again
        LocationSettingActivity locationSettings = Robolectric.buildActivity(LocationSettingActivity.class).setup().get();
        ListView rows = locationSettings.findViewById(R.id.location_setting_list_View);
        rows.performItemClick(rows.getAdapter().getView(9, null, rows), 9, 9);
        // Row 0 toggles sharing; turning it off needs no confirming dialog here.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        moveTo(36.0, 128.0);
        AlarmManager alarms = (AlarmManager) locationSettings.getSystemService(Context.ALARM_SERVICE);
        // get, unlike peek, removes the alarm from the shadow queue, so the null check below means
        // no new alarm was set.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The move to 36.0,128.0 was never sent, so the server still holds the sign-in position.
        assertEquals("37.5|127.0", alicesPosition());
    }

    @Test
    public void sharingTurnedOnAgainSendsOnTheChosenCycle() throws Exception {
        // signed in with sharing off, every 30 s chosen: the row's alarm sends nothing and ends
        StandIn.signInAndJoin(service);
        LocationSettingActivity locationSettings = Robolectric.buildActivity(LocationSettingActivity.class).setup().get();
        ListView rows = locationSettings.findViewById(R.id.location_setting_list_View);
        // Sharing starts off in this test because setSendLocation is never called.
        rows.performItemClick(rows.getAdapter().getView(9, null, rows), 9, 9);
        AlarmManager alarms = (AlarmManager) locationSettings.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // turned on with the dialog's OK: the position goes out at the next cycle, and the next
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        // Turning sharing on shows a dialog; txt_delete_button is its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        moveTo(36.0, 128.0);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        await(() -> "36.0|128.0".equals(alicesPosition()));
        // With sharing on, each fired alarm schedules the next one.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        // off (the set alarm sends nothing), then on from the system's location settings
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        moveTo(35.0, 127.5);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // The alarm fired while sharing was off sent nothing, so the server keeps the previous
        // position.
        assertEquals("36.0|128.0", alicesPosition());
        LocationManager locations = (LocationManager) locationSettings.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, turning sharing on sends the user to the system's location settings for a
        // result.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(locationSettings).getNextStartedActivityForResult();
        // GPS is re-enabled before the result returns, as if the user had switched it on there.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationSettings).receiveResult(asked.intent, Activity.RESULT_OK, null);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        StandIn.startService(service);
        await(() -> "35.0|127.5".equals(alicesPosition()));

        // the plain cycle, off and on again: the position goes out as it changes
        rows.performItemClick(rows.getAdapter().getView(8, null, rows), 8, 8);
        // Two clicks on row 0 turn sharing off and then on again, and the second needs the
        // dialog's OK.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        moveTo(34.0, 126.0);
        await(() -> "34.0|126.0".equals(alicesPosition()));
    }

    @Test
    public void theTalkersPositionStaysWithTheRecordAndOpensOnTheMap() throws Exception {
        MainActivity main = StandIn.signInAndJoin(service);
        // Bob's microphone hears him
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every microphone in this JVM yields a tone, so Bob's talk makes a record with sound.
        StandIn.toneMicrophone(() -> true);
        // Bob sends his position before talking, so the record can keep it.
        bob.sendLocationToServer();
        bobTeam.lockNormalChannel();
        // The lock is held half a second so there is talk to record before it is released.
        Thread.sleep(500);
        bobTeam.unlockNormalChannel();

        main.findViewById(R.id.btn_ptt).performClick();
        PTTHistoryActivity history = follow(main, PTTHistoryActivity.class);
        ListView rows = history.findViewById(R.id.list_history);
        // Polls the history rows for the first one whose location icon is visible; returning null
        // keeps await polling until the record's row appears.
        View location = await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View icon = rows.getAdapter().getView(i, null, rows).findViewById(R.id.img_location);
                if (icon.getVisibility() == View.VISIBLE)
                    return icon;
            }
            return null;
        });
        location.performClick();
        // The map is opened with the talker's position as the "location" extra, in the same
        // "latitude|longitude" form.
        assertEquals("35.1|129.0", follow(history, MapActivity.class).getIntent().getStringExtra("location"));
    }
}
