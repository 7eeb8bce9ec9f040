/*
 * Calls startSession on the adapter's camera client; PlayerEventListener runs it on a new thread
 * when play is clicked.
 */
package com.zenlavik.fnmulticam.fragment.preview;

class RemotePlaybackStartTask implements Runnable {
    final PlayerEventListener playerListener;

    RemotePlaybackStartTask(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void run() {
        playerListener.adapter.cameraClient.startSession();
    }
}
