package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The item grid of the editing screens.
 */
public class FNHeaderGridView extends GridView {
    public FNHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
