/*
 * A plain ListView subclass with only the two constructors that code and layout inflation call.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The app's list view, used from layouts. */
public class FNListView extends ListView {
    public FNListView(Context context) {
        super(context);
    }

    public FNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
