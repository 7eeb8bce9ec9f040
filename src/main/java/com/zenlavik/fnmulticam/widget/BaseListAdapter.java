package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/** A list adapter whose rows may be section headers. */
public abstract class BaseListAdapter extends BaseAdapter {

    /** Whether the row at index is a section header rather than an item. */
    public abstract boolean isHeader(int index);
}
