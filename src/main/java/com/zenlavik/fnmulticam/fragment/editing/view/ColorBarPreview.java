/*
 * Shows a colour as the ImageView's background fill through setImageBackgroundColor.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A swatch of the picked drawing colour.
 */
public class ColorBarPreview extends ImageView {
    public ColorBarPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageBackgroundColor(int color) {
        setBackgroundColor(color);
    }
}
