// Stand-in for the editing engine's photo item (the engine is not served).
package com.fusionnextinc.fnediting.item;

public class PhotoItem extends EditingItem {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
