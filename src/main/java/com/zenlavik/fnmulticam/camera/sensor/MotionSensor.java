package com.zenlavik.fnmulticam.camera.sensor;

/**
 * The motion (gyroscope) control of the 360 players: busy while a player switches it, when a new play has to wait.
 */
public class MotionSensor {
    private static volatile boolean busy;

    public static boolean isBusy() {
        return busy;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }
}
