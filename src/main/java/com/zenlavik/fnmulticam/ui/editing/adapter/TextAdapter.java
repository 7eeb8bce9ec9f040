/*
 * Labels each text overlay in the editing grid with its own words, shown as they are, on the
 * shared cell.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.content.Context;

import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.TextItem;

import java.util.ArrayList;

/**
 * The text overlays: their words.
 */
public class TextAdapter extends EditingItemAdapter<TextItem> {
    public TextAdapter(Context context, ArrayList<TextItem> items, EditingType editingType) {
        super(context, items);
    }

    @Override
    protected String getLabel(int position) {
        return items.get(position).getText();
    }
}
