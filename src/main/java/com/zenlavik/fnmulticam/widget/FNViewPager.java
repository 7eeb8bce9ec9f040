/*
 * When canSelect is false, both touch paths return false, so the pager neither takes a drag from
 * its children nor scrolls. Pages can still change from code.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** The app's view pager; swiping between pages can be turned off (setCanSelect(false)). */
public class FNViewPager extends ViewPager {
    private boolean canSelect = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    public boolean canSelect() {
        return canSelect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuits, so the pager's own handling is skipped completely while swiping is off.
        return canSelect && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return canSelect && super.onTouchEvent(event);
    }
}
