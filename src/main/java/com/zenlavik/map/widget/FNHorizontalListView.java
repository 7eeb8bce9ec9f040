package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal list of the videos at a map point; items are picked through setOnItemClickListener.
 */
public class FNHorizontalListView extends Gallery {

    public FNHorizontalListView(Context context) {
        super(context);
    }

    public FNHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
