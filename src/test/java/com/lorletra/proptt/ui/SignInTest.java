package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import app.model.ProPttChannel;
import app.model.ProPttClient;
import app.model2.PTTRepository2;
import app.model2.PttPreferences;
import pttserver.PttServer;

/**
 * Signing in from the launcher against the server stand-in on this machine (plain port 8088),
 * which the server setting points the app at.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private PttServer server;
    private ServiceController<PTTService> service;
    private boolean catchingExit;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
        if (catchingExit)
            System.setSecurityManager(null);
    }


    /** Draws the screen in front to target/screens/NAME.png and prints its visible texts. */
    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 320, 470);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(name, decor);
    }

    private static void printTexts(String name, View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("[screen " + name + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(name, ((ViewGroup) view).getChildAt(i));
    }

    /** From the launcher to the sign-in screen, drawing the intro screen on the way. */
    private static LoginActivity openLogin() {
        return StandIn.openLogin(intro -> {
            try {
                screenshot(intro, "intro");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void signInOpensMainWithTheUsersChannels() throws Exception {
        LoginActivity login = openLogin();
        StandIn.typeAccount(login, "alice@ptt.example", "alice-pass");
        StandIn.startService(service);

        await(login::isFinishing);
        MainActivity main = follow(login, MainActivity.class);
        // signed in: the main screen does not send the user back to sign in, and shows the tutorial
        boolean tutorial = false;
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null
                    || !LoginActivity.class.getName().equals(started.getComponent().getClassName()));
            tutorial |= started.getComponent() != null && TutorialActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(tutorial);
        // once: the main screen opened again does not show it
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("IsReady", true)).setup().get();
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; )
            assertFalse(started.getComponent() != null && TutorialActivity.class.getName().equals(started.getComponent().getClassName()));
        ProPttChannel team = await(() -> StandIn.channelInSlot(1001));
        assertEquals("Team", team.getDisplayName());
        // the screen shows the channel in front
        TextView channelName = main.findViewById(R.id.text_channel_name);
        await(() -> "Team".contentEquals(channelName.getText()));
        screenshot(main, "main");
    }

    @Test
    public void exitFromTheSettingsSignsOffAndEndsTheApp() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        main.findViewById(R.id.btn_list_setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        settings.findViewById(R.id.app_termination_button).performClick();
        // the app ends the process once the session is down: here that exit is caught, until tearDown
        int[] exitStatus = {-1};
        catchingExit = true;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        await(() -> exitStatus[0] == 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsRefused() throws Exception {
        LoginActivity login = openLogin();
        EditText id = login.findViewById(R.id.id_input);
        EditText password = login.findViewById(R.id.pw_input);
        View signIn = login.findViewById(R.id.login_button);

        // an empty field leaves sign-in off
        id.setText("alice@ptt.example");
        assertFalse(signIn.isEnabled());

        password.setText("wrong-pass");
        assertTrue(signIn.isEnabled());
        signIn.performClick();
        StandIn.startService(service);

        // the stand-in refuses the password: the screen says so and stays
        String message = login.getString(R.string.CheckIDorPassword);
        TextView shown = await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(R.id.dialog_title) : null;
        });
        assertEquals(message, shown.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(PTTRepository2.initInstance(login).isLoggedIn());
    }

    /** The device restarts: the session ends and the app of a new process holds only what it stored. */
    private static void reboot() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProPttClient.getInstance2(app).disconnect(true);
        await(() -> !PTTRepository2.initInstance(app).isNetworkConnected());
        StandIn.reset();
        while (shadowOf(app).getNextStartedService() != null) ;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /** The app's process ends (its session down, its singletons dropped) and the launcher starts it again. */
    private MainActivity startAgain() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ProPttClient.getInstance2(app).disconnect(true);
        await(() -> !PTTRepository2.initInstance(app).isNetworkConnected());
        StandIn.reset();
        while (shadowOf(app).getNextStartedService() != null) ;
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        await(intro::isFinishing);
        MainActivity main = follow(intro, MainActivity.class);
        StandIn.startService(service = StandIn.bindService());
        return main;
    }

    @Test
    public void aReturningUsersLauncherStartOpensTheMainScreenSignedIn() throws Exception {
        StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        // what the starts sign in with is stored, her password itself is not
        assertEquals("", PTTRepository2.initInstance(RuntimeEnvironment.getApplication()).getStringPref("KEY_USER_PLAIN_PASSWORD", ""));
        for (int start = 0; start < 3; start++) {
            MainActivity main = startAgain();
            await(() -> StandIn.channelInSlot(1001));
            TextView name = main.findViewById(R.id.text_user_name);
            await(() -> "Alice".contentEquals(name.getText()));
            for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
                assertFalse(started.getComponent() != null && LoginActivity.class.getName().equals(started.getComponent().getClassName()));
        }
        // a stored password that no longer holds ends at the sign-in screen, which says so
        PTTRepository2.initInstance(RuntimeEnvironment.getApplication()).putStringPref("KEY_USER_PASSWORD", "old");
        MainActivity main = startAgain();
        Intent login = await(() -> shadowOf(main).getNextStartedActivity());
        assertTrue(login.getBooleanExtra("LoginFail", false));
    }

    /** Turns the other settings screen's row over: 1 the volume chart while talking, 3 start after reboot. */
    private static void turnOver(int row) {
        OtherSettingActivity other = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        ListView rows = other.findViewById(R.id.other_setting_list_view);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
    }

    /** Signs out from the profile screen, then signs that account in on the sign-in screen. */
    private MainActivity signOutAndIn(MainActivity main, String id, String password) throws Exception {
        await(() -> StandIn.channelInSlot(1001));
        LoginActivity login = signOutAndAsk(main, id, password);
        await(login::isFinishing);
        return follow(login, MainActivity.class);
    }

    /** Signs out from the profile screen and, not waiting for it, asks for that account's sign-in on the sign-in screen. */
    private LoginActivity signOutAndAsk(MainActivity main, String id, String password) throws Exception {
        main.findViewById(R.id.layout_profile_info).performClick();
        follow(main, MyProfileActivity.class).findViewById(R.id.logout_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        LoginActivity login = follow(main, LoginActivity.class);
        StandIn.typeAccount(login, id, password);
        StandIn.startService(service);
        return login;
    }

    @Test
    public void aSignInAskedBeforeTheSignOutIsAnsweredSignsIn() throws Exception {
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        LoginActivity login;
        // the stand-in answers under its lock: it answers the sign-out once the next sign-in is asked
        synchronized (server) {
            login = signOutAndAsk(main, "bob@ptt.example", "bob-pass");
        }
        await(login::isFinishing);
        TextView name = follow(login, MainActivity.class).findViewById(R.id.text_user_name);
        await(() -> "Bob".contentEquals(name.getText()));
    }

    @Test
    public void settingsChangedAfterASignInOnTheSignInScreenStayThatAccounts() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a fresh install: Alice's first sign-in, then "start after reboot" turned off
        MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        turnOver(3);
        main = startAgain();
        assertFalse(PttPreferences.getInstance(app).isAppRestartAfterReboot());
        boolean chart = PttPreferences.getInstance(app).isShowChartWhenPushToTalk();
        // a second account: its own settings, its change kept for it, Alice's left as they were
        main = signOutAndIn(main, "bob@ptt.example", "bob-pass");
        assertTrue(PttPreferences.getInstance(app).isAppRestartAfterReboot());
        turnOver(1);
        main = startAgain();
        assertEquals(!chart, PttPreferences.getInstance(app).isShowChartWhenPushToTalk());
        signOutAndIn(main, "alice@ptt.example", "alice-pass");
        assertFalse(PttPreferences.getInstance(app).isAppRestartAfterReboot());
        assertEquals(chart, PttPreferences.getInstance(app).isShowChartWhenPushToTalk());
    }

    @Test
    public void afterARebootTheServiceSignsInWithTheStoredAccountUnlessTurnedOff() throws Exception {
        StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
        reboot();
        StandIn.startService(StandIn.bindService());
        await(() -> StandIn.channelInSlot(1001));

        PttPreferences.getInstance(RuntimeEnvironment.getApplication()).setAppRestartAfterReboot(false);
        reboot();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
