/*
 * Turns a speed into one line of text on the TextView found in onFinishInflate, truncated to a
 * whole km/h or mph number and colored red on every update.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.map.common.ViewIds;

/**
 * Shows the current speed as text in km/h or mph.
 */
public class SimpleSpeedDashboard extends FrameLayout {

    /**
     * Stays null until inflation finishes, and the setters do nothing while it is null.
     */
    private TextView speedText;

    public SimpleSpeedDashboard(Context context) {
        super(context);
    }

    public SimpleSpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleSpeedDashboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void bindViews() {
        speedText = (TextView) findViewById(ViewIds.small_kmText);
    }

    /**
     * speed is multiplied by 3.6, so it is taken in m/s; unit 1 selects mph and any other value
     * km/h. For example, 10 m/s gives 36 km/h, and 36 / 1.609 = 22.37 is shown as 22.
     */
    public void showSpeed(float speed, int unit) {
        StringBuilder mphText = new StringBuilder();
        StringBuilder kmText = new StringBuilder();
        float kmh = speed * 3.6F;
        int km = (int) kmh;

        if (unit == 1) {
            int mph = (int) (kmh / 1.609F);
            mphText.append(mph).append(" mp/h");
        } else {
            kmText.append(km).append(" km/h");
        }

        setSpeedText((unit == 1) ? mphText.toString() : kmText.toString());
        setSpeedColor(Color.RED);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setSpeedColor(int color) {
        if (speedText != null) {
            speedText.setTextColor(color);
        }
    }

    public void setSpeedText(String text) {
        if (speedText != null) {
            speedText.setText(text);
        }
    }
}
