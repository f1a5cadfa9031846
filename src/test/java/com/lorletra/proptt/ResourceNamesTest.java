/*
 * Collects every R.type.name reference from the .java files under src/main/java, leaving out the
 * paths that NOT_THE_APP excludes. Each reference is then looked up by reflection as a field of
 * the matching nested class of the generated R. All names that are not found are reported in one
 * assertion.
 */
package com.lorletra.proptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Every R.<type>.<name> that the app's sources name is in the R that aapt made. */
public class ResourceNamesTest {

    /** The watch app has its own R; the copies of other libraries' internals are not the app's. */
    private static final Pattern NOT_THE_APP = Pattern.compile("^(com/lorletra/proptt/wearable|app/wearable|app/json|typetoken|w3"
            + "|chart/format|chart/highlight|app/chart|signin|app/ipc|flags|app/flags|service/ipc|app/thread|app/cancel"
            + "|material/checkbox|com/google/android/material/internal|app/theme|app/theme2|canvas/util|ui/attrs"
            + "|app/resources|app/gesture)/");
    /**
     * The lookbehind rejects a preceding dot or word character, so android.R.string.ok and xR.id.a
     * are not counted; "R.id.btn_connect" yields the groups id and btn_connect.
     */
    private static final Pattern REFERENCE = Pattern.compile("(?<![.\\w])R\\.(\\w+)\\.(\\w+)");

    @Test
    public void everyNamedResourceIsInR() throws IOException {
        Path sources = Paths.get("src/main/java");
        TreeSet<String> named = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(sources)) {
            walk.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
        }
        for (Path file : files) {
            // Paths are made relative to src/main/java and use forward slashes, so the prefixes
            // match on any platform.
            if (NOT_THE_APP.matcher(sources.relativize(file).toString().replace('\\', '/')).find())
                continue;
            Matcher m = REFERENCE.matcher(new String(Files.readAllBytes(file), "UTF-8"));
            while (m.find())
                named.add(m.group(1) + "." + m.group(2));
        }
        // Guards against an empty scan, since an empty set would pass the check below without
        // checking anything.
        assertTrue(named.size() > 1000);

        TreeSet<String> missing = new TreeSet<>();
        for (String name : named) {
            String[] parts = name.split("\\.");
            try {
                // A name such as id.btn_connect is looked up as the field btn_connect of the
                // nested class R$id.
                Class.forName("com.lorletra.proptt.R$" + parts[0]).getField(parts[1]);
            } catch (ClassNotFoundException | NoSuchFieldException e) {
                missing.add(name);
            }
        }
        assertEquals("not in R: " + missing, 0, missing.size());
    }
}
