/*
 * Base for the channel tests. Before each test it starts the server, binds the app's service,
 * signs Alice in and joins her to channel 1001, then signs Bob in and joins him to the same
 * channel. After each test it stops the server and Bob's client, and subclasses add their own
 * setup through beforeSignIn.
 */
package com.lorletra.proptt.ui;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTChannel;
import com.lorletra.propttsdk.api.PTTClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ServiceController;

import app.channel.PttSessionTest.Recorder;
import app.model.ProPttChannel;
import pttserver.PttServer;

/**
 * Alice signs in from the launcher against the server stand-in and joins channel 1001 (Team); Bob,
 * a second SDK client, joins it too.
 */
public abstract class TeamTest {
    protected PttServer server;
    protected ServiceController<PTTService> service;
    protected PTTClient bob;
    protected PTTChannel bobTeam;
    protected final Recorder bobEvents = new Recorder(), bobTeamEvents = new Recorder();
    protected MainActivity main;
    protected ProPttChannel team;

    /** What Alice's phone gives the app before she signs in (permissions, the microphone). */
    protected void beforeSignIn() {
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        // The hook runs after the service is bound but before sign-in, so whatever a subclass
        // grants is already in place when Alice signs in.
        beforeSignIn();
        main = StandIn.signInAndJoin(service);
        team = StandIn.channelInSlot(1001);
        bob = StandIn.signInBob(bobEvents);
        bobTeam = StandIn.bobJoins(bob, bobEvents, bobTeamEvents, 1001);
    }

    @After
    public void tearDown() {
        StandIn.stop(server, bob);
    }
}
