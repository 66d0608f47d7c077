/*
 * Hosts MainFragment inside a plain FragmentActivity. The test checks that its "page" argument
 * selects both the pager page and the matching tab. It then checks that, after a detach and attach
 * rebuild the view, the new view still reacts to a ScrollStatusEvent posted on the default
 * EventBus.
 */
package com.solvonex.translator.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.solvonex.translator.R;
import com.solvonex.translator.TestSupport;
import com.solvonex.translator.model.ScrollStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tabbed main page: text, favourites and settings in a pager under a tab bar. */
@RunWith(RobolectricTestRunner.class)
public class MainPagerJobsTest {

    @Before
    public void setUp() {
        // The server must be up before anything else, and freshProcess makes sure that no page
        // left over from an earlier test is still listening for events.
        TestSupport.startServer();
        TestSupport.freshProcess();
    }

    // The page the arguments ask for opens with its tab checked; a view built again, as on the
    // way back from the back stack, still follows the scroll events.
    @Test
    public void theAskedPageOpensAndARebuiltViewFollowsScrollEvents() {
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        MainFragment main = new MainFragment();
        Bundle args = new Bundle();
        // Page 1 is expected to open on the rb_favorate tab.
        args.putInt("page", 1);
        main.setArguments(args);
        fragments.beginTransaction().add(android.R.id.content, main).commitNow();
        TestSupport.idleFor(500);
        assertEquals(1, ((ViewPager) main.getView().findViewById(R.id.vp_main)).getCurrentItem());
        assertTrue(((RadioButton) main.getView().findViewById(R.id.rb_favorate)).isChecked());

        // Detaching and then attaching destroys the view and builds it again. The later checks
        // therefore run against the new view.
        fragments.beginTransaction().detach(main).commitNow();
        fragments.beginTransaction().attach(main).commitNow();
        TestSupport.idleFor(500);
        ScrollStatusEvent event = new ScrollStatusEvent();
        // With scrolling turned off, the rebuilt pager must refuse touches, so the down event at
        // (10, 10) is not consumed.
        event.setScroll(false);
        EventBus.getDefault().post(event);
        ViewPager pager = (ViewPager) main.getView().findViewById(R.id.vp_main);
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
