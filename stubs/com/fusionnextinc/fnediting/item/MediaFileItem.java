// Stand-in part of the editing engine's items (the engine is not served): an item read from a media file.
// The whole file's length is read from its MP4 header, or by the platform for other formats (MP3 ...);
// the item spans it until it is trimmed.
package com.fusionnextinc.fnediting.item;

import android.media.MediaMetadataRetriever;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.util.Path;

class MediaFileItem extends EditingItem {
    private String path;
    private int duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        duration = 0;
        try {
            IsoFile isoFile = new IsoFile(path);
            MovieHeaderBox header = Path.getPath(isoFile, "moov/mvhd");
            if (header != null) {
                duration = (int) (header.getDuration() * 1000 / header.getTimescale());
            }
            isoFile.close();
        } catch (Exception e) {
            // not an MP4 file
        }
        if (duration == 0) {
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(path);
                String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = length == null ? 0 : Integer.parseInt(length);
            } catch (Exception e) {
                // not a media file: its length stays unknown
            }
        }
        setStartTime(0);
        setEndTime(duration);
    }

    public int getDuration() {
        return duration;
    }
}
