/*
 * Builds a HorizontalRangeSeekBar in a 1000 by 200 layout and records each listener callback as a
 * short string in events. It checks two things in order. First, once the main looper has run the
 * layout, the bar's first callback is a thumbnail request. Second, after the start thumb is
 * dragged, the last callback and getStartTime both show the start held back by the minimum length.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trim bar as the editor uses it: it asks for one thumbnail per cell once laid out, and a dragged thumb keeps
 * the range within its limits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HorizontalRangeSeekBarTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty and events.get(0)
     * is the first callback of that test.
     */
    private final ArrayList<String> events = new ArrayList<>();

    /**
     * Searches depth-first in child order and returns the first ThumbSeekBar it meets, or null
     * when the tree holds none.
     */
    private static ThumbSeekBar findThumbs(View view) {
        if (view instanceof ThumbSeekBar) {
            return (ThumbSeekBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ThumbSeekBar found = findThumbs(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are both now, y is fixed at 10 and meta state at 0, so only the
        // action and x differ between calls.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void startThumbKeepsTheMinimumLength() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalRangeSeekBar bar = new HorizontalRangeSeekBar(activity);
        bar.setOnHorizontalRangeSeekBarListener(new OnRangeSeekBarListener() {
            @Override
            public void onStartTimeChanged(HorizontalRangeSeekBar b, float startTime) {
                events.add("start " + (int) startTime);
            }

            @Override
            public void onEndTimeChanged(HorizontalRangeSeekBar b, float endTime) {
                events.add("end " + (int) endTime);
            }

            @Override
            public void onRangeScrolled(HorizontalRangeSeekBar b, int xPosition, float startTime, float endTime) {
            }

            @Override
            public void onLoadThumbs(HorizontalRangeSeekBar b, int count, int stepTime) {
                events.add("thumbs " + count + " " + stepTime);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(bar, new FrameLayout.LayoutParams(1000, 200));
        activity.setContentView(root);
        bar.setDuration(20000);
        bar.setMinTimeLimit(5000);
        bar.setMaxTimeLimit(30000);
        bar.setStartTime(0);
        bar.setEndTime(20000);
        // Runs posted work, including the layout pass, so the bar knows its size when it asks for
        // thumbnails: 20000 ms over 10 cells gives a step of 2000 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("thumbs 10 2000", events.get(0));

        ThumbSeekBar thumbs = findThumbs(bar);
        touch(thumbs, MotionEvent.ACTION_DOWN, 0);
        // The move asks for a start far later than the 5000 ms minimum allows while the end stays
        // at 20000.
        touch(thumbs, MotionEvent.ACTION_MOVE, 900);
        touch(thumbs, MotionEvent.ACTION_UP, 900);

        // The start stops at 20000 - 5000 = 15000 ms, and that start is the last event reported.
        assertEquals("start 15000", events.get(events.size() - 1));
        assertEquals(15000, (int) bar.getStartTime());
    }
}
