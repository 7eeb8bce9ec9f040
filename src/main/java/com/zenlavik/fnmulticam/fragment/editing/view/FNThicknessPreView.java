/*
 * Draws a filled, anti-aliased circle centred in the view whose diameter follows the stroke
 * thickness, in white until setColor is called; each setter redraws.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot as thick as the drawing stroke, in its colour.
 */
public class FNThicknessPreView extends View {
    private int thickness;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FNThicknessPreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is half the thickness, so thickness 10 gives a 10-pixel-wide dot; the floor
        // of 1 keeps a visible dot for thickness 0 or 1.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.max(1, thickness / 2f), paint);
    }
}
