package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;

class PlayCaptureSoundTask implements Runnable {
    final CameraDevice camera;
    final LiveClickListener listener;

    PlayCaptureSoundTask(final LiveClickListener l, final CameraDevice camera) {
        super();
        this.listener = l;
        this.camera = camera;
    }
    
    @Override
    public void run() {
        // shutterPlayed, cleared at each snapshot press, limits the sound to one play per press. It is
        // set only after a successful takeSnapshot.
        if (this.camera.takeSnapshot(true).success && !this.listener.fragment.shutterPlayed) {
            // Photo timelapse plays rec_start; every other mode plays shutter.
            this.listener.fragment.soundPool.play(this.listener.fragment.soundIds.get((this.listener.fragment.currentMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE) ? "rec_start" : "shutter"), 1.0f, 1.0f, 0, 0, 1.0f);
            this.listener.fragment.shutterPlayed = true;
        }
    }
}
