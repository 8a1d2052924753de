/*
 * Checks how BaseFragment subclasses receive EventBus events as the host activity's lifecycle
 * changes. Page adds only a layout and a String handler that records what it is sent.
 * SelfRegistering also registers in onStart and unregisters in onStop. With both fragments added,
 * the activity is stopped and an event is posted. The test expects Page to still get the event and
 * to be unregistered once the activity is destroyed.
 */
package com.ixsaza.shike.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    public static class Page extends BaseFragment {
        final List<String> actions = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void findViews(View root) {
        }

        @Override
        protected void init() {
        }

        @Override
        protected void setListeners() {
        }

        /**
         * EventBus calls this String subscriber for each String posted, on the posting thread, so
         * the test can assert right after post.
         */
        @Override
        public void onEvent(String action) {
            actions.add(action);
        }
    }

    public static class SelfRegistering extends Page {
        @Override
        public void onStart() {
            super.onStart();
            // registerSticky also delivers the last sticky event of a subscribed type at once.
            EventBus.getDefault().registerSticky(this);
        }

        @Override
        public void onStop() {
            // unregister drops every subscription this object holds, including any the base class
            // made, so this fragment gets nothing while stopped.
            EventBus.getDefault().unregister(this);
            super.onStop();
        }
    }

    @Test
    public void pagesGetEventsInTheBackgroundUntilDestroyed() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        Page page = new Page();
        SelfRegistering self = new SelfRegistering();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).add(android.R.id.content, self).commitNow();

        controller.pause().stop();
        // Posted while both fragments are stopped: Page counts it and SelfRegistering does not.
        EventBus.getDefault().post("a=htMe");
        assertEquals(1, page.actions.size());
        assertEquals(0, self.actions.size());

        // Runs the lifecycle forward again before destroying, so the registration check follows a
        // full start, stop and destroy.
        controller.start().resume().pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(page));
    }
}
