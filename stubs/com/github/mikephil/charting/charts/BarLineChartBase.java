package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Stand-in for MPAndroidChart's BarLineChartBase: axes, the window of x indexes in view (at most the
 * visible x range, moved by centerViewTo), and a tap that highlights the entry under it.
 */
public abstract class BarLineChartBase extends Chart {

    protected XAxis xAxis = new XAxis();

    protected YAxis axisLeft = new YAxis();

    protected YAxis axisRight = new YAxis();

    protected float visibleXRangeMaximum = Float.MAX_VALUE;

    protected float visibleXRangeMinimum = 1f;

    protected int lowestVisibleX = 0;

    protected boolean pinchZoom, scaleXEnabled = true, scaleYEnabled = true, drawGridBackground = true;

    protected float scaleMinimaX = 1f, scaleMinimaY = 1f;

    protected OnChartGestureListener gestureListener;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        visibleXRangeMaximum = maxXRange;
    }

    public void setVisibleXRangeMinimum(float minXRange) {
        visibleXRangeMinimum = minXRange;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setScaleMinima(float scaleX, float scaleY) {
        scaleMinimaX = scaleX;
        scaleMinimaY = scaleY;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    /** Shows the chart from its first x index again. */
    public void fitScreen() {
        lowestVisibleX = 0;
        invalidate();
    }

    /** Moves the window in view so that the x index is in its middle, as far as the data allows. */
    public void centerViewTo(int xIndex, float yValue, YAxis.AxisDependency axis) {
        int count = data == null ? 0 : data.getXValCount();
        lowestVisibleX = Math.max(0, Math.min(xIndex - visibleXCount() / 2, count - visibleXCount()));
        invalidate();
    }

    public int getLowestVisibleXIndex() {
        return lowestVisibleX;
    }

    public int getHighestVisibleXIndex() {
        return lowestVisibleX + visibleXCount() - 1;
    }

    protected int visibleXCount() {
        int count = data == null ? 0 : data.getXValCount();
        return (int) Math.max(1, Math.min(count, visibleXRangeMaximum));
    }

    /** The pixel x of an x value (x index i spans i - 0.5 to i + 0.5). */
    protected float xPixel(float x) {
        return (x + 0.5f - lowestVisibleX) * getWidth() / visibleXCount();
    }

    /** The pixel y of a value, the largest value a tenth below the top. */
    protected float yPixel(float y) {
        float max = data.getYMax();
        return max <= 0f ? getHeight() : getHeight() - y / max * getHeight() * 0.9f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null || getWidth() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int xIndex = lowestVisibleX + (int) (event.getX() * visibleXCount() / getWidth());
            if (gestureListener != null) {
                gestureListener.onChartSingleTapped(event);
            }
            highlightValue(new Highlight(xIndex, 0), true);
        }
        return true;
    }
}
