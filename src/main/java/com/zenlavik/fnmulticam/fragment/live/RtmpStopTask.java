package com.zenlavik.fnmulticam.fragment.live;

/**
 * Ends the broadcast of the fragment's live stream session, answering to its liveStreamCallback.
 */
class RtmpStopTask implements Runnable {
    final ShutterPressTask owner;

    RtmpStopTask(final ShutterPressTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        this.owner.listener.fragment.liveStreamSession.endBroadcast(this.owner.listener.fragment.liveStreamCallback);
    }
}
