package com.zenlavik.fnmulticam.fragment.live;

/**
 * Posted after a successful startLive in photo modes other than timelapse.
 */
class ReportRecordingFileTask implements Runnable {
    final ShutterSoundTask owner;

    ReportRecordingFileTask(final ShutterSoundTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.listener.fragment.updateCaptureAnimation(this.owner.camera);
    }
}
