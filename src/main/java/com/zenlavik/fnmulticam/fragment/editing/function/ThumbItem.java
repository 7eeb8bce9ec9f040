package com.zenlavik.fnmulticam.fragment.editing.function;

import android.graphics.Bitmap;

/**
 * One cell of the trim strip: a frame (null for music or before it is extracted) and its seconds label.
 */
public class ThumbItem {
    public final Bitmap bitmap;
    public final String label;

    public ThumbItem(Bitmap bitmap, String label) {
        this.bitmap = bitmap;
        this.label = label;
    }
}
