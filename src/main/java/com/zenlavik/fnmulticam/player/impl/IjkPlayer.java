/*
 * Implements PlayerConstants over an ijkplayer engine, using a new engine for each play.
 * createView must be called first, because it stores the callback that every engine event uses,
 * and the view's surface is bound to the current engine whichever of the two appears first. A
 * prepared flag gates pause, resume and seek, and a main-looper handler runs the progress loop and
 * the posted stop. release is called by play, completion, errors and stop, and it clears the
 * engine, the loop and the flag together.
 */
package com.zenlavik.fnmulticam.player.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;

import com.zenlavik.fnmulticam.player.PlayerConstants;
import player.view.RenderView;
import player.view.TextureRenderView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Backend over the ijkplayer engine for camera streams (live) and files (playback), drawn into a TextureRenderView.
 * Playing reports progress every 500 ms; the end of the file reports onStopped, an engine error onReset.
 */
public class IjkPlayer implements PlayerConstants {
    /**
     * At 500 ms, progress is reported about twice a second while playing.
     */
    static final int PROGRESS_INTERVAL = 500;

    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Live streams report a length of 0 in onProgress.
     */
    final boolean live;
    private String url;
    IMediaPlayer mediaPlayer;
    PlayerCallback callback;
    private RenderView.SurfaceHolder surfaceHolder;
    private boolean prepared;
    private boolean muted;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            IMediaPlayer mp = mediaPlayer; // a stop may clear it from another thread
            if (mp == null) return;
            callback.onProgress(mp.getCurrentPosition(), live ? 0 : mp.getDuration());
            // The loop schedules itself again only while the engine is playing. pause and release
            // remove it, and resume or prepare restart it by calling run directly.
            if (mp.isPlaying()) handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public IjkPlayer(Context context, boolean live) {
        this.live = live;
    }

    /** The stream address played when play() is given none. */
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public View createView(Context context, PlayerCallback callback) {
        // Every engine listener calls this callback, so play must not be called before this
        // method.
        this.callback = callback;
        TextureRenderView view = new TextureRenderView(context);
        view.addRenderCallback(new RenderView.RenderCallback() {
            @Override
            public void onSurfaceCreated(RenderView.SurfaceHolder holder, int width, int height) {
                surfaceHolder = holder;
                // If a play started before the surface existed, its engine is bound here; play
                // binds it when the surface is already present.
                if (mediaPlayer != null) holder.bindToMediaPlayer(mediaPlayer);
            }

            @Override
            public void onSurfaceChanged(RenderView.SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void onSurfaceDestroyed(RenderView.SurfaceHolder holder) {
                surfaceHolder = null;
            }
        });
        return view;
    }

    /** The display mode reported with onPlaying: 0, the normal picture. */
    int getDisplayMode(IMediaPlayer mp) {
        return 0;
    }

    @Override
    public void play(String path, String extra) {
        // The previous engine is released first, so only one engine plays at a time.
        release();
        final IjkMediaPlayer mp = new IjkMediaPlayer();
        mp.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer player) {
                // Setting this flag enables pause, resume and seek, and tells stop to report
                // onStopped rather than onCancelled.
                prepared = true;
                player.start();
                callback.onPlaying(getDisplayMode(player));
                progressTask.run();
            }
        });
        mp.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer player) {
                // A last progress report at full length is sent before the engine is released.
                callback.onProgress(player.getDuration(), player.getDuration());
                release();
                callback.onStopped();
            }
        });
        mp.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer player, int what, int extra) {
                release();
                callback.onReset();
                // Returning true marks the error as handled by this listener.
                return true;
            }
        });
        try {
            // A null path falls back to the address given to setUrl.
            mp.setDataSource(path != null ? path : url);
        } catch (IOException e) {
            // On failure the new engine is dropped and mediaPlayer stays null, because release
            // already cleared it.
            mp.release();
            callback.onReset();
            return;
        }
        // The mute state set by setAudio carries over to each new engine.
        mp.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        if (surfaceHolder != null) surfaceHolder.bindToMediaPlayer(mp);
        // The field is set before prepareAsync, so a stop during preparation can find this engine.
        mediaPlayer = mp;
        mp.prepareAsync();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progressTask);
        callback.onPaused();
    }

    @Override
    public void resume() {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.start();
        callback.onPlaying(getDisplayMode(mediaPlayer));
        progressTask.run();
    }

    /** Called off the UI thread; a stop during prepare reports onCancelled, otherwise onStopped. */
    @Override
    public void stop() {
        // The state is captured when stop is called; the posted task runs later on the main
        // thread.
        final boolean wasPrepared = prepared;
        final IMediaPlayer stopped = mediaPlayer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // If play replaced the engine before the task runs, this stop is dropped. With no
                // engine at all, both values are null, nothing is released and onCancelled is
                // reported.
                if (mediaPlayer != stopped) return;
                release();
                if (wasPrepared) callback.onStopped();
                else callback.onCancelled();
            }
        });
    }

    @Override
    public void release() {
        // With no engine present, this only clears the loop and the flag.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    @Override
    public void seekTo(int ms) {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.seekTo(ms);
        // The new position is reported at once rather than waiting for the next loop run.
        callback.onProgress(mediaPlayer.getCurrentPosition(), live ? 0 : mediaPlayer.getDuration());
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public boolean setAudio(boolean enable) {
        // The setting is stored even without an engine, and the method always returns true.
        muted = !enable;
        if (mediaPlayer != null) mediaPlayer.setVolume(enable ? 1 : 0, enable ? 1 : 0);
        return true;
    }
}
