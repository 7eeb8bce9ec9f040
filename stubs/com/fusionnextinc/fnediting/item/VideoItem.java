// Stand-in for the editing engine's video clip (the engine is not served).
package com.fusionnextinc.fnediting.item;

public class VideoItem extends MediaFileItem {
    private boolean mute;

    public int getTrimmedDuration() {
        return getEndTime() - getStartTime();
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
