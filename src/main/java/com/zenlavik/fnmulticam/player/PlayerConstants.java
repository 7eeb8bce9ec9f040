package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.asha.vrlib.MDVRLibrary;

import app.vr.motion.sensor.VRMotionListener;

/**
 * The player values and callbacks, and the backend that FNPlayerView drives (LocalPlayer, IjkPlayer, Player360).
 * Backends report to the callback on the UI thread; the VR members do nothing (false) unless a backend shows 360
 * pictures.
 */
public interface PlayerConstants {
    /** VR settings values: normal view or VR (glass). */
    int normalValue = 0;
    int dewarpValue = 1;
    int ballValue = 2;

    /** Lens types of a 360 file. */
    int LENS_DEFAULT = 0;
    int LENS_SINGLE = 1;
    int LENS_DUAL = 2;

    /** No display mode given: the one the player reports is used. */
    int DEFAULT_MODE = -1;
    int DEFAULT_SETTING = normalValue;

    enum PlayerStatus {
        STATUS_STOP,
        STATUS_PREPARE,
        STATUS_PLAYING,
        STATUS_PAUSE,
    }

    interface PlayerCallback {
        void onPaused();

        /** @param mode the display mode (DewarpMode ordinal) of the picture */
        void onPlaying(int mode);

        void onStopped();

        void onReset();

        void onCancelled();

        void onProgress(long progress, long length);
    }

    View createView(Context context, PlayerCallback callback);

    void play(String path, String extra);

    void pause();

    void resume();

    void stop();

    void release();

    void seekTo(int ms);

    boolean isPlaying();

    boolean setAudio(boolean enable);

    default boolean supportsMotion() {
        return false;
    }

    default boolean setMotionListener(VRMotionListener listener) {
        return false;
    }

    /** Taps on a 360 picture go to the listener. */
    default boolean setVRListener(MDVRLibrary.IGestureListener listener) {
        return false;
    }

    default boolean setControlMode(Activity activity, int mode) {
        return false;
    }

    default boolean applySetting(Activity activity, int mode) {
        return false;
    }

    default boolean applyVrSettings(Activity activity, int direction, int mode) {
        return false;
    }

    default boolean dispatchTouch(Activity activity, int offsetX, int offsetY) {
        return false;
    }

    default boolean dispatchSwipe(Activity activity, int offsetX, int offsetY) {
        return false;
    }

    default boolean dispatchRotate(Activity activity, int offsetX, int offsetY) {
        return false;
    }

    default boolean dispatchTilt(Activity activity, int offsetX, int offsetY) {
        return false;
    }

    default boolean dispatchZoom(Activity activity, int offsetX, int offsetY) {
        return false;
    }

    default boolean recenter(Activity activity) {
        return false;
    }

    default byte[] captureFrame() {
        return new byte[0];
    }
}
