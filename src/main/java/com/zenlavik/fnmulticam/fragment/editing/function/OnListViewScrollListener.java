/*
 * Reports a TimelineListView's horizontal scroll offset in pixels together with a dragging status.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public interface OnListViewScrollListener {
    void onScrolled(TimelineListView listView, int xPosition, int draggingStatus);
}
