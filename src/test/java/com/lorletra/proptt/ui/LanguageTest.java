package com.lorletra.proptt.ui;

import static com.lorletra.proptt.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.R;
import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.service.PTTService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

import app.model.ProPttClient;
import app.model2.PTTRepository2;
import pttserver.PttServer;

/**
 * A guest picks the app's language in the settings: the list comes from languageList.json, the
 * choice is stored and becomes the session's language.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void guestPicksALanguageFromTheList() throws Exception {
        StandIn.reset();
        // provisioned, with no account name: the guest's settings
        PTTRepository2.initInstance(RuntimeEnvironment.getApplication()).setServerConfigObject(new JSONObject());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.setting_list_view);
        // the language row heads the list only when the list names the current language
        TextView first = rows.getAdapter().getView(0, null, rows).findViewById(R.id.my_profile_txt);
        // The first row's text must be the Language string, so the click at position 0 below opens
        // the picker.
        assertEquals(settings.getString(R.string.Language), first.getText().toString());

        rows.performItemClick(null, 0, 0);
        Intent pick = shadowOf(settings).getNextStartedActivity();
        // The intent that settings started builds the picker, so the picker gets the same extras.
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, pick).setup().get();
        ListView choices = language.findViewById(R.id.language_choice_list);
        // Four languages; index 3 is the one saved as pt-BR, as the preference assert shows.
        assertEquals(4, choices.getCount());
        choices.performItemClick(null, 3, 3);
        language.findViewById(R.id.save_button).performClick();

        // Saving finishes the picker with RESULT_OK.
        assertTrue(language.isFinishing());
        ShadowActivity finished = shadowOf(language);
        assertEquals(Activity.RESULT_OK, finished.getResultCode());
        assertEquals("pt-BR", PTTRepository2.initInstance(language).getStringPref("KEY_USER_LANUAGE", ""));
        // The session tag is only checked after the result is delivered back to settings.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, finished.getResultIntent());
        assertEquals("pt-BR", PTTRepository2.initInstance(settings).getSessionRepository().getLanguageTag());
    }

    @Test
    public void aLanguageTheServerDoesNotConfirmIsNotApplied() throws Exception {
        PttServer server = StandIn.start();
        StandIn.typedServerAddress();
        ServiceController<PTTService> service = StandIn.bindService();
        try {
            MainActivity main = StandIn.signIn(service, "alice@ptt.example", "alice-pass", 1001);
            main.findViewById(R.id.layout_profile_info).performClick();
            MyProfileActivity profile = StandIn.follow(main, MyProfileActivity.class);
            // her session drops, so the profile update that would confirm the language fails
            ProPttClient.getInstance2(main).disconnect(true);
            await(() -> !PTTRepository2.getInstance().isNetworkConnected());
            // The default locale is captured after the drop and before the pick, so any change
            // could only come from the save.
            Locale before = Locale.getDefault();

            profile.findViewById(R.id.language_choice_button).performClick();
            // The picker is built from the intent the profile started for a result.
            LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class,
                    shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
            ((ListView) language.findViewById(R.id.language_choice_list)).performItemClick(null, 3, 3);
            language.findViewById(R.id.save_button).performClick();

            // Neither the JVM default nor the picker's own configuration locale may change.
            assertEquals(before, Locale.getDefault());
            assertEquals(before, language.getResources().getConfiguration().getLocales().get(0));
        } finally {
            // Stopping the server sits in finally, so it runs even if an assert fails.
            StandIn.stop(server);
        }
    }
}
