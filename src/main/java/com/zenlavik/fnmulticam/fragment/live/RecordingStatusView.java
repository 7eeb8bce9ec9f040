package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.util.TimeFormat;

/**
 * The live screen's recording status bar (ui_record_status), handed to the camera's view when
 * one camera is shown. While that camera records it shows the recording label and the time since
 * the recording was first seen, checked every second; otherwise it is hidden.
 */
public class RecordingStatusView extends LinearLayout {
    private final TextView text;
    private CameraDevice camera;
    private long recordingSince;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            update();
            handler.postDelayed(this, 1000);
        }
    };

    public RecordingStatusView(Context context) {
        this(context, null);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setTextColor(0xFFFF3030);
        addView(text);
        setVisibility(GONE);
    }

    /** Follows this camera's recording state from now on (null: none). */
    public void setCamera(CameraDevice camera) {
        this.camera = camera;
        recordingSince = 0;
        handler.removeCallbacks(check);
        if (camera != null) {
            check.run();
        } else {
            update();
        }
    }

    private void update() {
        if (camera != null && camera.isRecording()) {
            if (recordingSince == 0) {
                recordingSince = System.currentTimeMillis();
            }
            text.setText(getContext().getString(StringRes.fn_title_camera_recording) + " "
                    + TimeFormat.formatDuration((System.currentTimeMillis() - recordingSince) / 1000));
            setVisibility(VISIBLE);
        } else {
            recordingSince = 0;
            setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(check);
    }
}
