/*
 * Draws a dimmed area outside the start and end thumbs, yellow bars at their inner edges and an
 * optional white track line, all on a fixed 0..1000 scale mapped to the width. A press picks the
 * nearer thumb. Each move and the release then set that thumb, clamped so that end minus start
 * stays within [minLimit, maxLimit], and report both values. The setters store the value and
 * redraw without clamping or notifying, so a caller that sets both thumbs directly must keep the
 * gap itself.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Start and end thumbs over the trim strip, on a 0..getMax() scale, kept between the min and max gap. A track
 * thumb shows the playing position.
 */
public class ThumbSeekBar extends View {
    /**
     * Fixed scale for every progress value; getMax exposes it so callers can map times onto it.
     */
    private static final int MAX = 1000;
    /**
     * Both limits are measured in progress units, not pixels; the defaults 0 and MAX allow any
     * gap.
     */
    private int minLimit;
    private int maxLimit = MAX;
    private int startProgress;
    private int endProgress = MAX;
    private int trackProgress;
    private boolean trackVisible;
    /** 0 start thumb, 1 end thumb, -1 none */
    private int dragging = -1;
    private OnThumbSeekListener listener;
    private Paint paint = new Paint();

    public ThumbSeekBar(Context context) {
        super(context);
    }

    public int getMax() {
        return MAX;
    }

    public int getMinLimit() {
        return minLimit;
    }

    public void setMinLimit(int minLimit) {
        this.minLimit = minLimit;
    }

    public int getMaxLimit() {
        return maxLimit;
    }

    public void setMaxLimit(int maxLimit) {
        this.maxLimit = maxLimit;
    }

    public int getStartThumbProgress() {
        return startProgress;
    }

    public void setStartThumbProgress(int progress) {
        startProgress = progress;
        invalidate();
    }

    public int getEndThumbProgress() {
        return endProgress;
    }

    public void setEndThumbProgress(int progress) {
        endProgress = progress;
        invalidate();
    }

    public void setTrackThumbProgress(int progress) {
        trackProgress = progress;
        invalidate();
    }

    public void setTrackThumbVisible(boolean visible) {
        trackVisible = visible;
        invalidate();
    }

    public void setOnHorizontalRangeSeekBarThumbListener(OnThumbSeekListener listener) {
        this.listener = listener;
    }

    /**
     * Maps progress to pixels, e.g. progress 250 on a 600-pixel-wide view is x 150.
     */
    private float toX(int progress) {
        return (float) progress * getWidth() / MAX;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) {
            return false;
        }
        // Maps the touch to progress, rounded and clamped to 0..MAX; e.g. x 151 on a width of 600
        // gives round(251.67) = 252.
        int progress = Math.max(0, Math.min(MAX, Math.round(event.getX() * MAX / getWidth())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A tie goes to the start thumb; the press alone moves nothing and sends no
                // callback.
                dragging = Math.abs(progress - startProgress) <= Math.abs(progress - endProgress) ? 0 : 1;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (dragging == 0) {
                    // The start thumb is clamped between end - maxLimit and end - minLimit. For
                    // example, with end 800, minLimit 100 and maxLimit 500, a finger at 750 gives
                    // 700 and a finger at 100 gives 300.
                    startProgress = Math.max(endProgress - maxLimit, Math.min(progress, endProgress - minLimit));
                    if (listener != null) {
                        listener.onStartThumbChanged(this, startProgress, endProgress);
                    }
                } else if (dragging == 1) {
                    // Mirror of the start clamp: the end thumb stays between start + minLimit and
                    // start + maxLimit.
                    endProgress = Math.min(startProgress + maxLimit, Math.max(progress, startProgress + minLimit));
                    if (listener != null) {
                        listener.onEndThumbChanged(this, startProgress, endProgress);
                    }
                }
                // The release still applies its position and notifies before the drag ends.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dragging = -1;
                }
                invalidate();
                return true;
            // Cancel and every other action end the drag without a callback.
            default:
                dragging = -1;
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Translucent black dims the parts outside the chosen range.
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, toX(startProgress), getHeight(), paint);
        canvas.drawRect(toX(endProgress), 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(toX(startProgress), 0, toX(startProgress) + 8, getHeight(), paint);
        canvas.drawRect(toX(endProgress) - 8, 0, toX(endProgress), getHeight(), paint);
        if (trackVisible) {
            paint.setColor(Color.WHITE);
            canvas.drawRect(toX(trackProgress) - 2, 0, toX(trackProgress) + 2, getHeight(), paint);
        }
    }
}
