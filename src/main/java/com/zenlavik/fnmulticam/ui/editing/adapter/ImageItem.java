package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.graphics.Bitmap;

/**
 * A bundled sticker: its picture and the path of its copy on the phone.
 */
public class ImageItem {
    public final Bitmap bitmap;
    public final String path;

    public ImageItem(Bitmap bitmap, String path) {
        this.bitmap = bitmap;
        this.path = path;
    }
}
