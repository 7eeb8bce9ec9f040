/*
 * Decodes a photo that is on the device off the UI thread, using the display's pixel width and
 * height as the target size, then posts a PhotoDisplayTask to the UI thread. The adapter starts it
 * on a new thread when it builds a photo page whose file already exists.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.util.DisplayMetrics;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.util.ImageUtils;

class PhotoThumbnailLoader implements Runnable {
    final PreviewPagerAdapter adapter;
    final FileInfo item;
    final PreviewPagerAdapter.PreviewHolder holder;

    PhotoThumbnailLoader(PreviewPagerAdapter adapt, FileInfo src, PreviewPagerAdapter.PreviewHolder h) {
        adapter = adapt;
        item = src;
        holder = h;
    }

    @Override
    public void run() {
        // The display metrics are read here on the worker thread and passed straight to
        // decodeScaled as the target size.
        DisplayMetrics metrics = new DisplayMetrics();
        adapter.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        ImageUtils.ThumbnailResult result = ImageUtils.decodeScaled(item.getFile().getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
        // When decodeScaled returns null nothing is posted, so the page keeps whatever it already
        // shows.
        if (result != null) {
            AppContext.runOnUiThread(new PhotoDisplayTask(this, result));
        }
    }
}
