/*
 * Runs the watch app in a second JVM, shared by every Watch in this JVM, and drives it with one
 * command line on its standard input and one answer line back from its output. Each instance also
 * creates the phone's WearableListener and, from a helper thread, keeps posting to the phone's
 * main looper a delivery that hands that listener the service starts meant for it. Waiting on an
 * answer idles the main looper, so deliveries run during every command. shows, settlesOn and hides
 * poll the watch's screen text through does.
 */
package com.lorletra.proptt.wearable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorletra.proptt.service.WearableListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The watch app beside the phone app of this test: WatchHost in a JVM of its own (a second app
 * can't share the phone's sandbox), joined to the phone through the data-layer stand-in. On the
 * phone, the phone's WearableListener runs as Play services runs it: created for the watch, and
 * given the starts that the phone's classes send it.
 */
public final class Watch implements AutoCloseable {
    // one watch JVM for the tests of this JVM (a Robolectric start takes most of a minute)
    private static Writer commands;
    /**
     * Answers arrive in order and the queue is static, so an answer that comes late is taken by
     * the next does.
     */
    private static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final ServiceController<WearableListener> listener;
    private final Thread pumper;
    /**
     * pending stays true from posting a delivery until it runs, so the pumper never queues a
     * second one.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * volatile so the pumper thread sees the write made in close.
     */
    private volatile boolean closed;

    private static void startJvm() throws Exception {
        List<String> line = new ArrayList<>();
        // Uses the same java binary as this JVM; the classpath comes from Surefire's property,
        // falling back to java.class.path.
        line.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        line.add("-cp");
        line.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        line.add("-Drobolectric.usePreinstrumentedJars=false");
        line.add("-Djava.library.path=" + System.getProperty("java.library.path"));
        line.add("-Drobolectric.logging=stderr");
        line.add("--add-opens");
        line.add("java.base/java.io=ALL-UNNAMED");
        // JUnitCore runs WatchHost as a test class.
        line.add("org.junit.runner.JUnitCore");
        line.add(WatchHost.class.getName());
        // it ends when this JVM does (its standard input closes)
        Process process = new ProcessBuilder(line).redirectError(new File("target/watch.log")).start();
        commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String out; (out = in.readLine()) != null; ) {
                    // A line containing '@@ ' is an answer, and the text after the marker is
                    // queued; other lines are echoed with a [watch] prefix.
                    int answer = out.indexOf("@@ ");
                    if (answer >= 0)
                        answers.add(out.substring(answer + 3));
                    else
                        System.out.println("[watch] " + out);
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon, so the reader never keeps this JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The watch app started from its launcher, beside the phone app of this test. */
    public Watch() throws Exception {
        // Only the first Watch starts the JVM; later ones reuse commands.
        if (commands == null)
            startJvm();
        listener = Robolectric.buildService(WearableListener.class).create();
        // the phone's starts reach it while the phone's main looper runs (whoever runs it)
        Handler main = new Handler(Looper.getMainLooper());
        // Every 20 ms a delivery is posted to the main looper unless one is already pending; it
        // runs when that looper is idled.
        pumper = new Thread(() -> {
            while (!closed) {
                if (pending.compareAndSet(false, true))
                    main.post(this::deliver);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        pumper.setDaemon(true);
        pumper.start();
        // The launcher start is waited for like any other command.
        does("start");
    }

    /** Does what the line says on the watch (WatchHost), while the phone runs; its answer. */
    public String does(String command) throws Exception {
        commands.write(command + "\n");
        commands.flush();
        // Waits up to 120 s. Each round idles the main looper so posted deliveries run, then waits
        // 20 ms for an answer.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            String answer = answers.poll(20, TimeUnit.MILLISECONDS);
            if (answer != null)
                return answer;
        }
        throw new AssertionError("the watch did not answer " + command);
    }

    /** Waits up to 30 s until the watch's screen shows all those texts; the screen. */
    public String shows(String... texts) throws Exception {
        String screen = null;
        // Asks for the screen every 50 ms for up to 30 s; the last screen seen goes into the
        // failure message.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            screen = does("screen");
            if (Arrays.stream(texts).allMatch(screen::contains))
                return screen;
        }
        throw new AssertionError("the watch shows " + screen);
    }

    /** As shows, and still so a second later: the watch app's start has settled (its page jumps ran). */
    public String settlesOn(String... texts) throws Exception {
        shows(texts);
        // Checking again a second later catches a screen that changed after it first matched.
        Thread.sleep(1000);
        return shows(texts);
    }

    /** Waits up to 30 s until the watch's screen no longer shows that text. */
    public void hides(String text) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (!does("screen").contains(text))
                return;
        throw new AssertionError("the watch still shows " + text);
    }

    /** Hands the starts the phone sent its WearableListener to it. */
    private void deliver() {
        // Cleared first, so a start that arrives during this run gets a new delivery.
        pending.set(false);
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // getNextStartedService removes each start it returns, so starts for other services are
        // collected here and started again after the loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (WearableListener.class.getName().equals(intent.getComponent().getClassName()))
                listener.withIntent(intent).startCommand(0, 1);
            else
                others.add(intent);
        }
        // the starts of the phone's other services stay for them
        for (Intent intent : others)
            app.startService(intent);
    }

    /** The watch app ends (its screens, its service), and the phone's WearableListener. */
    @Override
    public void close() throws Exception {
        // stop is sent before the pumper ends, so deliveries still run while the watch shuts down;
        // the listener is destroyed last.
        does("stop");
        closed = true;
        pumper.join();
        listener.destroy();
    }
}
