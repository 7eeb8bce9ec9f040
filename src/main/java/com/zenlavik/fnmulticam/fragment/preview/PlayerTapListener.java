package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import c.a.a.a_2.e_2;

/**
 * Routes VR taps on a playing 360 video to the adapter's tap handling for that page.
 */
class PlayerTapListener implements e_2 {
    final PlayerEventListener playerListener;

    PlayerTapListener(PlayerEventListener listener) {
        playerListener = listener;
    }

    @Override
    public void a(MotionEvent e) {
        playerListener.adapter.toggleHolderPlayback(playerListener.holder);
    }
}
