/*
 * Checks passes for a user of the public service, which cover paid service, against PttServer and
 * the billing client. Unlike the team tests, it does its own setup: the server starts, the typed
 * address is set and the service is bound before each test, and the server is stopped after. The
 * main test follows one path across screens: refused while unpaid, then My pass, the pass list,
 * e-mail verification, reservation, the reported purchase, and finally creating a channel and
 * reading the purchase history. Results between activities are passed by hand with receiveResult,
 * because Robolectric does not return them by itself. The second test changes the server's user
 * record to show that an ended pass counts as free service.
 */
package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static com.lorletra.proptt.StandIn.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * Passes: Carol, a user of the public service, signs in from the launcher against the server
 * stand-in; the store is the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PassTest {
    private PttServer server;
    private ServiceController<PTTService> service;

    @Before
    public void setUp() throws Exception {
        // The server comes first so that the typed address and the bound service point at a
        // running server.
        server = StandIn.start();
        StandIn.typedServerAddress();
        service = StandIn.bindService();
    }

    @After
    public void tearDown() {
        StandIn.stop(server);
    }

    @Test
    public void aPassIsBoughtOnlyWithAVerifiedEmailAndAStorePurchaseAndMyPassShowsIt() throws Exception {
        // My pass, from the settings: the free service
        MainActivity main = StandIn.signIn(service, "carol@talkservice.example", "carol-pass");
        // without a pass, creating a channel offers the pass instead
        main.findViewById(R.id.btn_create_channel_button).performClick();
        // Without a pass, the create button opens this dialog instead of the create screen.
        assertEquals(main.getString(R.string.AlertNotPaidUser),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_cancel).performClick();
        main.findViewById(R.id.btn_list_setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        ((ListView) settings.findViewById(R.id.setting_list_view)).performItemClick(null, 2, 2);
        MyPassActivity myPass = follow(settings, MyPassActivity.class);
        TextView serviceType = myPass.findViewById(R.id.txt_service_type);
        assertEquals(myPass.getString(R.string.FreeService), serviceType.getText().toString());

        // the pass screen lists the store's passes
        myPass.findViewById(R.id.btn_purchase).performClick();
        ProPTTPassActivity passes = follow(myPass, ProPTTPassActivity.class);
        ListView list = passes.findViewById(R.id.pass_list);
        // Store prices load later, so the test waits for all six passes before reading a row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        View thirtyDays = list.getAdapter().getView(2, null, list);
        assertEquals("30-Day Pass", ((TextView) thirtyDays.findViewById(R.id.txt_pass_title)).getText().toString());
        // The test expects the price as the store reports it, currency prefix included.
        assertEquals("US$3.53", ((TextView) thirtyDays.findViewById(R.id.txt_pass_price)).getText().toString());

        // her e-mail is not verified: the prompt, whose button verifies it
        list.performItemClick(null, 2, 2);
        TextView prompt = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
        assertEquals(passes.getString(R.string.AlertShouldVerified), prompt.getText().toString());
        // In this dialog, txt_delete_button is the button that leads to verification.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        EmailVerificationActivity verify = follow(passes, EmailVerificationActivity.class);
        ((EditText) verify.findViewById(R.id.confirm_pass_word)).setText("carol-pass");
        verify.findViewById(R.id.btn_verification).performClick();
        await(() -> verify.findViewById(R.id.layout_wating_for_verification).getVisibility() == View.VISIBLE);
        verify.findViewById(R.id.btn_refresh).performClick();
        // The refresh shows the verified status only after the server confirms it.
        await(() -> verify.getString(R.string.AlertEmailVerify)
                .contentEquals(((TextView) verify.findViewById(R.id.txt_verification_status)).getText()));
        // Idling a second runs the delayed finish of the verification screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(verify.isFinishing());
        // The verified result is handed back by hand, and the pass screen is started again so that
        // it reads the new state.
        shadowOf(passes).receiveResult(shadowOf(passes).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        new Instrumentation().callActivityOnStart(passes);

        // verified: the pass is reserved and the store's flow runs, which ends unpaid
        list.performItemClick(null, 2, 2);
        // Waits until the screen holds a reservation code, which shows the server reserved the
        // pass.
        await(() -> ReflectionHelpers.getField(passes, "reservationCode"));
        ShadowLooper.idleMainLooper();
        // Service type 1 is still the unpaid one: the store's flow ended without payment.
        assertEquals(1, PTTRepository2.getInstance().getSessionRepository().getServiceType());

        // the store reports the purchase: processed, the account has its expiry and pays
        BillingClient.testPurchase("proptt_30days");
        await(passes::isFinishing);
        // Type 2 is the paid service once the purchase is processed.
        assertEquals(2, PTTRepository2.getInstance().getSessionRepository().getServiceType());
        // My pass refreshes only when it gets the pass screen's result, handed over by hand here.
        shadowOf(myPass).receiveResult(new Intent(myPass, ProPTTPassActivity.class), Activity.RESULT_OK, null);
        await(() -> myPass.getString(R.string.PaidService).contentEquals(serviceType.getText()));
        ListView running = myPass.findViewById(R.id.my_pass_list_view);
        // One running pass: the one just bought.
        await(() -> running.getAdapter().getCount() == 1);

        // with it, a channel can be created
        main.findViewById(R.id.btn_create_channel_button).performClick();
        // The create button now opens the create screen instead of the dialog.
        follow(main, CreateChannelActivity.class);

        // the purchase history
        myPass.findViewById(R.id.right_btn).performClick();
        myPass.findViewById(R.id.btn_payment_inquiry).performClick();
        ListView history = myPass.findViewById(R.id.purchase_history_list_view);
        // The history lists the single purchase, loaded later.
        await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
    }

    @Test
    public void aPassThatHasEndedIsTheFreeService() throws Exception {
        // Carol's pass ended
        ((java.util.Map<String, JSONObject>) ReflectionHelpers.getField(server, "users")).get("carol@talkservice.example")
                .put("ExpireTime", "2020-01-31 00:00:00");
        MainActivity main = StandIn.signIn(service, "carol@talkservice.example", "carol-pass");
        // An ended pass gives the same refusal as no pass at all.
        main.findViewById(R.id.btn_create_channel_button).performClick();
        assertEquals(main.getString(R.string.AlertNotPaidUser),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
    }
}
