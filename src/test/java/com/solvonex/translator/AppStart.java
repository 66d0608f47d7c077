/*
 * Drives the app under Robolectric from its launcher entry to MainActivity, one activity at a
 * time. After each screen settles, show prints its visible text and saves a picture. The loop then
 * polls for the next started activity, granting the overlay and runtime permission requests it
 * meets the way a user would. Each next activity is built from the captured intent, and the loop
 * ends once the current one is MainActivity; classOf and collectText are the helpers for those
 * steps.
 */
package com.solvonex.translator;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvonex.translator.ui.activity.MainActivity;
import com.solvonex.translator.ui.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): plays the device. It starts the local stand-in server, launches the
 * app through its launcher intent, runs the main looper through the splash and the permission
 * walkthrough to the main page, and for each screen prints its visible text and writes a PNG to
 * target/screens/. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException, InterruptedException {
        TestSupport.startServer();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out
        // before it is captured.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(WelcomeActivity.class, intent).setup();
        // Screen numbers start at 1 and name the picture files, for example 1-WelcomeActivity.png.
        int screen = 1;
        while (true) {
            // 1.5 s of looper time lets the screen's posted work run before it is captured.
            TestSupport.idleFor(1500);
            Activity activity = controller.get();
            show(activity, screen++);
            // Tested after show, so the main page is printed and pictured as well.
            if (activity instanceof MainActivity) {
                break;
            }
            Intent next = null;
            // Each step advances 100 ms of looper time, so the run fails after 601 steps, about 60
            // s of app time and roughly 12 s of real sleep.
            for (int step = 0; next == null; step++) {
                if (step > 600) {
                    throw new AssertionError(activity.getClass().getSimpleName() + " went nowhere");
                }
                // The splash measures its ad wait on the wall clock, so real time passes too.
                TestSupport.idleFor(100);
                Thread.sleep(20);
                // getNextStartedActivity removes the oldest recorded start, so each intent is
                // handled only once.
                Intent started = shadowOf(activity).getNextStartedActivity();
                // An explicit component means a real screen change; action-only intents are system
                // screens handled below, and any other start is dropped while polling goes on.
                if (started != null && started.getComponent() != null) {
                    next = started;
                } else if (started != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(started.getAction())) {
                    // The user allows drawing over other apps and comes back.
                    System.out.println("(allowed drawing over other apps)");
                    ShadowSettings.setCanDrawOverlays(true);
                    // Pausing and resuming replays the return from the settings screen, so the
                    // activity's onPause and onResume code runs as it would on a device.
                    controller.pause().resume();
                } else if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    // The system's permission dialog: the user taps "Allow", and the answer ends
                    // the request, so the next one opens a new dialog.
                    String[] names = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    System.out.println("(allowed " + String.join(", ", names) + ")");
                    // Granting first makes later permission checks pass; the result below then
                    // completes the pending request.
                    shadowOf(activity.getApplication()).grantPermissions(names);
                    shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
                }
            }
            // The next screen is built from the captured intent, so it receives the same extras;
            // the earlier controller is not torn down.
            controller = Robolectric.buildActivity(classOf(next), next).setup();
        }
        System.out.println("Reached the main page.");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            // Needs an explicit component, which the loop guarantees by accepting only intents
            // that have one.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void show(Activity activity, int number) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        String name = activity.getClass().getSimpleName();
        System.out.println("== Screen " + number + ": " + name);
        System.out.println(text.toString().trim());
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; it returns false when the folder already exists.
        dir.mkdirs();
        // Math.max(1, ...) keeps createBitmap from throwing on a view that has not been laid out
        // yet and has a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, number + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture: " + file.getPath() + ")");
    }

    private static void collectText(View view, StringBuilder text) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit texts extend TextView, so their labels and contents are collected too.
        if (view instanceof TextView) {
            CharSequence value = ((TextView) view).getText();
            if (value != null && value.length() > 0) {
                text.append(value).append('\n');
            }
        }
        // A separate if rather than else-if lets a view be both; children are visited in order, so
        // the text comes out depth first in tree order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
