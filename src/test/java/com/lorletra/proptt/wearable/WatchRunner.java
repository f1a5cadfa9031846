/*
 * Points Robolectric's build-system properties at the watch module's manifest, resources apk and R
 * package instead of the phone app's. The paths are resolved against user.dir.
 */
package com.lorletra.proptt.wearable;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Properties;

/**
 * Runs a test on the watch program: its manifest (src/wear) and the resources apk that the
 * second aapt run makes (target/wear-resources.ap_), with its R in com.lorletra.proptt.wearable,
 * instead of the phone app's.
 */
public class WatchRunner extends RobolectricTestRunner {

    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        // The paths are relative to the working directory, so tests run with this runner must
        // start where src/wear and target are found.
        String basedir = System.getProperty("user.dir");
        Properties properties = new Properties();
        properties.setProperty("android_merged_manifest", new File(basedir, "src/wear/AndroidManifest.xml").getPath());
        properties.setProperty("android_resource_apk", new File(basedir, "target/wear-resources.ap_").getPath());
        properties.setProperty("android_custom_package", "com.lorletra.proptt.wearable");
        return properties;
    }
}
