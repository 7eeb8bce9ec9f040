package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The live view of one camera as the live screen shows it.
 */
public class CameraView extends FrameLayout {
    public final CameraDevice device;
    private boolean previewing;
    private boolean liveStreaming;

    public CameraView(Context context, CameraDevice device) {
        super(context);
        this.device = device;
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void setLiveStreaming(boolean liveStreaming) {
        this.liveStreaming = liveStreaming;
    }
}
