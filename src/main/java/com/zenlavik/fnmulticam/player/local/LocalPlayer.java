/*
 * Plays a file path with the platform MediaPlayer and renders into a TextureView whose surface may
 * appear before or after playback starts. For that reason both onSurfaceTextureAvailable and play
 * attach it, whichever runs second. play releases any earlier player and prepares asynchronously,
 * and onPrepared starts it and sets the prepared flag that pause, resume and seekTo require.
 * Progress is pushed by a self-reposting runnable on the main-thread handler, which release
 * cancels. stop posts its teardown to the main thread and drops it if the player was replaced in
 * the meantime.
 */
package com.zenlavik.fnmulticam.player.local;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.zenlavik.fnmulticam.player.PlayerConstants;

/**
 * Backend over the platform MediaPlayer for files on the phone, drawn into a TextureView. Playing reports progress
 * every 500 ms; the end of the file reports onStopped, a player error onReset.
 */
public class LocalPlayer implements PlayerConstants, TextureView.SurfaceTextureListener {
    /**
     * Bound to the main looper, so the progress ticks and stop's teardown run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private PlayerCallback callback;
    private Surface surface;
    /**
     * True only between onPrepared and the next release, and the playback controls do nothing
     * outside that window.
     */
    private boolean prepared;
    /**
     * Kept across players so that play can apply it to each new MediaPlayer.
     */
    private boolean muted;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mp = mediaPlayer; // a stop may clear it from another thread
            if (mp == null) return;
            callback.onProgress(mp.getCurrentPosition(), mp.getDuration());
            // Reposts itself about every 500 ms only while playing, so the loop ends on its own
            // after a pause or the end of the file. Example: at 3000 of 10000 ms it reports (3000,
            // 10000).
            if (mp.isPlaying()) handler.postDelayed(this, 500);
        }
    };

    @Override
    public View createView(Context context, PlayerCallback callback) {
        this.callback = callback;
        TextureView view = new TextureView(context);
        view.setSurfaceTextureListener(this);
        return view;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        // Covers the case where play ran before the surface existed.
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is detached before the surface is released so it stops drawing into it.
        // Returning true lets the TextureView release the texture.
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void play(String path, String extra) {
        // Frees any earlier player and resets prepared, so each play starts unprepared with a
        // single MediaPlayer.
        release();
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                prepared = true;
                player.start();
                callback.onPlaying(0);
                // Starts the progress loop with an immediate report.
                progressTask.run();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Reports the full duration as the last progress so the bar reaches the end before
                // the player is released.
                callback.onProgress(player.getDuration(), player.getDuration());
                release();
                callback.onStopped();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                release();
                callback.onReset();
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // Stored before setDataSource so the release in the catch block frees this player.
        mediaPlayer = mp;
        try {
            mp.setDataSource(path);
        } catch (Exception e) {
            release();
            callback.onReset();
            return;
        }
        mp.setVolume(muted ? 0 : 1, muted ? 0 : 1);
        // Without a surface yet, onSurfaceTextureAvailable attaches it later.
        if (surface != null) mp.setSurface(surface);
        mp.prepareAsync();
    }

    @Override
    public void pause() {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.pause();
        // Stops the progress loop, and resume restarts it.
        handler.removeCallbacks(progressTask);
        callback.onPaused();
    }

    @Override
    public void resume() {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.start();
        callback.onPlaying(0);
        progressTask.run();
    }

    /** Called off the UI thread; a stop during prepare reports onCancelled, otherwise onStopped. */
    @Override
    public void stop() {
        // Both values are captured at call time because they may change before the posted runnable
        // runs.
        final boolean wasPrepared = prepared;
        final MediaPlayer stopped = mediaPlayer;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A player replaced by a later play or cleared by a release makes this stop a
                // no-op, so it cannot tear down the newer one.
                if (mediaPlayer != stopped) return;
                release();
                if (wasPrepared) callback.onStopped();
                else callback.onCancelled();
            }
        });
    }

    @Override
    public void release() {
        // Can be called repeatedly, since a second call finds mediaPlayer null and only resets the
        // flags.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        prepared = false;
    }

    @Override
    public void seekTo(int ms) {
        if (mediaPlayer == null || !prepared) return;
        mediaPlayer.seekTo(ms);
        // Reports the target position at once instead of waiting for the next tick.
        callback.onProgress(ms, mediaPlayer.getDuration());
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    @Override
    public boolean setAudio(boolean enable) {
        // Recorded even without a player, so the next play starts muted or not.
        muted = !enable;
        if (mediaPlayer != null) mediaPlayer.setVolume(enable ? 1 : 0, enable ? 1 : 0);
        return true;
    }
}
