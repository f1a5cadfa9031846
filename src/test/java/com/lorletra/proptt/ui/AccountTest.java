package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.R;
import com.lorletra.proptt.service.PTTService;
import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.utils.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.channel.PttSessionTest;
import app.channel.PttSessionTest.Recorder;
import app.model.SettingsStore;
import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * Signing up a new user and finding an account by e-mail, from the launcher's sign-in screen, against the
 * server stand-in on this machine (plain port 8088).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private PttServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        // the settings file's server address, as RootActivity.loadSettingsFromFile applies it, on the plain option
        StandIn.typedServerAddress();
        SettingsStore.getInstance(app).setServerAddress("127.0.0.1");
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }


    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void signUpMakesAnAccountThatSignsIn() throws Exception {
        LoginActivity login = StandIn.openLogin(intro -> { });
        login.findViewById(R.id.signup_button).performClick();
        SignupActivity signup = follow(login, SignupActivity.class);

        type(signup, R.id.signup_id_input, "newton");
        Button idCheck = signup.findViewById(R.id.id_check_button);
        idCheck.performClick();
        await(() -> "Checked".contentEquals(idCheck.getText()));
        type(signup, R.id.edit_input_pw, "apple2026");
        type(signup, R.id.edit_confirm_pw, "apple2026");
        type(signup, R.id.edit_input_name, "Isaac Newton");
        type(signup, R.id.edit_input_email, "isaac@mail.example");
        Button signUp = signup.findViewById(R.id.btn_sign_up);
        assertEquals(true, signUp.isEnabled());
        signUp.performClick();

        // the account made, the screen signs in with it through PTTService
        Application app = RuntimeEnvironment.getApplication();
        await(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && PTTService.class.getName().equals(service.getComponent().getClassName());
        });
        assertEquals("newton@proptt.com", PTTRepository2.initInstance(app).getSessionRepository().getUserId());

        Recorder events = new Recorder();
        PTTClient client = new PTTClient(PttSessionTest.otherApplication()) { };
        client.iniailize("");
        client.connect("127.0.0.1", 8088, false, "newton@proptt.com", Util.sha512("apple2026"), "android", "", 0, 0, 0, "",
                events.as(PTTClientEvent.class));
        assertEquals("Isaac Newton", new JSONObject((String) events.await("onProvisioned")[1]).getString("UserName"));
        events.await("onConnected");
        client.disconnect(true);
    }

    @Test
    public void findMyAccountShowsTheIdOfTheEmail() throws Exception {
        LoginActivity login = StandIn.openLogin(intro -> { });
        login.findViewById(R.id.find_account_button).performClick();
        FindMyAccountActivity find = follow(login, FindMyAccountActivity.class);

        type(find, R.id.edit_user_name_input, "Alice");
        type(find, R.id.edit_email_input, "alice.smith@mail.example");
        find.findViewById(R.id.btn_find_id).performClick();
        TextView myId = find.findViewById(R.id.txt_my_id);
        assertEquals("alice@ptt.example", await(() -> myId.getText().toString().trim().isEmpty() ? null : myId.getText().toString().trim()));
    }
}
