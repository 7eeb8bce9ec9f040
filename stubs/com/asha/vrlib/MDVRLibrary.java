// Stand-in for the VR panorama library's MDVRLibrary (an OpenGL 360 renderer, not on Maven Central). It renders
// nothing: it keeps the display, interactive and projection modes it is switched to, and reports a tap (a touch that
// ends without moving) to the gesture listener.
package com.asha.vrlib;

import android.app.Activity;
import android.view.MotionEvent;

public class MDVRLibrary {
    public static final int INTERACTIVE_MODE_MOTION = 1;
    public static final int INTERACTIVE_MODE_TOUCH = 2;
    public static final int INTERACTIVE_MODE_MOTION_WITH_TOUCH = 3;
    public static final int DISPLAY_MODE_NORMAL = 101;
    public static final int DISPLAY_MODE_GLASS = 102;
    public static final int PROJECTION_MODE_SPHERE = 201;

    private int displayMode = DISPLAY_MODE_NORMAL;
    private int interactiveMode = INTERACTIVE_MODE_TOUCH;
    private int projectionMode = PROJECTION_MODE_SPHERE;
    private IGestureListener gestureListener;
    private float downX, downY;

    public void switchDisplayMode(Activity activity, int mode) {
        displayMode = mode;
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        interactiveMode = mode;
    }

    public void switchProjectionMode(Activity activity, int mode) {
        projectionMode = mode;
    }

    public void setGestureListener(IGestureListener listener) {
        gestureListener = listener;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && gestureListener != null
                && Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
            gestureListener.onClick(event);
        }
        return true;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public int getProjectionMode() {
        return projectionMode;
    }

    public interface IGestureListener {
        void onClick(MotionEvent e);
    }
}
