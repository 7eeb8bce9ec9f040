// Stand-in for the editing engine's image sticker (the engine is not served). Width and height are canvas pixels.
package com.fusionnextinc.fnediting.item;

public class ImageItem extends OverlayItem {
    private final String path;
    private int width;
    private int height;

    public ImageItem(String path, int startTime, int endTime, int width, int height) {
        super(startTime, endTime, 0, 0);
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
