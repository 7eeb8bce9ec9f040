package com.zenlavik.fnmulticam.fragment.live;

/**
 * Stops the stream through the fragment's rtmpController, using its rtmpConfig.
 */
class RtmpStopTask implements Runnable {
    final ShutterSoundTask owner;

    RtmpStopTask(final ShutterSoundTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.listener.fragment.rtmpController.stopStreaming(this.owner.listener.fragment.rtmpConfig);
    }
}
