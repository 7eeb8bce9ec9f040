/*
 * Runs on the UI thread after ThumbnailLoader decodes a newly downloaded photo. It sets the bitmap
 * on the page's image view and routes that view's taps to the adapter's control toggle.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.util.ImageUtils;

class ThumbnailDisplayTask implements Runnable {
    final ThumbnailLoader loader;
    final ImageUtils.ThumbnailResult result;

    ThumbnailDisplayTask(ThumbnailLoader ldr, ImageUtils.ThumbnailResult res) {
        loader = ldr;
        result = res;
    }

    @Override
    public void run() {
        // Check if photoview is visible
        if (!loader.holder.photoView.isShown()) return;
        loader.holder.photoView.setImage(result.bitmap, loader.item.resolution);
        loader.holder.photoView.setVRListener(new ThumbnailTapListener(this));
    }
}
