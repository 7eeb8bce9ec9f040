/*
 * Labels each background music item in the editing grid by the file name of its path.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.content.Context;

import com.fusionnextinc.fnediting.item.MusicItem;

import java.util.ArrayList;

/**
 * The background music items: file name.
 */
public class MusicAdapter extends EditingItemAdapter<MusicItem> {
    public MusicAdapter(Context context, ArrayList<MusicItem> items) {
        super(context, items);
    }

    @Override
    protected String getLabel(int position) {
        return name(items.get(position).getPath());
    }
}
