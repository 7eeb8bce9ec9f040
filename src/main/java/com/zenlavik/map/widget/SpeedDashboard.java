/*
 * Drives a gauge from a speed in m/s. bindViews runs once inflation finishes: it finds the
 * pointer, background and two texts, sets up the pointer pivot and shows zero. setSpeed then
 * rotates the pointer and writes truncated km/h and mph values. A one-shot layout listener sets
 * the pivot once the background has been laid out.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.map.common.ViewIds;

/**
 * Speed gauge made of a background, a rotating speed pointer and km/h and mph texts.
 */
public class SpeedDashboard extends RelativeLayout {
    private TextView mphText;
    private TextView kmText;
    private ImageView pointer;
    private ImageView background;

    /**
     * Counts updates beyond the scale; its parity picks which of the two end angles is shown.
     */
    private int flipCount = 0;

    private double pivotRadius;

    public SpeedDashboard(Context context) {
        super(context);
    }

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedDashboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void bindViews() {
        mphText = (TextView) findViewById(ViewIds.mphText);
        kmText = (TextView) findViewById(ViewIds.kmText);
        pointer = (ImageView) findViewById(ViewIds.speed_pointer);
        background = (ImageView) findViewById(ViewIds.video_dashboard_bg);
        setupPivot();
        setSpeed(0);
    }

    // The pointer pivot depends on the laid out width of the background.
    private void setupPivot() {
        background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so the pivot is set from a single layout pass.
                background.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Example: a background 440 px wide gives a radius of 100 and a pivot 200 px down
                // the pointer.
                pivotRadius = (double) background.getLayoutParams().width / 4.4D;
                pointer.setPivotY((float) (pivotRadius * 2.0D));
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setKmText(String text) {
        if (kmText != null) {
            kmText.setText(text);
        }
    }

    public void setMphText(String text) {
        if (mphText != null) {
            mphText.setText(text);
        }
    }

    public void setSpeed(float speed) {
        // Zero means no layout has set the radius yet, so the listener is registered again.
        if (pivotRadius == 0.0D) {
            setupPivot();
        }

        float kmh = speed * 3.6F;
        if (kmh < 240.0F && kmh != 0.0F) {
            // 0 ~ 240 km/h maps to -144 ~ 144 degrees
            pointer.setRotation(kmh / 240.0F * 288.0F + 36.0F - 180.0F);
        } else if (kmh == 0.0F) {
            // Fixed angle for 0km/h
            pointer.setRotation(-142.0f);
        } else {
            flipCount++;
            // Beyond the scale the pointer alternates between two angles
            if (flipCount % 2 == 0) {
                pointer.setRotation(140.0F);
            } else {
                pointer.setRotation(145.0F);
            }
        }
        setMphText(String.valueOf((int) (kmh / 1.609F)));
        setKmText(String.valueOf((int) kmh));
    }
}
