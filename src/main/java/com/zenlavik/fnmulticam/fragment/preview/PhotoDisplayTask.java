/*
 * Runs on the UI thread after a photo has been decoded in the background. It places the bitmap in
 * the page's image view and routes that view's taps to the adapter's control toggle.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.util.ImageUtils;

class PhotoDisplayTask implements Runnable {
    final PhotoThumbnailLoader loader;
    final ImageUtils.ThumbnailResult result;

    PhotoDisplayTask(PhotoThumbnailLoader ldr, ImageUtils.ThumbnailResult res) {
        loader = ldr;
        result = res;
    }

    @Override
    public void run() {
        // Check if photoview is visible
        if (!loader.holder.photoView.isShown()) return;
        loader.holder.photoView.setImage(result.bitmap, loader.item.resolution);
        loader.holder.photoView.setVRListener(new PhotoTapListener(this));
    }
}
