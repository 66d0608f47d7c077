/*
 * Checks the floating translate ball that a service puts over other apps. A tap opens the quick
 * translate window with the clipboard text. A drag snaps the ball to the nearer screen edge, or
 * removes it when it is dropped on the cancel target. Windows are observed through Robolectric's
 * window manager shadow, and the ball's position comes from its WindowManager layout params, whose
 * x and y the tests use as the screen point to touch.
 */
package com.solvonex.translator.view;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.service.FloatingButtonTranslateService;
import com.solvonex.translator.ui.activity.FloatTranslateWindowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A 1080 x 1920 phone; the user works in another app while the ball floats over it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloatTranslateBallJobsTest {

    private Application app;
    /**
     * Shadow of the window manager, listing the views currently added as windows.
     */
    private ShadowWindowManagerImpl screen;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // The overlay permission is granted before the service starts, so it may add its window.
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.freshProcess();
        screen = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    }

    /** The user taps the ball button of the resident notification. */
    private View showBall() {
        // Creating the service and delivering one start command adds the ball window; exactly one
        // window must exist afterwards.
        Robolectric.buildService(FloatingButtonTranslateService.class).create().startCommand(0, 1);
        List<View> views = screen.getViews();
        assertEquals(1, views.size());
        return views.get(0);
    }

    private static WindowManager.LayoutParams place(View view) {
        // Window views carry WindowManager.LayoutParams, whose x and y place the window on the
        // screen.
        return (WindowManager.LayoutParams) view.getLayoutParams();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, so nothing here depends on how long a
        // press lasts.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch; each touch builds a fresh event.
        event.recycle();
    }

    @Test
    public void tapOpensTheQuickTranslateWindowWithTheCopiedText() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good morning"));
        View ball = showBall();
        // The touch lands 20 px inside the ball's top-left corner, taken from its window position.
        float x = place(ball).x + 20;
        float y = place(ball).y + 20;

        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        // Down and up at the same point with no move in between count as a tap.
        touch(ball, MotionEvent.ACTION_UP, x, y);

        Intent window = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatTranslateWindowActivity.class.getName(), window.getComponent().getClassName());
        // Building the window activity from the started intent shows what that intent carried to
        // it.
        FloatTranslateWindowActivity activity = Robolectric.buildActivity(FloatTranslateWindowActivity.class, window).setup().get();
        assertEquals("good morning", ((EditText) activity.findViewById(R.id.et_float_button_translate_from_text)).getText().toString());
    }

    @Test
    public void draggedBallSnapsToTheNearestSideAndIsRemovedWhenDroppedOnTheCancelTarget() {
        View ball = showBall();
        // The ball starts flush with the right edge; the width is 360 dp × 3 (xxhdpi) = 1080 px,
        // so x is 1080 minus the ball's width.
        assertEquals(1080 - place(ball).width, place(ball).x);

        // Dragged to the left half and let go: it snaps to the left edge, the cancel target goes.
        float x = place(ball).x + 20;
        float y = place(ball).y + 20;
        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        // x = 300 is left of the 540 px midline of the 1080 px screen, so the ball belongs on the
        // left.
        touch(ball, MotionEvent.ACTION_MOVE, 300, 900);
        TestSupport.idleFor(400);
        // While the ball is dragged, the cancel target is a second window.
        assertEquals(2, screen.getViews().size());
        touch(ball, MotionEvent.ACTION_UP, 300, 900);
        TestSupport.idleFor(400);
        // After the drop the ball sits at x = 0 and the cancel target window is gone.
        assertEquals(0, place(ball).x);
        assertEquals(1, screen.getViews().size());
        assertTrue(FloatTranslateBall.getInstance(app).isShowing());
        // A drag must not open the quick translate window.
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // Dragged onto the cancel target, which rises to 70% of the screen height, and dropped.
        x = place(ball).x + 20;
        y = place(ball).y + 20;
        touch(ball, MotionEvent.ACTION_DOWN, x, y);
        // Moving far down, to y 1300 of 1920, brings the cancel target up; the idle lets it finish
        // moving.
        touch(ball, MotionEvent.ACTION_MOVE, 500, 1300);
        TestSupport.idleFor(400);
        // Relies on the cancel target being the second window, added after the ball.
        View cancel = screen.getViews().get(1);
        // Aims at a point inside the cancel target, measured from its window origin.
        float cancelX = place(cancel).x + 81;
        float cancelY = place(cancel).y + 81;
        touch(ball, MotionEvent.ACTION_MOVE, cancelX, cancelY);
        touch(ball, MotionEvent.ACTION_UP, cancelX, cancelY);
        assertFalse(FloatTranslateBall.getInstance(app).isShowing());
        // Both the ball and the cancel target windows are removed.
        assertTrue(screen.getViews().isEmpty());
    }
}
