/*
 * Gesture listener installed by ThumbnailDisplayTask; each tap on the photo's view calls
 * toggleControls for that page.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.view.MotionEvent;

import com.asha.vrlib.MDVRLibrary;

class ThumbnailTapListener implements MDVRLibrary.IGestureListener {
    final ThumbnailDisplayTask task;

    ThumbnailTapListener(ThumbnailDisplayTask task) {
        this.task = task;
    }

    @Override
    public void onClick(MotionEvent e) {
        task.loader.adapter.toggleControls(task.loader.holder);
    }
}
