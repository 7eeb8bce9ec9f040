// Stand-in for the editing engine's freehand drawing (the engine is not served). Strokes are kept relative to the
// canvas (width x height), so the drawing follows the canvas when it is resized; eraser strokes clear what lies under them.
package com.fusionnextinc.fnediting.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DrawLineItem extends OverlayItem {
    private int color;
    private int thickness;
    private int width;
    private int height;
    private boolean eraser;
    /** Each stroke: eraser flag (1 or 0), then x, y pairs as fractions of the canvas. */
    private final ArrayList<ArrayList<Float>> strokes = new ArrayList<>();
    private View view;

    public DrawLineItem(int startTime, int endTime, int color, int thickness, int width, int height) {
        super(startTime, endTime, 0, 0);
        this.color = color;
        this.thickness = thickness;
        this.width = width;
        this.height = height;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void usePaint() {
        eraser = false;
    }

    public void useEraser() {
        eraser = true;
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    public boolean hasPath() {
        return !strokes.isEmpty();
    }

    /** The touch canvas: a finger drags a stroke in the current colour and thickness, or erases. */
    public View createView(Context context) {
        view = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                DrawLineItem.this.draw(canvas, getWidth(), getHeight());
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (!isEnabled()) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ArrayList<Float> stroke = new ArrayList<>();
                    stroke.add(eraser ? 1f : 0f);
                    strokes.add(stroke);
                }
                if (getWidth() > 0 && getHeight() > 0 && !strokes.isEmpty()) {
                    strokes.get(strokes.size() - 1).add(event.getX() / getWidth());
                    strokes.get(strokes.size() - 1).add(event.getY() / getHeight());
                }
                invalidate();
                return true;
            }
        };
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return view;
    }

    private void invalidate() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Draws the strokes onto a canvas of w x h pixels; the thickness is scaled from this item's width. */
    public void draw(Canvas canvas, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        Bitmap layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas layerCanvas = new Canvas(layer);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width > 0 ? thickness * (float) w / width : thickness);
        for (ArrayList<Float> stroke : strokes) {
            Path path = new Path();
            for (int i = 1; i + 1 < stroke.size(); i += 2) {
                if (i == 1) {
                    path.moveTo(stroke.get(i) * w, stroke.get(i + 1) * h);
                } else {
                    path.lineTo(stroke.get(i) * w, stroke.get(i + 1) * h);
                }
            }
            paint.setColor(color);
            paint.setXfermode(stroke.get(0) == 1f ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
            layerCanvas.drawPath(path, paint);
        }
        canvas.drawBitmap(layer, 0, 0, null);
        layer.recycle();
    }
}
