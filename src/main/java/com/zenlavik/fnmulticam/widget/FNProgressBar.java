/*
 * A ProgressBar whose show and hide switch between VISIBLE and GONE, so a hidden spinner gives up
 * its layout space.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** A loading spinner used from layouts. */
public class FNProgressBar extends ProgressBar {
    public FNProgressBar(Context context) {
        super(context);
    }

    public FNProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
