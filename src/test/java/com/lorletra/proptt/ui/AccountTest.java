package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import org.robolectric.shadows.ShadowDialog;
import com.lorletra.propttsdk.api.PTTConst;
import android.widget.ListView;
import android.view.View;
import android.app.Dialog;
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
import org.robolectric.android.controller.ServiceController;


import app.channel.PttSessionTest;
import app.channel.PttSessionTest.Recorder;
import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * Signing up a new user and finding an account by e-mail, from the launcher's sign-in screen, against the
 * server stand-in on this machine (plain port 8088).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private PttServer server;
    /**
     * The bound service from setUp, which the sign-in helpers (StandIn.signIn,
     * StandIn.startService) take so the launcher's sign-in can run through it.
     */
    private ServiceController<PTTService> service;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // the server setting: the REST calls follow it as the session does
        StandIn.typedServerAddress();
        service = StandIn.bindService();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }


    /**
     * Sets the text straight on the EditText with that id; no key events are sent, so only
     * text-change listeners on the field see the new value.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the sign-up screen from the sign-in screen and checks the id "newton" there. */
    private static SignupActivity signupWithCheckedId() throws Exception {
        // The intro callback does nothing, so the sign-in screen is reached with no change made on
        // the way.
        LoginActivity login = StandIn.openLogin(intro -> { });
        login.findViewById(R.id.signup_button).performClick();
        // follow returns the SignupActivity that the sign-up click started from the sign-in
        // screen.
        SignupActivity signup = follow(login, SignupActivity.class);

        type(signup, R.id.signup_id_input, "newton");
        Button idCheck = signup.findViewById(R.id.id_check_button);
        idCheck.performClick();
        await(() -> "Checked".contentEquals(idCheck.getText()));
        return signup;
    }

    @Test
    public void signUpMakesAnAccountThatSignsIn() throws Exception {
        SignupActivity signup = signupWithCheckedId();
        type(signup, R.id.edit_input_pw, "apple2026");
        type(signup, R.id.edit_confirm_pw, "apple2026");
        type(signup, R.id.edit_input_name, "Isaac Newton");
        type(signup, R.id.edit_input_email, "isaac@mail.example");
        Button signUp = signup.findViewById(R.id.btn_sign_up);
        // Asserts the button is on once the id is checked and every field is filled, before
        // clicking it.
        assertEquals(true, signUp.isEnabled());
        signUp.performClick();

        // the account made, the screen signs in with it through PTTService
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so the poll drains services
        // started earlier until one names PTTService, the sign-in the new account triggers.
        await(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            return service != null && PTTService.class.getName().equals(service.getComponent().getClassName());
        });
        // The session now holds the full id ending in the service's domain, not the contact e-mail
        // typed on the form.
        assertEquals("newton@talkservice.example", PTTRepository2.initInstance(app).getSessionRepository().getUserId());

        Recorder events = new Recorder();
        // An anonymous PTTClient subclass on another Application, apart from the app's own client,
        // proves the new account exists on the server.
        PTTClient client = new PTTClient(PttSessionTest.otherApplication()) { };
        client.iniailize("");
        // The password is passed as Util.sha512 of the typed one, the same form the session's app
        // key holds elsewhere in these tests.
        client.connect("127.0.0.1", 8088, false, "newton@talkservice.example", Util.sha512("apple2026"), "android", "", 0, 0, 0, "",
                events.as(PTTClientEvent.class));
        // onProvisioned's second argument is a JSON string; its UserName must be the name typed on
        // the form, showing the form's fields reached the server.
        assertEquals("Isaac Newton", new JSONObject((String) events.await("onProvisioned")[1]).getString("UserName"));
        // Waiting for onConnected as well as onProvisioned shows the sign-in went all the way
        // through before the client is dropped.
        events.await("onConnected");
        client.disconnect(true);
    }

    @Test
    public void aPasswordChangedAfterItsConfirmationIsNotSignedUp() throws Exception {
        SignupActivity signup = signupWithCheckedId();
        type(signup, R.id.edit_input_pw, "apple2026");
        type(signup, R.id.edit_confirm_pw, "apple2026");
        // Retyping the password after its confirmation leaves the two fields unequal, so the
        // sign-up must be refused rather than ride on a confirmation that matched earlier.
        type(signup, R.id.edit_input_pw, "apple2027");
        type(signup, R.id.edit_input_name, "Isaac Newton");
        type(signup, R.id.edit_input_email, "isaac@mail.example");
        signup.findViewById(R.id.btn_sign_up).performClick();
        // The refusal shows in a dialog whose text view has the id fail_to_check_id; dialogText
        // waits for it to be showing.
        assertEquals(signup.getString(R.string.PasswordNotMatched), dialogText(R.id.fail_to_check_id));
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
        // The lambda yields null while the id view is blank, so await keeps polling and returns
        // the trimmed id once the search by name and e-mail has filled it.
        assertEquals("alice@ptt.example", await(() -> myId.getText().toString().trim().isEmpty() ? null : myId.getText().toString().trim()));
    }

    /** Signs in from the launcher; the account screen, opened from the right drawer's settings. */
    /** The settings screen's row, signed in as that user. */
    private Activity openSetting(String id, String password, int row, Class<? extends Activity> screen) throws Exception {
        // Signs in through the launcher, opens settings from the main screen and clicks the list
        // row at that position; the caller names the activity the row starts, and follow returns
        // it (row 1 gives AccountActivity, row 4 GeneralSettingActivity in these tests).
        MainActivity main = StandIn.signIn(service, id, password);
        main.findViewById(R.id.btn_list_setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        ((ListView) settings.findViewById(R.id.setting_list_view)).performItemClick(null, row, row);
        return follow(settings, screen);
    }

    private AccountActivity openAccount(String id, String password) throws Exception {
        // Row 1 of the settings list opens the account screen, so the cast holds for what follow
        // returned.
        return (AccountActivity) openSetting(id, password, 1, AccountActivity.class);
    }

    @Test
    public void aUserWhoTurnsSearchableOffIsNotFound() throws Exception {
        Recorder bobEvents = new Recorder();
        PTTClient bob = StandIn.signInBob(bobEvents);
        try {
            // Bob finds Carol first, so a later not-found result comes from the switch and not
            // from a profile that was never searchable.
            bob.searchProfile("carol");
            // The search result is the second argument of onProfileSearched, a JSON string that
            // has a User entry when the profile is found.
            assertTrue(new JSONObject((String) bobEvents.await("onProfileSearched")[1]).has("User"));
            // Carol, of the public service (category 1), has the row: on, as her profile is; one tap turns it off
            ListView rows = openSetting("carol@talkservice.example", "carol-pass", 4, GeneralSettingActivity.class)
                    .findViewById(R.id.general_setting_list_View);
            // Row 0 of the general settings (settings row 4) is drawn afresh from the adapter, so
            // the switch state read is the stored one.
            View row = rows.getAdapter().getView(0, null, rows);
            assertTrue(row.findViewById(R.id.location_switch_button).isActivated());
            // The drawn row is passed to the click, which flips the switch off.
            rows.performItemClick(row, 0, 0);
            // Each poll sends a new search and waits for its answer, so it repeats until the
            // changed setting has reached the server and User is gone.
            await(() -> {
                bob.searchProfile("carol");
                return !new JSONObject((String) bobEvents.await("onProfileSearched")[1]).has("User");
            });
        } finally {
            // Bob's client is disconnected even when an assertion fails, as tearDown only stops
            // the server.
            bob.disconnect(true);
        }
    }

    /**
     * Clicks a row of the account list by position alone, with no row view passed.
     */
    private static void clickRow(AccountActivity account, int row) {
        ((ListView) account.findViewById(R.id.my_account_list_view)).performItemClick(null, row, row);
    }

    /** The text of the dialog in front. */
    private static String dialogText(int id) throws Exception {
        // Polls until the newest dialog is showing and holds a TextView with that id, then returns
        // its text; a missing, dismissed or unfinished dialog keeps the poll going.
        return await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
            return text != null ? text.getText().toString() : null;
        });
    }

    @Test
    public void accountScreenShowsTheEmailAndChangesIt() throws Exception {
        // Row 4 of Alice's account list both explains her contact e-mail and opens the change
        // screen.
        AccountActivity account = openAccount("alice@ptt.example", "alice-pass");
        ListView rows = account.findViewById(R.id.my_account_list_view);
        assertEquals("alice.smith@mail.example",
                ((TextView) rows.getAdapter().getView(4, null, rows).findViewById(R.id.general_setting_explain)).getText().toString());

        clickRow(account, 4);
        ChangeEmailActivity change = follow(account, ChangeEmailActivity.class);
        type(change, R.id.edit_new_email, "alice@mail.example");
        type(change, R.id.edit_confirm_pass_word, "alice-pass");
        change.findViewById(R.id.btn_email_change).performClick();
        assertEquals(change.getString(R.string.AlertChangedEmail), dialogText(R.id.fail_to_check_id));
        // After the confirming dialog, the change screen's own e-mail text already shows the new
        // address, with no reload.
        assertEquals("alice@mail.example", ((TextView) change.findViewById(R.id.txt_email)).getText().toString());
    }

    @Test
    public void emailIsVerified() throws Exception {
        // Carol's account is used here; row 5 of her account list opens the verification screen.
        AccountActivity account = openAccount("carol@talkservice.example", "carol-pass");
        clickRow(account, 5);
        EmailVerificationActivity verify = follow(account, EmailVerificationActivity.class);
        type(verify, R.id.confirm_pass_word, "carol-pass");
        verify.findViewById(R.id.btn_verification).performClick();
        View waiting = verify.findViewById(R.id.layout_wating_for_verification);
        // The waiting layout turns visible once the mail is requested; the refresh is clicked only
        // after that.
        await(() -> waiting.getVisibility() == View.VISIBLE);
        // the mail's link followed, the refresh asks for the profile, which says the e-mail is checked
        verify.findViewById(R.id.btn_refresh).performClick();
        await(() -> verify.getString(R.string.AlertEmailVerify)
                .contentEquals(((TextView) verify.findViewById(R.id.txt_verification_status)).getText()));
        // The account screen opened before verifying now reads verified in row 5, so the list was
        // updated in place.
        ListView rows = account.findViewById(R.id.my_account_list_view);
        assertEquals(account.getString(R.string.verified),
                ((TextView) rows.getAdapter().getView(5, null, rows).findViewById(R.id.general_setting_explain)).getText().toString());
    }

    @Test
    public void passwordChangesOnlyWithTheCurrentOne() throws Exception {
        AccountActivity account = openAccount("alice@ptt.example", "alice-pass");
        clickRow(account, 1);
        ChangePasswordActivity change = follow(account, ChangePasswordActivity.class);
        type(change, R.id.current_pw_input, "wrong-pass");
        type(change, R.id.new_pw_input, "garden2027");
        type(change, R.id.confirm_pw_input, "garden2027");
        change.findViewById(R.id.change_button).performClick();
        // A wrong current password is refused with a dialog titled CurrentPasswordWrong.
        assertEquals(change.getString(R.string.CurrentPasswordWrong), dialogText(R.id.dialog_title));

        // Dismissed so dialogText, which only reads a showing dialog, waits for the next one
        // instead of returning the old title.
        ShadowDialog.getLatestDialog().dismiss();
        // The new and confirm fields keep their values; only the current password is retyped
        // before the second try.
        type(change, R.id.current_pw_input, "alice-pass");
        change.findViewById(R.id.change_button).performClick();
        assertEquals(change.getString(R.string.PasswordChanged), dialogText(R.id.dialog_title));
        // the stand-in signs her in with the new password
        Recorder events = new Recorder();
        PTTClient client = new PTTClient(PttSessionTest.otherApplication()) { };
        client.iniailize("");
        client.connect("127.0.0.1", 8088, false, "alice@ptt.example", Util.sha512("garden2027"), "android", "", 0, 0, 0, "",
                events.as(PTTClientEvent.class));
        events.await("onConnected");
        client.disconnect(true);
    }

    @Test
    public void deletedAccountIsForgotten() throws Exception {
        // Deleting uses Carol's account; row 9 of her account list opens the delete screen.
        AccountActivity account = openAccount("carol@talkservice.example", "carol-pass");
        clickRow(account, 9);
        DeleteAccountActivity delete = follow(account, DeleteAccountActivity.class);
        type(delete, R.id.edit_pw_input, "carol-pass");
        delete.findViewById(R.id.account_delete_button).performClick();
        // The confirmation dialog's delete text is clicked to go ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        await(() -> {
            // past what it started before (an intent may name no component)
            Intent next = shadowOf(delete).getNextStartedActivity();
            return next != null && next.getComponent() != null && IntroActivity.class.getName().equals(next.getComponent().getClassName());
        });

        Recorder events = new Recorder();
        PTTClient client = new PTTClient(PttSessionTest.otherApplication()) { };
        client.iniailize("");
        client.connect("127.0.0.1", 8088, false, "carol@talkservice.example", Util.sha512("carol-pass"), "android", "", 0, 0, 0, "",
                events.as(PTTClientEvent.class));
        // Signing in with the deleted account's password now ends with onDisconnected and
        // REASON_INVAILD_ACCOUNT.
        events.await("onDisconnected", PTTConst.REASON_INVAILD_ACCOUNT);
    }

    @Test
    public void secondDeviceSignsInWithTheLoginToken() throws Exception {
        Recorder bobEvents = new Recorder();
        // Bob signs in first on an SDK client, so the app's sign-in as Bob is his second device.
        PTTClient bob = StandIn.signInBob(bobEvents);
        LoginActivity login = StandIn.openLogin(intro -> { });
        StandIn.typeAccount(login, "bob@ptt.example", "bob-pass");
        // The bound service is started after the account is typed; the sign-in screen then moves
        // on to the token screen.
        StandIn.startService(service);
        SecondAuthActivity token = await(() -> {
            // peekNextStartedActivity only looks, so follow can still take the token screen once
            // one has been started.
            Intent next = shadowOf(login).peekNextStartedActivity();
            return next == null ? null : follow(login, SecondAuthActivity.class);
        });
        type(token, R.id.pw_input, "482913");
        token.findViewById(R.id.login_button).performClick();
        StandIn.startService(service);
        // The token screen finishes once the sign-in is accepted; follow then takes the main
        // screen it started.
        await(token::isFinishing);
        MainActivity main = follow(token, MainActivity.class);
        // The main screen shows Bob's name, so the session belongs to his account.
        assertEquals("Bob", ((TextView) main.findViewById(R.id.text_user_name)).getText().toString());
        main.findViewById(R.id.btn_list_setting).performClick();
        // Opening the settings checks the main screen works after the token sign-in, before the
        // first device's disconnect is awaited.
        follow(main, SettingActivity.class);
        // the first device is signed out
        bobEvents.await("onDisconnected", PTTConst.REASON_DUPLICATE_LOGIN);
    }

    @Test
    public void serverChosenInTheSettingsServesTheSignUpsCountries() throws Exception {
        // automatic at first
        PTTRepository2 repository = PTTRepository2.initInstance(RuntimeEnvironment.getApplication());
        // An empty direct address with automatic on makes the server screen open on the automatic
        // choice.
        repository.putStringPref("KEY_DIRECT_INPUT_SERVER_ADDRESS", "");
        repository.putBooleanPref("KEY_SERVER_SETTING_AUTO", true);
        ServerSettingActivity setting = Robolectric.buildActivity(ServerSettingActivity.class).setup().get();
        ListView rows = setting.findViewById(R.id.list_server_setting);
        // Row 1 is clicked to select direct input before its address field is filled.
        rows.performItemClick(null, 1, 1);
        // The row is drawn from the adapter after the click, so its input and test button belong
        // to the selected row.
        View direct = rows.getAdapter().getView(1, null, rows);
        ((EditText) direct.findViewById(R.id.server_adress_input)).setText("127.0.0.1");
        // The test button checks the typed address; success is reported in a dialog with
        // ServerConnectSuccess.
        direct.findViewById(R.id.server_setting_test).performClick();
        assertEquals(setting.getString(R.string.ServerConnectSuccess), dialogText(R.id.fail_to_check_id));

        // A sign-in screen built directly, not through the launcher, so it reads the server chosen
        // just now.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.signup_button).performClick();
        SignupActivity signup = follow(login, SignupActivity.class);
        // The sign-up screen fills its country button from the chosen server; the poll waits for
        // "Korea".
        await(() -> "Korea".contentEquals(((TextView) signup.findViewById(R.id.country_button)).getText()));
    }
}
