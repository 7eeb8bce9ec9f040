package com.zenlavik.fnmulticam.camera.view;

import android.app.Activity;
import android.content.Context;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraView;
import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;

/**
 * The live view of a 360/fisheye camera: besides the picture it keeps how the picture is shown
 * (display mode and its value, VR display, glass mode, viewing direction), as the quick settings
 * and the live screen's VR buttons set them.
 */
public class RtspCameraView extends CameraView {
    public int displayMode;
    public int displayValue;
    public int vrSettingsMode;
    public int direction;

    public RtspCameraView(Context context, CameraDevice device, LiveStreamStatusView liveView) {
        super(context, device, liveView);
    }

    public void setVrSettingsMode(int mode) {
        vrSettingsMode = mode;
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setDisplayModeAndValue(int mode, int value) {
        displayMode = mode;
        displayValue = value;
    }

    public void setVrDisplay(int mode) {
        displayMode = mode;
    }

    public void setVrDisplayValues(int direction, int value) {
        this.direction = direction;
        displayValue = value;
    }

    public void setBottomDisplay(Activity activity, int mode, int value) {
        setDirection(0, mode, value);
    }

    public void setUpperDisplay(Activity activity, int mode, int value) {
        setDirection(1, mode, value);
    }

    public void setFrontDisplay(Activity activity, int mode, int value) {
        setDirection(2, mode, value);
    }

    private void setDirection(int direction, int mode, int value) {
        this.direction = direction;
        displayMode = mode;
        displayValue = value;
    }
}
