/*
 * Bars are drawn but axes, grid, legend and values are not; MPAndroidChart draws all of these.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import app.chart.buffer.BarBuffer;
import app.chart.data.set.BarDataSet;

/** Stand-in for MPAndroidChart's BarChart: draws the bars in view, the highlighted one darker. */
public class BarChart extends BarLineChartBase {

    private boolean drawBarShadow, drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stored only; no shadow is drawn, unlike MPAndroidChart, which shades each bar's full height.
     */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public BarData getBarData() {
        return (BarData) data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        for (IBarDataSet set : getBarData().getDataSets()) {
            BarBuffer buffer = new BarBuffer(set.getEntryCount() * 4, 0f, 1, false);
            buffer.setBarSpace(((BarDataSet) set).getBarSpace());
            buffer.feedBuffer((BarDataSet) set);
            for (int j = 0; j < set.getEntryCount(); j++) {
                int xIndex = set.getEntryForIndex(j).getXIndex();
                boolean lit = highlighted != null && highlighted[0].getXIndex() == xIndex;
                // The highlighted bar becomes opaque black; MPAndroidChart instead overlays its
                // highlight colour with partial alpha.
                paint.setColor(lit ? Color.BLACK : set.getColor());
                canvas.drawRect(xPixel(buffer.buffer[j * 4]), yPixel(buffer.buffer[j * 4 + 1]),
                        xPixel(buffer.buffer[j * 4 + 2]), yPixel(buffer.buffer[j * 4 + 3]), paint);
            }
        }
    }
}
