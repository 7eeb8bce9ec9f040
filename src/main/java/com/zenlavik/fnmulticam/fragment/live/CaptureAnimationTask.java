package com.zenlavik.fnmulticam.fragment.live;

/**
 * Posted after a successful startCapture in photo modes other than timelapse.
 */
class CaptureAnimationTask implements Runnable {
    final ShutterPressTask owner;

    CaptureAnimationTask(final ShutterPressTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.listener.fragment.updateCaptureAnimation(this.owner.camera);
    }
}
