/*
 * Drives FragmentNavigator inside a Robolectric FragmentActivity whose content is one container
 * with a generated id. After init binds the navigator to that activity and id, show places screens
 * with or without a back-stack entry, and getCurrent reports the screen on display.
 * notifySettingChanged, called from another thread, reaches only the current screen and arrives on
 * the main looper. back either pops to the previous screen or finishes the activity. The main
 * looper is idled after the show calls, so pending fragment work has run before anything is
 * checked.
 */
package com.zenlavik.fnmulticam.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.settings.SettingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FragmentNavigatorTest {

    /**
     * A minimal screen with an empty FrameLayout as its view. It logs each settings notice as the
     * thread kind plus the item count, such as "main:0" for a call on the main looper with no
     * items.
     */
    public static class Screen extends BaseFragment {
        final ArrayList<String> heard = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public void onSettingsChanged(SettingItem... items) {
            heard.add((Looper.myLooper() == Looper.getMainLooper() ? "main:" : "worker:") + items.length);
        }
    }

    @Test
    public void showsScreensGoesBackAndHandsWorkerEventsToTheShownScreen() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The generated id lets init find this container once setContentView has attached it.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        FragmentNavigator.init(activity, container.getId());

        Screen first = new Screen();
        Screen second = new Screen();
        FragmentNavigator.show(first, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, FragmentNavigator.getCurrent());
        FragmentNavigator.show(second, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, FragmentNavigator.getCurrent());
        // Two screens have been shown but the container has one child view, so the second screen
        // replaced the first rather than being added beside it.
        assertEquals(1, container.getChildCount());

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentNavigator.notifySettingChanged();
            }
        });
        worker.start();
        // Joining first means the worker's call has returned, so the idle that follows runs
        // whatever it posted to the main looper.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[main:0]", second.heard.toString());
        assertTrue(first.heard.isEmpty());

        FragmentNavigator.back();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, FragmentNavigator.getCurrent());
        // Back on the first screen leaves the app
        FragmentNavigator.back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScreenShownWithoutBackStackBecomesTheFirst() {
        AppContext.init(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        FragmentNavigator.init(activity, container.getId());

        // Three shows are queued before any idling. The last one has no back stack, so back later
        // has nothing to pop and finishes the activity.
        FragmentNavigator.show(new Screen(), false);
        FragmentNavigator.show(new Screen(), true);
        Screen live = new Screen();
        FragmentNavigator.show(live, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(live, FragmentNavigator.getCurrent());

        FragmentNavigator.back();
        assertTrue(activity.isFinishing());
    }
}
