package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.widget.GridView;

/** A grid as tall as its rows need when each cell is sideRatio times as tall as it is wide. */
public class RatioGridView extends GridView {
    private float sideRatio;

    public RatioGridView(Context context) {
        super(context);
    }

    public void setSideRatio(float ratio) {
        sideRatio = ratio;
        requestLayout();
    }

    /** The space between rows. */
    public void setDividerHeight(int height) {
        setVerticalSpacing(height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int columns = getNumColumns();
        if (sideRatio <= 0 || columns <= 0 || getAdapter() == null) {
            return;
        }
        int rows = (getAdapter().getCount() + columns - 1) / columns;
        int cellHeight = (int) (getMeasuredWidth() / columns * sideRatio);
        setMeasuredDimension(getMeasuredWidth(), rows * cellHeight + Math.max(0, rows - 1) * getVerticalSpacing());
    }
}
