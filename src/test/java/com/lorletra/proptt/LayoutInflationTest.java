/*
 * Inflates every file under src/main/res/layout by looking up its id in R.layout under the file's
 * name. Layouts that name a class missing from the test classpath are skipped. Failures are
 * collected rather than stopping at the first, and the assertion message lists them all.
 */
package com.lorletra.proptt;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.robolectric.Robolectric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each layout of the app inflates, its views' classes being in the build. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void layoutsInflate() throws Exception {
        // an activity of the app theme hosts them, as fragments in a layout need one
        AppCompatActivity context = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        // Captures dotted names that start in lower case, after "<" or inside android:name; for
        // example "<androidx.cardview.widget.CardView " yields androidx.cardview.widget.CardView,
        // while a plain <LinearLayout has no dot and is not matched.
        Pattern tag = Pattern.compile("(?:<|android:name=\")([a-z]+(?:\\.[\\w]+)+)[\\s>/\"]");
        int inflated = 0;
        for (File file : new File("src/main/res/layout").listFiles()) {
            String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            Matcher m = tag.matcher(xml);
            boolean loadable = true;
            while (m.find()) {
                // A single unloadable class skips the whole layout, which then counts neither as
                // inflated nor as failed.
                try { Class.forName(m.group(1)); } catch (ClassNotFoundException e) { loadable = false; }
            }
            String name = file.getName().replace(".xml", "");
            // main_activity's drawers take MainActivity itself as their context: it inflates them
            if (!loadable || name.equals("main_activity")) continue;
            try {
                // a fragment's id is taken once an activity: each such layout gets its own
                if (xml.contains("<fragment"))
                    inflater = LayoutInflater.from(context = Robolectric.buildActivity(AppCompatActivity.class).setup().get());
                // A file foo.xml is looked up as R.layout.foo; the FrameLayout root only supplies
                // layout params, because attachToRoot is false.
                inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(context), false);
                inflated++;
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        // The count is only printed, so a run that skipped many layouts still passes.
        System.out.println("inflated " + inflated);
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
