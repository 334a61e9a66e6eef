package com.welnoza.qrhunter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's part in the tests: its clock, its sound, its waiting for the network. */
public final class Phone {

    private Phone() {
    }

    /** The phone's audio: every sound is known and short. */
    public static void sound() {
        // Every source reports a 100 ms duration and no preparation delay, so any sound ends
        // within a short passTime.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock limit of 15 s, since the app's threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Running the main looper delivers results the app's threads posted; the sleep gives
            // those threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs whatever the result that satisfied the condition posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the phone's clock run. */
    public static void passTime(Duration duration) {
        // Advances the main looper's clock and runs every message that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The class of the next screen that the activity opened, or null; requests to the system are skipped. */
    public static String nextScreen(Activity activity) {
        Intent next;
        // Intents with no component go to the system; they are consumed so the next screen behind
        // them is found.
        while ((next = shadowOf(activity).peekNextStartedActivity()) != null && next.getComponent() == null) {
            shadowOf(activity).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Opens the screen that the activity started last, as the phone does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        if (!screen.getName().equals(nextScreen(from))) {
            throw new AssertionError("not opened: " + screen.getSimpleName());
        }
        // Consumes the intent and builds the screen with it, so its extras reach the new screen.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
