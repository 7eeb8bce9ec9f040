/*
 * A main-looper ticker advances the position every TICK milliseconds from the uptime clock,
 * anchored by start and seekTo. On each tick it calls follow, which finds the clip and the music
 * item under the position and moves one MediaPlayer per track to match. A track keeps its player
 * while the item under the position stays the same, and it opens a new one, prepared
 * synchronously, when the item changes. Players are seeked again only when they drift, started or
 * paused to match the playing flag, and released on clearItems and on detach. The surface size
 * follows the latest clip opened with a known picture size.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.fusionnextinc.fnediting.item.MusicItem;
import com.fusionnextinc.fnediting.item.VideoItem;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.zenlavik.fnmulticam.editing.fragment.EditingFragment.EditingStatus;

import java.util.ArrayList;

/**
 * Plays the timeline: the added clips back to back, each cut to its [start, end] and silent when muted, with the
 * added music laid end to end from 0. While a single clip or music item is being trimmed, it plays whole, in its own
 * time. Playback runs over the window [setStartTime, setEndTime] on a clock of its own, and the players follow it,
 * so a file that cannot be opened plays as silence. Callbacks come on the UI thread.
 */
public class FNVideoView extends FrameLayout implements SurfaceHolder.Callback {

    public interface OnVideoViewListener {
        void onStarted();

        void onPaused();

        void onStopped();

        void onCompleted();

        void onReset();

        void onProgress(int time);

        void onVideoLayoutChange(int width, int height);
    }

    /**
     * Also sets the drift tolerance in sync: a player is seeked only when it is more than 2 * TICK
     * = 200 ms off.
     */
    private static final int TICK = 100;

    private OnVideoViewListener listener;
    private ArrayList<VideoItem> videos = new ArrayList<>();
    private ArrayList<MusicItem> musics = new ArrayList<>();
    private EditingStatus status;
    private int startTime;
    private int endTime;
    private int position;
    private boolean playing;
    private boolean muted;
    /**
     * Anchor pair: while playing, position = playStartPosition + time elapsed since
     * playStartClock. start and seekTo reset it.
     */
    private long playStartClock;
    private int playStartPosition;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer videoPlayer;
    private EditingItem videoSource;
    private MediaPlayer musicPlayer;
    private EditingItem musicSource;
    private int videoWidth;
    private int videoHeight;
    private int shownWidth;
    private int shownHeight;

    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!playing) {
                return;
            }
            // For example, starting at 3000 with the clock at 50000, a tick at 50350 gives
            // position 3350.
            position = playStartPosition + (int) (SystemClock.uptimeMillis() - playStartClock);
            // At the window end the position is clamped, pause also removes the ticker, and the
            // players are seeked back to startTime while paused before onCompleted. Returning here
            // skips the repost.
            if (position >= endTime) {
                position = endTime;
                pause();
                seekTo(startTime);
                if (listener != null) {
                    listener.onCompleted();
                }
                return;
            }
            follow();
            if (listener != null) {
                listener.onProgress(position);
            }
            // Reposts itself; only pause, or reaching the end, stops the loop.
            handler.postDelayed(this, TICK);
        }
    };

    public FNVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnVideoViewListener(OnVideoViewListener listener) {
        this.listener = listener;
    }

    public void addItem(VideoItem item) {
        videos.add(item);
    }

    public void addItem(MusicItem item) {
        musics.add(item);
    }

    public void clearItems() {
        // Paused first so onPaused fires for a running playback before the lists are emptied.
        pause();
        videos.clear();
        musics.clear();
        // Dropping the source items makes the next follow open fresh players.
        releasePlayers();
        if (listener != null) {
            listener.onReset();
        }
    }

    public void setEditingStatus(EditingStatus status) {
        this.status = status;
    }

    /** A single clip or music item being trimmed plays whole, in its own time. */
    private boolean whole() {
        return status == EditingStatus.STATUS_VIDEO_EDITING || status == EditingStatus.STATUS_AUDIO;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
        // Moves the position too, while setEndTime only stores the limit; start later pulls a
        // position outside the window back to startTime.
        seekTo(startTime);
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
        follow();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isMusicPlaying() {
        // True whenever playback runs and any music was added, even when the position is past the
        // end of all music.
        return playing && !musics.isEmpty();
    }

    public void start() {
        // A position outside [startTime, endTime) restarts from startTime; e.g. with a window of
        // 2000..8000, a position of 9000 becomes 2000.
        if (position < startTime || position >= endTime) {
            position = startTime;
        }
        playing = true;
        playStartPosition = position;
        playStartClock = SystemClock.uptimeMillis();
        follow();
        // Removing before posting keeps repeated start calls from running two tickers.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK);
        if (listener != null) {
            listener.onStarted();
        }
    }

    public void pause() {
        // The ticker is removed even when already paused; onPaused fires only when playback was
        // running.
        handler.removeCallbacks(ticker);
        if (!playing) {
            return;
        }
        playing = false;
        follow();
        if (listener != null) {
            listener.onPaused();
        }
    }

    public void seekTo(int time) {
        // No clamping to the window here; the anchor is reset so a running clock continues from
        // the new time.
        position = time;
        playStartPosition = time;
        playStartClock = SystemClock.uptimeMillis();
        follow();
    }

    /** Puts each player on the item under the current position, at the matching place in its file. */
    private void follow() {
        // Walks the clips with a running offset. For example, with trimmed lengths 4000 and 6000,
        // a position of 5500 falls in the second clip, and if its start time is 1000 the file is
        // at 1000 + 5500 - 4000 = 2500. A position past all clips leaves the item null.
        int offset = 0;
        EditingItem videoItem = null;
        int videoAt = 0;
        for (VideoItem item : videos) {
            int from = whole() ? 0 : item.getStartTime();
            int length = whole() ? item.getDuration() : item.getTrimmedDuration();
            if (position < offset + length) {
                videoItem = item;
                videoAt = from + position - offset;
                break;
            }
            offset += length;
        }
        offset = 0;
        EditingItem musicItem = null;
        int musicAt = 0;
        for (MusicItem item : musics) {
            int from = whole() ? 0 : item.getStartTime();
            // Music length comes from its end and start times rather than from a trimmed-duration
            // getter.
            int length = whole() ? item.getDuration() : item.getEndTime() - item.getStartTime();
            if (position < offset + length) {
                musicItem = item;
                musicAt = from + position - offset;
                break;
            }
            offset += length;
        }
        // Compared by identity: the same item keeps its player, and a change releases the old
        // player before opening the new one.
        if (videoItem != videoSource) {
            release(videoPlayer);
            videoSource = videoItem;
            // A null item releases the player, so that track shows nothing or stays silent.
            videoPlayer = open(videoItem == null ? null : ((VideoItem) videoItem).getPath(), true);
        }
        if (musicItem != musicSource) {
            release(musicPlayer);
            musicSource = musicItem;
            musicPlayer = open(musicItem == null ? null : ((MusicItem) musicItem).getPath(), false);
        }
        // In whole mode the view's mute flag applies; otherwise the current clip's own mute flag
        // does. Music always plays at full volume.
        boolean silent = whole() ? muted : videoItem != null && ((VideoItem) videoItem).isMute();
        sync(videoPlayer, videoAt, silent ? 0f : 1f);
        sync(musicPlayer, musicAt, 1f);
    }

    private MediaPlayer open(String path, boolean video) {
        if (path == null) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            if (video && surfaceHolder != null) {
                // Without a surface yet, surfaceCreated attaches the display later.
                player.setDisplay(surfaceHolder);
            }
            player.prepare();
            if (video && player.getVideoWidth() > 0) {
                videoWidth = player.getVideoWidth();
                videoHeight = player.getVideoHeight();
                // Each clip with a known picture size updates the fitted size, and the layout
                // request makes onLayout resize the surface.
                requestLayout();
            }
            return player;
        } catch (Exception e) {
            // The source item stays recorded in follow even when this returns null, so a file that
            // fails is not reopened on every tick; its track stays quiet until another item comes
            // under the position.
            player.release();
            return null;
        }
    }

    private void sync(MediaPlayer player, int at, float volume) {
        if (player == null) {
            return;
        }
        try {
            player.setVolume(volume, volume);
            // Normal playback is left alone; e.g. a player at 5100 against a target of 5400 is 300
            // off, so it is seeked.
            if (Math.abs(player.getCurrentPosition() - at) > 2 * TICK) {
                player.seekTo(at);
            }
            if (playing && !player.isPlaying()) {
                player.start();
            } else if (!playing && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static void release(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    private void releasePlayers() {
        release(videoPlayer);
        release(musicPlayer);
        videoPlayer = null;
        musicPlayer = null;
        videoSource = null;
        musicSource = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the ticker before releasing so no tick runs against released players.
        pause();
        releasePlayers();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // the shown picture: the video fitted to the view, or the whole view while the video size is unknown
        float scale = videoWidth > 0 ? Math.min((float) getWidth() / videoWidth, (float) getHeight() / videoHeight) : 0;
        final int width = videoWidth > 0 ? Math.round(videoWidth * scale) : getWidth();
        final int height = videoWidth > 0 ? Math.round(videoHeight * scale) : getHeight();
        // Only a real change updates the layout params, because setting them triggers another
        // layout and would otherwise loop.
        if (width != shownWidth || height != shownHeight) {
            shownWidth = width;
            shownHeight = height;
            surfaceView.setLayoutParams(new LayoutParams(width, height, android.view.Gravity.CENTER));
            // Posted so the listener runs outside the layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onVideoLayoutChange(width, height);
                    }
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (videoPlayer != null) {
            // A player opened before the surface existed gets its display here.
            videoPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (videoPlayer != null) {
            // The display is detached so the player no longer draws to a surface that is going
            // away.
            videoPlayer.setDisplay(null);
        }
    }
}
