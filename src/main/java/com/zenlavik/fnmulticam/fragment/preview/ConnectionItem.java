package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

/**
 * A row of the preview's thumbnail list: a date header, or a file with the index of its pager page.
 */
public class ConnectionItem {
    public boolean header;
    public String date;
    public FileInfo fileInfo;
    public int position;

    public ConnectionItem(String date) {
        this.header = true;
        this.date = date;
    }

    public ConnectionItem(FileInfo fileInfo, int position) {
        this.fileInfo = fileInfo;
        this.position = position;
    }
}
