/*
 * Checks the text-selection entry. ProcessTextActivity must be the only activity answering
 * ACTION_PROCESS_TEXT for plain text, and its label must read "Translate". When started with a
 * selection, it copies the text to the clipboard, brings up the floating ball and finishes at
 * once. setUp grants overlay drawing first, since the ball is asserted showing.
 */
package com.solvonex.translator.ui.activity;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.solvonex.translator.TestSupport;
import com.solvonex.translator.view.FloatTranslateBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProcessTextJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        TestSupport.freshProcess();
    }

    @Test
    public void translateOnASelectionCopiesItAndBringsUpTheFloatingBall() {
        // The selection menu of another app offers the entry.
        Intent process = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
        // Querying with the same action and type another app's selection menu uses proves the
        // manifest entry is registered. A size of 1 means no second activity claims it.
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(process, 0);
        assertEquals(1, entries.size());
        assertEquals(ProcessTextActivity.class.getName(), entries.get(0).activityInfo.name);
        assertEquals("Translate", entries.get(0).loadLabel(app.getPackageManager()).toString());

        // The query intent is then aimed at the activity explicitly and given the selected text,
        // marked read-only as a caller that wants no replacement text would.
        process.setClassName(app, ProcessTextActivity.class.getName())
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "good morning")
                .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
        ProcessTextActivity activity = Robolectric.buildActivity(ProcessTextActivity.class, process).setup().get();

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("good morning", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(FloatTranslateBall.getInstance(app).isShowing());
        // Finishing right away means the activity leaves no screen of its own; the ball carries on
        // from there.
        assertTrue(activity.isFinishing());
    }
}
