package com.zenlavik.fnmulticam.folder;

import com.zenlavik.fnmulticam.file.FileInfo;

import java.util.ArrayList;

/**
 * One page of the folder screen: its rows (headers included) and its files alone, in order.
 */
public class FolderGroup {
    public final ArrayList<FolderItem> items;
    public final ArrayList<FileInfo> files;

    public FolderGroup(ArrayList<FolderItem> items, ArrayList<FileInfo> files) {
        this.items = items;
        this.files = files;
    }
}
