/*
 * Gesture listener that PlayerEventListener.onPlayStarted sets on a 360 video's view; each tap
 * calls the adapter's toggleControls for that listener's page.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import com.asha.vrlib.MDVRLibrary;

class PlayerTapListener implements MDVRLibrary.IGestureListener {
    final PlayerEventListener playerListener;

    PlayerTapListener(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void onClick(MotionEvent e) {
        playerListener.adapter.toggleControls(playerListener.holder);
    }
}
