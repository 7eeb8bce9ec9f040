package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/** Stand-in for MPAndroidChart's LineChart: draws each line (filled below if asked), grown by animateY. */
public class LineChart extends BarLineChartBase {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineData getLineData() {
        return (LineData) data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        for (ILineDataSet set : getLineData().getDataSets()) {
            if (set.getEntryCount() == 0) {
                continue;
            }
            Path path = new Path();
            // Straight segments only; circles, cubic curves and dashes go undrawn, unlike
            // MPAndroidChart.
            for (int j = 0; j < set.getEntryCount(); j++) {
                float x = xPixel(set.getEntryForIndex(j).getXIndex());
                float y = yPixel(set.getEntryForIndex(j).getVal() * animator.getPhaseY());
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStrokeWidth(set.getLineWidth());
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            // The fill is opaque, reaches the view's bottom and covers the line, while
            // MPAndroidChart draws it translucent beneath the line.
            if (set.isDrawFilledEnabled()) {
                path.lineTo(xPixel(set.getEntryForIndex(set.getEntryCount() - 1).getXIndex()), getHeight());
                path.lineTo(xPixel(set.getEntryForIndex(0).getXIndex()), getHeight());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
