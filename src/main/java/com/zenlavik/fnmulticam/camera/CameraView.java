package com.zenlavik.fnmulticam.camera;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavik.fnmulticam.fragment.livestream.view.LiveStreamStatusView;
import com.zenlavik.fnmulticam.player.FNPlayerView;

/**
 * The live view of one camera as the live screen shows it: a live player on the camera's live
 * view URL (state.url), and the live-streaming indicator when the screen gave one.
 */
public class CameraView extends FrameLayout {
    public final CameraDevice device;
    private final LiveStreamStatusView liveView;
    private final FNPlayerView player;

    public CameraView(Context context, CameraDevice device, LiveStreamStatusView liveView) {
        super(context);
        this.device = device;
        this.liveView = liveView;
        player = new FNPlayerView(context);
        addView(player, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void startPreview() {
        player.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK_LIVE, device.state.url);
        player.play(device.state.url);
    }

    public void stopPreview() {
        player.stop();
    }

    public void setLiveStreaming(boolean liveStreaming) {
        if (liveView != null) {
            liveView.update(device, liveStreaming);
        }
    }
}
