/*
 * Labels each timeline clip with its file name, then its trimmed length in seconds and a mute
 * mark.
 */
package com.zenlavik.fnmulticam.ui.editing.adapter;

import android.content.Context;

import com.fusionnextinc.fnediting.item.VideoItem;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The clips of the timeline: file name and trimmed length.
 */
public class VideoAdapter extends EditingItemAdapter<VideoItem> {
    public VideoAdapter(Context context, ArrayList<VideoItem> items) {
        super(context, items);
    }

    @Override
    protected String getLabel(int position) {
        VideoItem item = items.get(position);
        // Example: "/a/clip.mp4" trimmed to 12345 ms and muted gives "clip.mp4\n12.3 s (mute)".
        // Locale.US keeps the decimal point a dot.
        return String.format(Locale.US, "%s\n%.1f s%s", name(item.getPath()), item.getTrimmedDuration() / 1000f, item.isMute() ? " (mute)" : "");
    }
}
