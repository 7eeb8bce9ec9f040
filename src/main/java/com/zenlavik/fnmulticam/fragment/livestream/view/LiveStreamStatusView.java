/*
 * Shows a blinking "Live" indicator for a camera's stream. update decides whether to show it from
 * the camera's rtmp_status setting, or from the finding flag alone when
 * AppConfig.IGNORE_RTMP_STATUS is set, and then calls start or stop. Those two methods only set
 * the live flag and post message 0 to a main-looper handler, which makes every view change. While
 * live, the handler toggles the icon and text and reposts itself every second. Once live is false,
 * the next message hides the views and ends the loop.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * Live Streaming狀態View
 *
 */
public class LiveStreamStatusView extends LinearLayout {
    private CameraDevice camera;
    private ImageView liveIcon;
    private TextView liveText;
    /**
     * The handler reads this flag on each message, and only start and stop write it.
     */
    private boolean live = false;
    /**
     * This is the blink phase, true while the icon and text are currently invisible.
     */
    private boolean hidden = false;
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // While live, each handled message posts one more after 1000 ms, so the views spend
            // one second shown and one second hidden.
            if (msg.what == 0) {
                if (live) {
                    if (hidden) {
                        hidden = false;
                        liveIcon.setVisibility(View.VISIBLE);
                        liveText.setVisibility(View.VISIBLE);
                    } else {
                        hidden = true;
                        liveIcon.setVisibility(INVISIBLE);
                        liveText.setVisibility(INVISIBLE);
                    }
                    liveText.setText("Live");
                    setVisibility(VISIBLE);
                    sendEmptyMessageDelayed(0, 1000);
                } else {
                    liveIcon.setVisibility(GONE);
                    liveText.setVisibility(GONE);
                    setVisibility(INVISIBLE);
                }
            }
        }
    };

    public LiveStreamStatusView(Context context) {
        super(context);
        init(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_live_streaming, this, true);
        liveIcon = v.findViewById(IdRes.img_live_streaming_status);
        liveText = v.findViewById(IdRes.txt_live_streaming);
        // The indicator starts hidden until the first start or stop message is handled.
        liveIcon.setVisibility(View.GONE);
        liveText.setVisibility(View.GONE);
    }

    /**
     * 更新Camera狀態
     *
     * @param camera  Camera Device
     * @param finding 為false時停止顯示Live狀態
     */
    public void update(CameraDevice camera, boolean finding) {
        // A null camera stops the indicator and leaves the previously stored camera as it was.
        if (camera == null) {
            stop();
            return;
        }
        this.camera = camera;
        boolean status = false;
        // Check Live Streaming status
        String rtmp_key = "rtmp_status";
        if (AppConfig.IGNORE_RTMP_STATUS) {
            if (finding) {
                status = true;
            }
        } else if (this.camera.state.settings.get(rtmp_key) != null) {
            // The value is split on a literal pipe; for example "live|disconnect" gives the state
            // "disconnect", which forces status to false, while any other state shows Live only
            // when finding is true.
            String[] values = this.camera.state.settings.get(rtmp_key).value.split("\\|");
            String mode = values[0];
            String rtmpstate = values[1];
            if (rtmpstate.equals("disconnect")) {
                status = false;
            } else {
                if (finding) {
                    status = true;
                }
            }
        }
        // With the flag off and no rtmp_status setting, status stays false and the indicator
        // stops.
        if (status) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Start
     */
    public void start() {
        // Dropping any pending blink first keeps two message chains from running at once, which
        // would double the toggle rate.
        handler.removeMessages(0);
        live = true;
        handler.sendEmptyMessage(0);
    }

    /**
     * Stop
     */
    public void stop() {
        // The message is still sent after live is cleared, so the handler hides the views instead
        // of reposting.
        handler.removeMessages(0);
        live = false;
        handler.sendEmptyMessage(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping on detach ends the reposting chain, so no further blinks are scheduled for a
        // view that has left the window.
        stop();
    }
}
