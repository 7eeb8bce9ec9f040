/*
 * Labels each image sticker in the editing grid with the file name of its path, so "/x/star.png"
 * shows "star.png".
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.content.Context;

import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.ImageItem;

import java.util.ArrayList;

/**
 * The image stickers: file name.
 */
public class ImageAdapter extends EditingItemAdapter<ImageItem> {
    public ImageAdapter(Context context, ArrayList<ImageItem> items, EditingType editingType) {
        super(context, items);
    }

    @Override
    protected String getLabel(int position) {
        return name(items.get(position).getPath());
    }
}
