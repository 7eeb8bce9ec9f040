package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** Stand-in for MPAndroidChart's ComponentBase: whether a chart part shows, and its text style. */
public abstract class ComponentBase {

    protected boolean enabled = true;

    protected Typeface typeface;

    protected float textSize = 10f;

    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Stored raw; MPAndroidChart clamps it to 6..24 and converts dp to pixels.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }
}
