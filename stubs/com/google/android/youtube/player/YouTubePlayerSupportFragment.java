// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served by Maven):
// a plain view that shows which video it was given, and a player that starts every video it loads.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider, YouTubePlayer {
    private PlayerStateChangeListener listener;
    private String videoId;
    private TextView view;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, OnInitializedListener listener) {
        if (developerKey == null) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        } else {
            listener.onInitializationSuccess(this, this, false);
        }
    }

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        if (view != null) {
            view.setText("YouTube " + videoId);
        }
        // Reports loaded and started at once and never calls onLoading, while the real player
        // sends these calls as playback actually proceeds.
        if (listener != null) {
            listener.onLoaded(videoId);
            listener.onVideoStarted();
        }
    }

    /**
     * The real fragment has no such method.
     */
    public String getVideoId() {
        return videoId;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(0xff202020);
        view.setTextColor(0xffffffff);
        view.setText("YouTube " + (videoId != null ? videoId : ""));
        return view;
    }
}
