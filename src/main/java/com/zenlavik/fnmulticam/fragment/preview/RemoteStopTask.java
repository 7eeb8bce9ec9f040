package com.zenlavik.fnmulticam.fragment.preview;

/**
 * Calls startSession on the camera client. Callers start it only when a client is set.
 */
class RemoteStopTask implements Runnable {
    final PlayerEventListener playerListener;

    RemoteStopTask(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void run() {
        playerListener.adapter.cameraClient.startSession();
    }
}
