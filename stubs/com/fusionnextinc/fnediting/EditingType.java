// Stand-in for the editing engine's EditingType (the engine is not served): the two kinds of edit.
package com.fusionnextinc.fnediting;

public enum EditingType {
    VIDEO_EDITING, PHOTO_EDITING
}
