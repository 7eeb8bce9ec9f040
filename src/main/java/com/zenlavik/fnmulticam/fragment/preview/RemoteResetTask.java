/*
 * Calls pauseSession on the adapter's camera client; PlayerEventListener runs it on a new thread
 * when playback stops.
 */
package com.zenlavik.fnmulticam.fragment.preview;

class RemoteResetTask implements Runnable {
    final PlayerEventListener playerListener;

    RemoteResetTask(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void run() {
        playerListener.adapter.cameraClient.pauseSession();
    }
}
