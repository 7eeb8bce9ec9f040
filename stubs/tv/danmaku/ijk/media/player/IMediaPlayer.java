// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (not on Maven Central): the members the app calls.
package tv.danmaku.ijk.media.player;

import android.view.Surface;

/**
 * Declares only part of ijkplayer's IMediaPlayer, which also has setDisplay and buffering, seek
 * and info listeners.
 */
public interface IMediaPlayer {
    void setDataSource(String path) throws java.io.IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();

    boolean isPlaying();

    int getVideoWidth();

    int getVideoHeight();

    void setVolume(float left, float right);

    void setSurface(Surface surface);

    void release();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
