/*
 * Plays a 360 stream through the ijkplayer engine inherited from IjkPlayer and draws it into a
 * VRPanoramaView that createView builds and keeps. Every VR command reaches the library through
 * that view, so createView has to run before any of them. getDisplayMode sorts the decoded picture
 * size into a DewarpMode ordinal. dispatchTilt and dispatchZoom compare their displayMode argument
 * against the same ordinals to choose a code table, then hand the entry for the direction to
 * switchProjectionMode. The remaining commands forward to the library's interactive, display and
 * gesture settings.
 */
package com.zenlavik.fnmulticam.player.impl;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.camera.sensor.MotionSensor;
import com.zenlavik.fnmulticam.settings.SettingsStore.DewarpMode;

import app.device.vr.panorama.view.VRPanoramaView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Backend for 360 videos: the ijkplayer engine decodes, the VR panorama view shows the picture. The display mode
 * comes from the picture size (square: one fisheye; 2:1: dewarped, half up to 1920x1080, full above), and the VR
 * commands pick the library's projection for a direction (0, 1 or 2).
 */
public class Player360 extends IjkPlayer {
    /**
     * Each table holds three projection codes indexed by direction 0 to 2, and project rejects any
     * other index.
     */
    private static final int[] ROLL = {201, 218, 217};
    private static final int[] YAW = {224, 223, 222};
    private static final int[] TILT = {203, 205, 212};
    private static final int[] PITCH = {221, 220, 219};
    private static final int[] PAN = {213, 214, 215};
    private static final int PROJECTION_RESET = 225;
    private static final int DISPLAY_DEFAULT = 103;

    /**
     * Stays null until createView runs, yet every VR method dereferences it.
     */
    private VRPanoramaView vrView;

    public Player360(Context context, boolean live, String rtsp, String rtmpLink) {
        super(context, live);
        setUrl(rtsp);
    }

    @Override
    public View createView(Context context, PlayerCallback callback) {
        this.callback = callback;
        vrView = new VRPanoramaView(context);
        return vrView;
    }

    @Override
    int getDisplayMode(IMediaPlayer mp) {
        // A 0x0 size, as before the stream reports one, fails both guards and gives MODE_NORMAL.
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        // Example: 1080x1080 is square and gives single fisheye. The width > 0 test keeps 0x0 from
        // counting as square.
        if (width > 0 && width == height) return DewarpMode.MODE_SINGLE_FISHEYES.ordinal();
        if (height > 0 && width == 2 * height) {
            // Example: 1920x960 is 2:1 and within the limits, so it is half dewarp, while
            // 3840x1920 is full dewarp. Since width is 2 × height, width ≤ 1920 already forces
            // height ≤ 960, so the width alone decides.
            return width <= 1920 && height <= 1080 ? DewarpMode.MODE_HALF_DEWARP.ordinal() : DewarpMode.MODE_FULL_DEWARP.ordinal();
        }
        // A 16:9 picture such as 1920x1080 is neither square nor 2:1 and lands here.
        return DewarpMode.MODE_NORMAL.ordinal();
    }

    private boolean project(Activity activity, int[] codes, int direction) {
        // An out-of-range direction returns false without touching the library, telling the caller
        // the command was not handled.
        if (direction < 0 || direction >= codes.length) return false;
        vrView.getVRLibrary().switchProjectionMode(activity, codes[direction]);
        return true;
    }

    @Override
    public boolean supportsMotion() {
        return vrView.getMotionSupport();
    }

    @Override
    public boolean setVRListener(MDVRLibrary.IGestureListener listener) {
        vrView.getVRLibrary().setGestureListener(listener);
        return true;
    }

    /** @param mode 1 motion, 2 touch, 3 motion with touch */
    @Override
    public boolean setControlMode(Activity activity, int mode) {
        // The flag is raised only for as long as the library switches its interactive mode, then
        // lowered again.
        MotionSensor.setBusy(true);
        vrView.getVRLibrary().switchInteractiveMode(activity, mode);
        MotionSensor.setBusy(false);
        return true;
    }

    /** @param mode the "vr_settings" value: 1 VR glasses (side by side), else the normal view */
    @Override
    public boolean applySetting(Activity activity, int mode) {
        vrView.getVRLibrary().switchDisplayMode(activity, mode == 1 ? MDVRLibrary.DISPLAY_MODE_GLASS : MDVRLibrary.DISPLAY_MODE_NORMAL);
        return true;
    }

    @Override
    public boolean applyVrSettings(Activity activity, int direction, int mode) {
        // The direction argument is what decides here: 1 selects the glass view and any other
        // value the normal view, while mode is not read.
        return applySetting(activity, direction);
    }

    @Override
    public boolean dispatchTilt(Activity activity, int direction, int displayMode) {
        // Example: in half-dewarp mode, direction 1 sends ROLL[1]. Full dewarp uses YAW, and every
        // other mode, fisheye and normal included, falls to TILT.
        if (displayMode == DewarpMode.MODE_HALF_DEWARP.ordinal()) return project(activity, ROLL, direction);
        if (displayMode == DewarpMode.MODE_FULL_DEWARP.ordinal()) return project(activity, YAW, direction);
        return project(activity, TILT, direction);
    }

    @Override
    public boolean dispatchZoom(Activity activity, int direction, int displayMode) {
        // Both dewarp modes share the PITCH table, and every other mode uses PAN.
        if (displayMode == DewarpMode.MODE_HALF_DEWARP.ordinal() || displayMode == DewarpMode.MODE_FULL_DEWARP.ordinal()) {
            return project(activity, PITCH, direction);
        }
        return project(activity, PAN, direction);
    }

    @Override
    public boolean dispatchTouch(Activity activity, int offsetX, int offsetY) {
        // The offsets are not read, so any touch sends the same fixed projection code.
        vrView.getVRLibrary().switchProjectionMode(activity, PROJECTION_RESET);
        return true;
    }

    @Override
    public boolean recenter(Activity activity) {
        // Recenter changes the display mode, not the projection, using one fixed code.
        vrView.getVRLibrary().switchDisplayMode(activity, DISPLAY_DEFAULT);
        return true;
    }
}
