/*
 * Calls stopSession on the adapter's camera client; PlayerEventListener runs it on a new thread
 * when pause is clicked.
 */
package com.zenlavik.fnmulticam.fragment.preview;

class RemotePlaybackStopTask implements Runnable {
    final PlayerEventListener playerListener;

    RemotePlaybackStopTask(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void run() {
        playerListener.adapter.cameraClient.stopSession();
    }
}
