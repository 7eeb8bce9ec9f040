package com.zenlavik.fnmulticam.dialog;

/**
 * Whether the connection-interrupted notice is being suppressed (read and cleared by
 * CameraDevice.switchState).
 */
public class ConnectionState {
    public static boolean interrupted = false;
}
