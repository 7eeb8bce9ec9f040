package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The live screen's recording status bar (ui_record_status), handed to the camera's view when
 * one camera is shown.
 */
public class RecordingStatusView extends LinearLayout {

    public RecordingStatusView(Context context) {
        super(context);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
