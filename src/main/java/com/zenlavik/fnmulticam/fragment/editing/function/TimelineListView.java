/*
 * Shows a HorizontalScrollView holding a single LinearLayout row of ThumbAdapter cells, each cell
 * a fixed fraction of the view width. The row's minimum width is set to cover totalCount cells, so
 * the strip scrolls over the full length before all cells exist. The row is rebuilt whenever the
 * adapter reports a change and again after each size change. Every scroll is forwarded to the
 * listener with the new x offset. getStartX, getEndX, isAtStart and isAtEnd describe the visible
 * window in content pixels.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of thumbnails: visibleCount cells fill the width, and totalCount cells scroll.
 */
public class TimelineListView extends HorizontalScrollView {
    private LinearLayout row;
    private ThumbAdapter adapter;
    /**
     * Divisor in cellWidth; setVisibleCount only stores the value, which takes effect at the next
     * fill.
     */
    private int visibleCount = 10;
    private int totalCount;
    private OnListViewScrollListener listener;

    public TimelineListView(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * fill reads the adapter, and each call registers a further observer on the adapter it is
     * given.
     */
    public void setAdapter(ThumbAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fill();
            }
        });
        fill();
    }

    /**
     * Integer division, e.g. a width of 1000 with 10 visible gives 100-pixel cells; before layout
     * the width is 0, so every cell would be 0 wide.
     */
    private int cellWidth() {
        return getWidth() / visibleCount;
    }

    private void fill() {
        // Every cell is removed and rebuilt, because a change to the cell width has to reach all
        // of them.
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            row.addView(adapter.getView(i, null, row), new LinearLayout.LayoutParams(cellWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // cells still to come keep their room, so the strip can scroll over the whole length
        row.setMinimumWidth(cellWidth() * totalCount);
    }

    /** The strip takes the whole width offered, whatever its cells add up to. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so that fill runs after this layout pass, when getWidth already returns the new
        // size that cellWidth needs.
        post(new Runnable() {
            @Override
            public void run() {
                fill();
            }
        });
    }

    public void setVisibleCount(int visibleCount) {
        this.visibleCount = visibleCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        // Applied at once, but with the width still 0 it gives 0 until the next fill.
        row.setMinimumWidth(cellWidth() * totalCount);
    }

    public int getStartX() {
        return getScrollX();
    }

    public int getEndX() {
        return getScrollX() + getWidth();
    }

    public boolean isAtStart() {
        return getScrollX() <= 0;
    }

    public boolean isAtEnd() {
        // With a width of 1000, 100-pixel cells and 30 in total, the end is reached once scrollX
        // is 2000 or more.
        return getScrollX() + getWidth() >= cellWidth() * totalCount;
    }

    public void scrollToX(int x) {
        scrollTo(x, 0);
    }

    public void setOnHorizontalRangeSeekBarListViewListener(OnListViewScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // l is the new scroll offset; this view always reports a dragging status of 0.
            listener.onScrolled(this, l, 0);
        }
    }
}
