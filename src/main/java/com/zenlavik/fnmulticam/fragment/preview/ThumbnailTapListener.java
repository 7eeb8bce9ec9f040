package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import c.a.a.a_2.e_2;

/**
 * Routes VR taps on a loaded photo to the adapter's tap handling for that page.
 */
class ThumbnailTapListener implements e_2 {
    final ThumbnailDisplayTask task;

    ThumbnailTapListener(ThumbnailDisplayTask task) {
        this.task = task;
    }

    @Override
    public void a(MotionEvent e) {
        task.loader.adapter.toggleHolderPlayback(task.loader.holder);
    }
}
