/*
 * Tracks one touch from ACTION_DOWN. Each later event recomputes the offset from the down point,
 * and once either axis passes the touch slop, the touch stays marked as moved until the next down.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Follows one touch from its down event and tells whether it moved past the touch slop, and which way. */
public class GestureDetector {
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastDx;
    private boolean moved;

    public GestureDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void track(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            lastDx = 0;
            moved = false;
            return;
        }
        // Only the latest horizontal offset is kept, so a swipe that comes back toward its start
        // stops counting as left or right while moved stays true.
        lastDx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(lastDx) > touchSlop || Math.abs(dy) > touchSlop) {
            moved = true;
        }
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isSwipingLeft() {
        return moved && lastDx < -touchSlop;
    }

    public boolean isSwipingRight() {
        return moved && lastDx > touchSlop;
    }

    public int getTouchSlop() {
        return touchSlop;
    }
}
