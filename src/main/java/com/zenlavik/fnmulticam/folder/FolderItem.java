package com.zenlavik.fnmulticam.folder;

import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.folder.FolderFragment.SpecialItemType;

/**
 * One entry of a folder page: a file (or subfolder), a date header, or a special entry such as
 * the music recorder.
 */
public class FolderItem {
    public boolean header;
    public String title;
    public FileInfo file;
    public boolean special;
    public SpecialItemType specialType;
    public int icon;

    public FolderItem(FileInfo file) {
        this.file = file;
        this.title = file.fileName;
    }

    public FolderItem(String dateHeader) {
        this.header = true;
        this.title = dateHeader;
    }

    public FolderItem(SpecialItemType type, String title, int icon) {
        this.special = true;
        this.specialType = type;
        this.title = title;
        this.icon = icon;
    }
}
