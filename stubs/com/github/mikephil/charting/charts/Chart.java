package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.chart.animation.ChartAnimator;

/**
 * Stand-in for MPAndroidChart's Chart (the library is not served): holds the data, the highlighted entry
 * and the parts it is given, and tells its listener of a highlight. Subclasses draw plainly.
 */
public abstract class Chart extends View {

    protected ChartData<?> data;

    protected Highlight[] highlighted;

    protected OnChartValueSelectedListener selectionListener;

    protected String description = "";

    protected String noDataText = "No chart data available.";

    protected Legend legend = new Legend();

    protected float[] extraOffsets = new float[4];

    protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected ChartAnimator animator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            postInvalidate();
        }
    });

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(ChartData<?> data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public ChartData<?> getData() {
        return data;
    }

    /** Drops the data and the highlight. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /**
     * Stored only and never drawn here, while MPAndroidChart draws the description in a corner of
     * the chart.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Stored only; nothing here reads these offsets, whereas MPAndroidChart adds them to the
     * chart's margins.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets = new float[]{left, top, right, bottom};
    }

    public void animateY(int durationMillis) {
        animator.animateY(durationMillis);
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** The highlighted entries, or null. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    /** Highlights the entry (null or an empty spot clears the highlight), telling the listener if asked. */
    public void highlightValue(Highlight highlight, boolean callListener) {
        Entry e = highlight == null || data == null ? null : data.getEntryForHighlight(highlight);
        highlighted = e == null ? null : new Highlight[]{highlight};
        if (callListener && selectionListener != null) {
            if (e == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, highlight.getDataSetIndex(), highlight);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the no-data text is drawn, dark grey from the left edge, where MPAndroidChart
        // centres it in its own colour.
        if (data == null) {
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(30f);
            canvas.drawText(noDataText, 10f, getHeight() / 2f, paint);
        }
    }
}
