package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

/**
 * A row of the preview's thumbnail list: a date header, or a file with the index of its pager page.
 */
public class ThumbnailListItem {
    public boolean header;
    public String date;
    public FileInfo fileInfo;
    public int position;

    public ThumbnailListItem(String date) {
        this.header = true;
        this.date = date;
    }

    public ThumbnailListItem(FileInfo fileInfo, int position) {
        this.fileInfo = fileInfo;
        this.position = position;
    }
}
