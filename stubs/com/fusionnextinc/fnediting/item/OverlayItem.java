// Stand-in part of the editing engine's items (the engine is not served): an overlay placed on the canvas.
// x and y are the top left of its box in canvas pixels; rotation (degrees) and scale turn it about the box centre.
package com.fusionnextinc.fnediting.item;

class OverlayItem extends EditingItem {
    private float x;
    private float y;
    private float rotation;
    private float scale = 1f;

    OverlayItem(int startTime, int endTime, float x, float y) {
        setStartTime(startTime);
        setEndTime(endTime);
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }
}
