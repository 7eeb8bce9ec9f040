package com.zenlavik.fnmulticam.camera.value;

/**
 * Values of a phone camera's "camera_type" setting: the back camera by default, the front one as
 * the alternate.
 */
public class SwitchValue {
    public static final String CAMERA_TYPE_DEFAULT = "back";
    public static final String CAMERA_TYPE_ALTERNATE = "front";
}
