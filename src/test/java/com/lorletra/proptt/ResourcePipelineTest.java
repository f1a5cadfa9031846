/*
 * Checks that the app's string resource resolves through the running application, and that a plain
 * AppCompatActivity gets a support action bar from the app's theme.
 */
package com.lorletra.proptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, res/ and the AARs' resources that aapt links reach the running app. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void ourStringResolvesAndTheAppThemeGivesAnActionBar() {
        assertEquals("ProPTT", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        assertNotNull(activity.getSupportActionBar());
    }
}
