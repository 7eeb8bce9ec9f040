package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.file.FileInfo;

/**
 * One page of the preview pager.
 */
public class PreviewItem {
    public FileInfo fileInfo;

    public PreviewItem(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }
}
