/*
 * Holds static helpers shared by the Robolectric tests. startServer starts one LocalServer per JVM
 * and publishes its base URL in a system property that the app reads. freshProcess resets app
 * singletons and the event bus through reflection, so each test starts from a clean state.
 * floatingWord and tap find and press views inside overlay windows, and waitFor and idleFor move
 * the main looper's clock forward so that posted work and returning requests run.
 */
package com.solvonex.translator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvonex.translator.analytics.ForegroundAdLifecycle;
import com.solvonex.translator.data.HistoryDao;
import com.solvonex.translator.data.WordStudyDao;
import com.solvonex.translator.view.FloatTranslateBall;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device for the tests: starts the local stand-in server once and points the HTTP
 * stand-in at it, and runs the main looper while the app's requests come back.
 */
public final class TestSupport {
    /**
     * Static and set once, so every test class in the same JVM shares one server.
     */
    public static LocalServer server;

    private TestSupport() {
    }

    /**
     * Synchronized so that two first calls at the same time start only one server.
     */
    public static synchronized LocalServer startServer() {
        if (server == null) {
            try {
                // The port the build reserved, which the app was pointed at before it started.
                server = LocalServer.start(Integer.getInteger("translator.server.port", 0));
            } catch (UncheckedIOException e) {
                // Only UncheckedIOException from the first start is retried here; any other
                // exception reaches the caller.
                server = LocalServer.start(0);
            }
        }
        // Written on every call, so after this returns the property always matches the running
        // server.
        System.setProperty("translator.server.url", server.baseUrl());
        return server;
    }

    /** The device has an activity that views links of this scheme. */
    public static void addViewHandler(ComponentName component, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // addActivityIfNotPresent keeps one entry when the same component is added again, while
        // each call still adds another filter for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * A new process on a new install: the app's singletons, which Robolectric keeps between tests,
     * drop the database an earlier test opened, the subscribers it left on the event bus, its
     * floating ball and its foreground state.
     */
    public static void freshProcess() {
        try {
            // EventBus.getDefault builds a new bus when defaultInstance is null; the three app
            // singletons are cleared the same way. A renamed field throws NoSuchFieldException,
            // which becomes an AssertionError below.
            for (Field field : new Field[]{HistoryDao.class.getDeclaredField("instance"),
                    WordStudyDao.class.getDeclaredField("instance"), EventBus.class.getDeclaredField("defaultInstance"),
                    FloatTranslateBall.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
            Field foreground = ForegroundAdLifecycle.class.getDeclaredField("isForeground");
            foreground.setAccessible(true);
            // The static foreground flag goes back to false, as it is at process start.
            foreground.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The floating word ball showing this word, among the overlay windows, or null. */
    public static View floatingWord(String word) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Searches every view the window manager has added, across all windows.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            TextView text = view.findViewById(R.id.float_word);
            // Views without a float_word child are skipped; the text must match exactly, case
            // included.
            if (text != null && word.equals(text.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** A finger's tap: down, then up 50 ms later. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The up event's time is 50 ms after the shared down time, so the gesture reads as a short
        // tap at point 10,10 of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** Runs the main looper, advancing its clock by a step at a time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is measured in real time, apart from looper time, which advances 50 ms
        // per round.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once real time passes the limit, even if looper time is still
            // short.
            assertTrue("timed out", System.nanoTime() < end);
            looper.idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives threads serving the app's requests time to answer
                // between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        // Runs every task due within the span and moves the looper clock forward by exactly
        // millis, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
