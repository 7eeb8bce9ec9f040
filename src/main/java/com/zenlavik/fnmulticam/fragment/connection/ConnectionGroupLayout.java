package com.zenlavik.fnmulticam.fragment.connection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.ArrayList;

/**
 * The group bar: the cameras picked for the live screen, one tile each, in the order they were added.
 */
public class ConnectionGroupLayout extends LinearLayout {
    public interface OnCameraClickListener {
        void onCameraClick(CameraDevice camera);
    }

    private final ArrayList<CameraDevice> cameras = new ArrayList<>();
    private OnCameraClickListener listener;

    public ConnectionGroupLayout(Context context) {
        super(context);
    }

    public ConnectionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCameraClickListener(OnCameraClickListener listener) {
        this.listener = listener;
    }

    /**
     * Adds a tile with the camera's name on the colour, at the end of the bar. A camera is in the bar
     * once: a connect both lists it as switched on and switches it on.
     */
    public void addCamera(final CameraDevice camera, int colorRes) {
        if (cameras.contains(camera)) {
            return;
        }
        TextView tile = new TextView(getContext());
        tile.setText(camera.label);
        tile.setGravity(Gravity.CENTER);
        tile.setBackgroundColor(getResources().getColor(colorRes));
        tile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCameraClick(camera);
                }
            }
        });
        cameras.add(camera);
        LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        params.setMargins(4, 0, 4, 0);
        addView(tile, params);
    }

    public void removeCamera(CameraDevice camera) {
        int index = cameras.indexOf(camera);
        if (index != -1) {
            cameras.remove(index);
            removeViewAt(index);
        }
    }

    public int getCameraCount() {
        return cameras.size();
    }

    /** A copy, so that callers may remove cameras while going through it. */
    public ArrayList<CameraDevice> getCameraList() {
        return new ArrayList<>(cameras);
    }
}
