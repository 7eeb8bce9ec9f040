package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/** Over the live view: a white flash when a photo is taken, and the self-timer's seconds before it. */
public class FNCaptureAni extends TextView {
    public FNCaptureAni(Context context) {
        this(context, null);
    }

    public FNCaptureAni(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(64);
    }

    public void playCapture() {
        setText(null);
        setBackgroundColor(Color.WHITE);
        setVisibility(VISIBLE);
        AlphaAnimation flash = new AlphaAnimation(1f, 0f);
        flash.setDuration(300);
        flash.setFillAfter(true);
        startAnimation(flash);
    }

    /** Shows the seconds left; 0 hides the count. */
    public void showCountdown(int seconds) {
        clearAnimation();
        setBackgroundColor(Color.TRANSPARENT);
        setText(seconds > 0 ? String.valueOf(seconds) : null);
        setVisibility(seconds > 0 ? VISIBLE : INVISIBLE);
    }
}
