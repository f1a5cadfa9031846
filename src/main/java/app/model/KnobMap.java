/*
 * Loads a one-time table of numbered knob strings from an .ini file in the external storage root
 * and serves them by number through one shared instance. load does nothing after the first
 * success, and getKnob returns null until then or for numbers not loaded.
 */
package app.model;

import android.os.Environment;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class KnobMap {
    private static KnobMap instance;
    private SparseArray knobs;
    private boolean loaded;

    private KnobMap() {
        this.knobs = new SparseArray();

        loaded = false;
    }

    public static KnobMap getInstance() {
        if (instance == null) {
            instance = new KnobMap();
        }
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Returns true even when the file is absent or unreadable, so only isLoaded tells whether data
     * arrived. A failed attempt leaves loaded false, and a later call tries again.
     */
    public boolean load() {
        if (loaded == true) {
            // 이미 로드했음 - 더이상 로드 소스 없음.
            return true;
        }

        try {
            String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
            filepath += "/ProPTT2/KnobMap.ini";

            File file = new File(filepath);

            if (file.exists() == true) {
                Properties prop = new Properties();

                prop.load(new FileInputStream(file));

                // A missing or non-numeric MaxKnobCount throws here and is caught below, storing
                // nothing. Example: MaxKnobCount=3 with keys 1 and 3 present stores both trimmed,
                // stores 2 as null, and never sets key 0.
                int count = Integer.valueOf(prop.getProperty("MaxKnobCount"));

                for (int key = 0; key < count; key++) {
                    String value = prop.getProperty("" + (key + 1));

                    if (value != null) {
                        value = value.trim();
                    }

                    knobs.put(key + 1, value);
                }

                loaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public String getKnob(int key) {
        return (String) knobs.get(key);
    }
}
