// Stand-in for the editing engine's timeline item (the engine is not served). Times are milliseconds;
// XPosition is the trim strip's scroll offset that the editor restores.
package com.fusionnextinc.fnediting.item;

public class EditingItem {
    private int startTime;
    private int endTime;
    private int xPosition;

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getXPosition() {
        return xPosition;
    }

    public void setXPosition(int xPosition) {
        this.xPosition = xPosition;
    }
}
