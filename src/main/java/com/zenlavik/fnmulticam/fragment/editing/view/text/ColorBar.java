/*
 * Paints a horizontal gradient through eight fixed colours and maps the x of each touch to the
 * colour blended at that point. The chosen colour is kept as the current colour, yellow until the
 * first touch, and is passed to the listener.
 */
package com.zenlavik.fnmulticam.fragment.editing.view.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of colours from white through the hues to black; a touch picks the colour under the finger.
 */
public class ColorBar extends View {
    /**
     * The stops are spaced evenly, so the 8 colours make 7 equal segments, both in the drawn
     * gradient and in colorAt.
     */
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.BLACK};

    public interface OnColorChangeListener {
        void onColorChange(int color);
    }

    private int currentColor = Color.YELLOW;
    private OnColorChangeListener listener;
    private Paint paint = new Paint();

    public ColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getCurrentColor() {
        return currentColor;
    }

    /** The colour at a fraction 0..1 along the bar. */
    private static int colorAt(float fraction) {
        // The fraction is clamped to 0..1, so a finger dragged past either end picks white or
        // black.
        float position = Math.max(0, Math.min(1, fraction)) * (COLORS.length - 1);
        // Capping the index at length−2 keeps index+1 in range at the right end: fraction 1 gives
        // position 7, index 6 and mix 1, which is black.
        int index = Math.min((int) position, COLORS.length - 2);
        float mix = position - index;
        int from = COLORS[index];
        int to = COLORS[index + 1];
        // Each channel is blended linearly: fraction 0.5 gives position 3.5, halfway from green to
        // cyan, so blue is 127.5, rounded to 128, giving rgb(0, 255, 128).
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * mix),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * mix),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * mix));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        currentColor = colorAt(event.getX() / getWidth());
        if (listener != null) {
            listener.onColorChange(currentColor);
        }
        // Returning true for every event keeps the move events of the same gesture coming, so
        // dragging updates the colour continuously.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Null positions spread the colours evenly, matching the spacing colorAt assumes, so the
        // picked colour matches the drawn one.
        paint.setShader(new LinearGradient(0, 0, getWidth(), 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
