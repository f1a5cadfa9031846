/*
 * Runs the watch app inside Robolectric and drives it by lines of text. A daemon thread copies
 * stdin lines into a queue, and serve polls that queue every 20 ms, advancing the main looper by
 * the wall-clock time that passed so the app's timers keep real pace. run carries out each command
 * on the activity at the top of the screens stack and returns a one-line answer. Before and after
 * each command, follow builds the service and the new activities from the intents Robolectric
 * recorded, and pops screens that finished. stop tears all of it down and clears the singletons,
 * so a later start begins fresh.
 */
package com.lorletra.proptt.wearable;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.RemoteInput;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorletra.proptt.StandIn;
import com.lorletra.proptt.wearable.core.ProPTTClient;
import com.lorletra.proptt.wearable.data.PTTRepository;
import com.lorletra.proptt.wearable.media.capturer.AudioCapturer;
import com.lorletra.proptt.wearable.service.WearableService;
import com.lorletra.proptt.wearable.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * The watch app in a JVM of its own (Watch starts it): started from its launcher on "start", it
 * does what the lines on its standard input say, as a user's touches, and answers each on its
 * standard output ("@@ " and the answer). Its clock follows real time, so that its delays and
 * countdowns run.
 */
@RunWith(WatchRunner.class)
public class WatchHost {
    /**
     * Back stack of activity controllers, with the top at the head. run and follow always work on
     * peek(), so every command except start and stop needs at least one screen; with none, peek()
     * returns null and the command's answer becomes an error.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * The single WearableService for the app; it stays null until follow sees a started-service
     * intent, and goes back to null when a stop is recorded or stop runs.
     */
    private ServiceController<WearableService> service;
    /**
     * Set by press and release and read by the supplier passed to StandIn.toneMicrophone on each
     * call.
     */
    private boolean speaking;

    @Test
    public void serve() throws Exception {
        // The reader thread adds lines here, so serve can poll with a timeout and keep advancing
        // the clock while no command arrives.
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; )
                    commands.add(line);
            } catch (Exception ignored) {
            }
            // End of input or a read failure turns into a quit, so serve always leaves its loop
            // and runs stop when the driving process closes the pipe.
            commands.add("quit");
        });
        // A daemon thread, so a reader still blocked in readLine does not keep the JVM alive after
        // serve returns.
        reader.setDaemon(true);
        reader.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's checks for RECORD_AUDIO find it granted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        StandIn.toneMicrophone(() -> speaking);
        // Wall time of the last looper advance. Each pass idles the main looper by exactly the
        // milliseconds since then; for example, a poll that took 23 ms advances app time by 23 ms.
        long clock = System.currentTimeMillis();
        while (true) {
            // Waits at most 20 ms, so scheduled work runs in steps of about 20 ms even when no
            // command comes.
            String command = commands.poll(20, TimeUnit.MILLISECONDS);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - clock, TimeUnit.MILLISECONDS);
            clock = now;
            // Picks up services and screens the app started during that idle, not as a direct
            // answer to a command.
            if (!screens.isEmpty())
                follow();
            if (command == null)
                continue;
            if (command.equals("quit"))
                break;
            String answer;
            try {
                // Splits only at the first space, keeping the rest intact; "reply On my way" gives
                // {"reply", "On my way"}.
                answer = run(command.split(" ", 2));
            } catch (Throwable e) {
                // Any failure, including an AssertionError from view or an empty stack, becomes
                // the answer instead of ending the loop.
                answer = "error " + e;
            }
            // Runs what the command posted before answering, so the next command sees its effect.
            ShadowLooper.idleMainLooper();
            if (!screens.isEmpty())
                follow();
            // The prefix lets the driving side tell answers apart from other output of this JVM.
            System.out.println("@@ " + answer);
            System.out.flush();
        }
        stop();
    }

    /** Ends the watch app: its screens, its service and its singletons. */
    private void stop() throws Exception {
        // Pops from the top first, so screens end in the reverse order of their start.
        while (!screens.isEmpty())
            screens.pop().pause().stop().destroy();
        if (service != null)
            service.destroy();
        service = null;
        // Lets work posted during destroy run before the recorded intents are drained.
        ShadowLooper.idleMainLooper();
        // what the ended app started or stopped is over
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queues of started and stopped services and started activities, so follow
        // does not replay intents from the ended app into the next one.
        while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null
                || shadowOf(app).getNextStartedActivity() != null) ;
        // Each of these classes keeps a static field named instance; setting it to null by
        // reflection makes the next start build new ones. A class without that field makes stop
        // throw NoSuchFieldException.
        for (Class<?> type : new Class<?>[] {PTTRepository.class, ProPTTClient.class, AudioCapturer.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    private String run(String[] command) throws Exception {
        // Empty when the line had no space.
        String argument = command.length > 1 ? command[1] : "";
        if (command[0].equals("start")) {
            // the watch app anew from its launcher (a phone app of a new test beside it)
            stop();
            // setup takes the activity through create, start, postCreate, resume and visible, so
            // it has a shown window to search.
            screens.push(Robolectric.buildActivity(MainActivity.class).setup());
            return "ok";
        }
        if (command[0].equals("stop")) {
            stop();
            return "ok";
        }
        Activity screen = screens.peek().get();
        switch (command[0]) {
            case "screen":
                List<String> texts = new ArrayList<>();
                texts(screen.getWindow().getDecorView(), texts);
                // Shown texts in depth-first order after the class name, for example
                // "ChatListActivity: Team".
                return screen.getClass().getSimpleName() + ": " + String.join(" | ", texts);
            case "text":
                return ((TextView) view(screen, argument)).getText().toString();
            case "image":
                // the resource name of the button's image
                int image = shadowOf(((ImageView) view(screen, argument)).getDrawable()).getCreatedFromResId();
                // getCreatedFromResId comes from Robolectric's drawable shadow, so this answer
                // only works for drawables loaded from resources.
                return screen.getResources().getResourceEntryName(image);
            case "tap":
                // Finds the first shown text that contains the argument, then climbs to the
                // nearest clickable ancestor, because the click may be handled by a container
                // around the label.
                View view = first(screen.getWindow().getDecorView(),
                        shown -> shown instanceof TextView && ((TextView) shown).getText().toString().contains(argument));
                while (view != null && !view.isClickable())
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                // Answers "no" plus the text when nothing matched, when no ancestor is clickable,
                // or when performClick reports no listener.
                return view != null && view.performClick() ? "ok" : "no " + argument;
            case "click":
                return view(screen, argument).performClick() ? "ok" : "not clickable";
            case "longclick":
                return view(screen, argument).performLongClick() ? "ok" : "not long-clickable";
            case "press":
            case "release":
                // Set before the touch, so the microphone supplier already reads the new value
                // when the down event arrives.
                speaking = command[0].equals("press");
                View button = view(screen, argument);
                // Touches the middle of the button: touch centres x, and y is half the button's
                // height.
                touch(button, speaking ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, button.getHeight() / 2);
                return "ok";
            case "swipe":
                // a finger drawn across the pager's top by that many pixels (negative: to the left)
                View pager = view(screen, "pager");
                int dx = Integer.parseInt(argument);
                // A down, a move halfway, and an up at the full distance, all at y 4; "swipe 200"
                // touches the centre, then the centre plus 100, then the centre plus 200.
                touch(pager, MotionEvent.ACTION_DOWN, 0, 4);
                touch(pager, MotionEvent.ACTION_MOVE, dx / 2, 4);
                touch(pager, MotionEvent.ACTION_UP, dx, 4);
                return "ok";
            case "reply":
                // the system's voice and choice input answers the screen's request with the text
                ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
                if (request == null)
                    return "no reply asked";
                // The RemoteInput array the screen put under this extra; the result key of its
                // first input receives the text.
                RemoteInput[] inputs = (RemoteInput[]) request.intent.getParcelableArrayExtra("android.support.wearable.input.extra.REMOTE_INPUTS");
                Bundle results = new Bundle();
                results.putCharSequence(inputs[0].getResultKey(), argument);
                Intent data = new Intent();
                RemoteInput.addResultsToIntent(inputs, data, results);
                // Delivers the result as the input activity would, so the screen reads the text
                // back through RemoteInput.
                shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
                return "ok";
            case "bluetooth-lost":
                // the phone's Bluetooth link goes: the device of the phone node's name
                BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
                shadowOf(phone).setName(argument);
                // Sent through the screen's context, so any receiver the app registered for ACL
                // disconnects gets it.
                screen.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
                return "ok";
            default:
                return "unknown " + command[0];
        }
    }

    /** Starts the screens and the service that the watch app started, and ends those it finished. */
    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        // Every recorded startService intent goes to one service. The first one builds and creates
        // it, and each then reaches onStartCommand with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null)
                service = Robolectric.buildService(WearableService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // Only one recorded stop is taken per call, and it destroys the service.
        if (service != null && shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
        Activity top = screens.peek().get();
        // Looks on the top activity first and then on the application, because the app can start
        // screens from either context.
        Intent next = shadowOf(top).getNextStartedActivity();
        if (next == null)
            next = shadowOf(app).getNextStartedActivity();
        // Intents without a component are taken off the queue, but no screen is built for them.
        if (next != null && next.getComponent() != null) {
            // The old top pauses and stops like a covered activity, but stays on the stack so it
            // can come back later.
            screens.peek().pause().stop();
            screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
        }
        // The root screen is kept even while it is finishing. Each finished top is destroyed and
        // the one under it restarts and resumes, repeating through a chain of finishes.
        while (screens.size() > 1 && screens.peek().get().isFinishing()) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the class named in the explicit component; a missing class becomes an
            // AssertionError, which serve reports as an error answer.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static View view(Activity screen, String name) {
        // Resolves an id name in the app's package, such as "btn_cover_lock"; getIdentifier
        // returns 0 for an unknown name.
        int id = screen.getResources().getIdentifier(name, "id", screen.getPackageName());
        View found = first(screen.getWindow().getDecorView(), view -> view.getId() == id);
        if (found == null)
            throw new AssertionError("no view " + name);
        return found;
    }

    /** The first shown view, depth first, that matches. */
    private static View first(View view, Predicate<View> match) {
        // A hidden view cuts off its whole subtree, since isShown is false for every child of a
        // hidden parent.
        if (!view.isShown())
            return null;
        // Pre-order: a matching parent wins over its children.
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), match);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        // Empty texts are skipped, and the others are trimmed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString().trim());
        // a picture that came as a bitmap, not from the app's resources
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() <= 0)
            texts.add("[picture]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void touch(View view, int action, int dx, int y) {
        // The centre of the view plus dx, in the view's own coordinates, since the event goes
        // straight to dispatchTouchEvent.
        float x = view.getWidth() / 2f + dx;
        long time = SystemClock.uptimeMillis();
        // Down time equals event time, and metaState is 0.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returned to the pool after dispatch.
        event.recycle();
    }
}
