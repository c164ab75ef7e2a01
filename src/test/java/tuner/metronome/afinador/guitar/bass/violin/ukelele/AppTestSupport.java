/*
 * Base for the app's Robolectric tests: launch brings MainActivity through setup and drains the
 * main looper, and the helpers tap views, read text, move the looper's clock and read or press
 * posted notifications. Playing state and settings live in static fields of MainActivity,
 * metronome, fork and tunner, which outlive one test's activity. resetStatics therefore puts them
 * back to a fresh process's values after each test. Subclasses call launch before any helper that
 * reads activity.
 */
package tuner.metronome.afinador.guitar.bass.violin.ukelele;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the launcher does and puts the app's statics back after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @After
    public void resetStatics() throws InterruptedException {
        // Clearing the flag first lets the tuner's capture loop leave. The loop then waits up to 5
        // s for each thread whose stack still shows a tunner frame, so no capture thread writes
        // into the next test.
        tunner.mShouldContinue = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getClassName().startsWith(tunner.class.getName()))) {
                thread.join(5000);
            }
        }
        // Stops any scheduled tick before the flags drop; the values below are 100 BPM, 4 beats,
        // and A as note 10 in octave 4.
        MainActivity.stopMetronome();
        MainActivity.metronomeOn = false;
        MainActivity.forkOn = false;
        metronome.BPM = 100;
        metronome.numberOfBeats = 4;
        fork.play = false;
        fork.octave = 4;
        fork.note = 10;
        fork.noteText = "A";
    }

    protected MainActivity launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in order; the idle that follows
        // runs whatever those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Taps a view of the current screen, e.g. a bottom bar item, whose id is the menu item's. */
    protected void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(long millis) {
        // Moves the paused main looper's clock and runs each task due within the span, so
        // metronome ticks and delayed screen swaps happen at their exact millisecond without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the capture thread's posts make the condition true. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep plus a looper drain, about 10 s in all. The capture
        // thread's posts only run when this loop drains the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }

    protected List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    protected static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    protected static String content(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Sends one of the notification's buttons, as a tap on it does, to ActionReceiver. */
    protected void press(Notification notification, int action) throws Exception {
        // Sending the PendingIntent delivers its broadcast directly; idle lets the receiver's work
        // and posted UI updates finish before the caller checks.
        notification.actions[action].actionIntent.send();
        idle();
    }
}
