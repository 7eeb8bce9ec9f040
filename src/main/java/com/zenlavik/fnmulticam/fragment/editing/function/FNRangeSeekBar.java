/*
 * Draws a grey track with an optional yellow range between a start and an end thumb, plus an
 * optional white seek thumb. Each thumb is placed at time / duration of the width. A press turns
 * the touch x into a percentage and a time and picks one thumb to drag. Each event after that
 * moves the picked thumb and reports its index and percent to the listener. Release or cancel ends
 * the drag and sends onTrackingStopped. The setters only store the value and redraw; they never
 * call the listener.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The play bar over the whole timeline (milliseconds): an optional start/end pair of thumbs and an optional seek
 * thumb. A duration of 0 or less shows an empty bar that ignores touches.
 */
public class FNRangeSeekBar extends View {
    /**
     * Divisor for every time-to-pixel and pixel-to-time conversion; toX, onTouchEvent and onDraw
     * each check for 0 or less before dividing.
     */
    private float duration;
    private float startTime;
    private float endTime;
    private float position;
    private boolean rangeThumbs;
    /**
     * With these defaults (range thumbs off, seek thumb on) a new bar drags only the seek thumb.
     */
    private boolean seekThumb = true;
    /** 0 start, 1 end, 2 seek, -1 none */
    private int dragging = -1;
    private FNRangeSeekBarListener listener;
    private Paint paint = new Paint();

    public FNRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(float duration) {
        this.duration = duration;
        invalidate();
    }

    public float getDuration() {
        return duration;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
        invalidate();
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
        invalidate();
    }

    /**
     * Same effect as setProgressTime: moves the seek thumb and redraws, with no listener call.
     */
    public void setTrackPosition(int time) {
        position = time;
        invalidate();
    }

    public void setProgressTime(int time) {
        position = time;
        invalidate();
    }

    public void setThumbState(boolean rangeThumbs, boolean seekThumb) {
        this.rangeThumbs = rangeThumbs;
        this.seekThumb = seekThumb;
        invalidate();
    }

    public void setOnRangeSeekBarListener(FNRangeSeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Linear map from time to pixels, e.g. duration 10000 and width 500 put time 2500 at x 125.
     */
    private float toX(float time) {
        return duration > 0 ? time / duration * getWidth() : 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for the press means the view receives none of the rest of the gesture,
        // and an empty bar never divides by zero below.
        if (duration <= 0 || getWidth() == 0) {
            return false;
        }
        // Clamped to 0..100, so a finger dragged past either end pins the thumb there; e.g. width
        // 400 and x 100 give 25 percent, which is time 2000 for duration 8000.
        float percent = Math.max(0, Math.min(100, event.getX() * 100 / getWidth()));
        float time = percent * duration / 100;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The seek thumb wins by default; with neither thumb kind shown, dragging stays -1, so
            // no thumb moves and no onThumbChanged is sent.
            dragging = seekThumb ? 2 : -1;
            // Range thumbs take the press when the seek thumb is hidden, or when the nearer of
            // start and end is closer than the seek position. For example, with start 1000, end
            // 5000, position 3000 and a touch at 4500, the end thumb is 500 away against 1500, so
            // the end thumb is dragged.
            if (rangeThumbs && (!seekThumb || Math.min(Math.abs(time - startTime), Math.abs(time - endTime)) < Math.abs(time - position))) {
                // A tie between start and end goes to the start thumb.
                dragging = Math.abs(time - startTime) <= Math.abs(time - endTime) ? 0 : 1;
            }
        }
        if (dragging == 0) {
            startTime = time;
        } else if (dragging == 1) {
            endTime = time;
        } else if (dragging == 2) {
            position = time;
        }
        if (dragging != -1 && listener != null) {
            // The listener gets the percent, not the time, so it has to scale by its own duration.
            listener.onThumbChanged(this, dragging, percent);
        }
        // onTrackingStopped is sent on every release or cancel, even when no thumb was dragged.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            dragging = -1;
            if (listener != null) {
                listener.onTrackingStopped();
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float middle = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        // The 6-pixel grey track is drawn before the duration check, so an empty bar still shows
        // it.
        canvas.drawRect(0, middle - 3, getWidth(), middle + 3, paint);
        if (duration <= 0) {
            return;
        }
        paint.setColor(Color.YELLOW);
        if (rangeThumbs) {
            canvas.drawRect(toX(startTime), middle - 3, toX(endTime), middle + 3, paint);
            canvas.drawCircle(toX(startTime), middle, 12, paint);
            canvas.drawCircle(toX(endTime), middle, 12, paint);
        }
        if (seekThumb) {
            paint.setColor(Color.WHITE);
            // The seek thumb is drawn last and is larger (14 against 12), so it stays visible over
            // a range thumb at the same spot.
            canvas.drawCircle(toX(position), middle, 14, paint);
        }
    }
}
