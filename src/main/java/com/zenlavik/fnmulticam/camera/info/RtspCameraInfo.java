package com.zenlavik.fnmulticam.camera.info;

/**
 * What the player needs to know about a camera's streams.
 */
public class RtspCameraInfo {
    private final String rtspTransport;
    private final boolean motionSupport;

    public RtspCameraInfo(String rtspTransport, boolean motionSupport) {
        this.rtspTransport = rtspTransport;
        this.motionSupport = motionSupport;
    }

    /** "tcp" or "udp" for RTSP streams, null when the camera streams over HTTP. */
    public String getRtspTransport() {
        return rtspTransport;
    }

    /** Whether the camera reports its motion sensor for the 360 player's control. */
    public boolean getMotionSupport() {
        return motionSupport;
    }
}
