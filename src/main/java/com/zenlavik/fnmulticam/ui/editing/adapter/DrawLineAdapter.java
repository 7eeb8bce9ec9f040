/*
 * Labels each drawing in the editing grid by its one-based position.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.content.Context;

import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.DrawLineItem;

import java.util.ArrayList;

/**
 * The drawings: numbered.
 */
public class DrawLineAdapter extends EditingItemAdapter<DrawLineItem> {
    public DrawLineAdapter(Context context, ArrayList<DrawLineItem> items, EditingType editingType) {
        super(context, items);
    }

    @Override
    protected String getLabel(int position) {
        // Example: position 0 shows "#1", and position 4 shows "#5".
        return "#" + (position + 1);
    }
}
