/*
 * Draws a dark grey full ring and a yellow arc that starts at the top and runs clockwise for
 * progress × 3.6 degrees, with the number and a percent sign in white at the centre. Sizes come
 * from the smaller side of the view. setProgress only stores the value and redraws.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular export progress, 0..100, with the percentage in the middle.
 */
public class FNCircleProgress extends View {
    private int progress;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FNCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A square taken from the smaller side at the top-left; the 10-pixel inset keeps the
        // 10-pixel stroke inside it.
        float size = Math.min(getWidth(), getHeight());
        RectF oval = new RectF(10, 10, size - 10, size - 10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.YELLOW);
        // -90 degrees is twelve o'clock; e.g. progress 25 sweeps 90 degrees to three o'clock.
        canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size / 5);
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is size/5 tall, and the baseline is pushed down by size/15 so the digits sit
        // near the middle.
        canvas.drawText(progress + "%", size / 2, size / 2 + size / 15, paint);
    }
}
