// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (a native video engine, not on Maven Central).
// It decodes nothing: prepareAsync reads the length and picture size from the MP4's moov box (a local file or an http
// URL, through isoparser); rtsp/rtmp streams are live and have no length. While started, the position follows the
// clock, and completion is reported when it reaches the length. Listeners are called on the main looper.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.MemoryDataSourceImpl;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

public class IjkMediaPlayer implements IMediaPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String path;
    private volatile long duration;
    private int width, height;
    private long position, startedAt;
    private boolean playing;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            position = duration;
            playing = false;
            if (completionListener != null) completionListener.onCompletion(IjkMediaPlayer.this);
        }
    };

    @Override
    public void setDataSource(String path) throws java.io.IOException {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!path.startsWith("rtsp:") && !path.startsWith("rtmp:")) readMovieBox();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (preparedListener != null) preparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errorListener != null) errorListener.onError(IjkMediaPlayer.this, 1, -1004);
                        }
                    });
                }
            }
        }).start();
    }

    /** Walks the top-level boxes up to "moov" and reads the movie length and the first track with a picture size. */
    private void readMovieBox() throws IOException {
        InputStream in = path.contains("://") ? new URL(path).openStream() : new FileInputStream(path);
        try {
            DataInputStream data = new DataInputStream(in);
            while (true) {
                int size = data.readInt();
                byte[] type = new byte[4];
                data.readFully(type);
                if (size < 8) throw new IOException("no moov box in " + path);
                if (!"moov".equals(new String(type, "ISO-8859-1"))) {
                    for (long left = size - 8; left > 0; left--) {
                        long skipped = data.skip(left);
                        if (skipped > 0) left -= skipped - 1;
                        else if (data.read() < 0) throw new IOException("no moov box in " + path);
                    }
                    continue;
                }
                ByteBuffer box = ByteBuffer.allocate(size);
                box.putInt(size).put(type);
                data.readFully(box.array(), 8, size - 8);
                MovieBox moov = new IsoFile(new MemoryDataSourceImpl(box.array())).getMovieBox();
                duration = moov.getMovieHeaderBox().getDuration() * 1000 / moov.getMovieHeaderBox().getTimescale();
                for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                    if (track.getTrackHeaderBox().getWidth() > 0) {
                        width = (int) track.getTrackHeaderBox().getWidth();
                        height = (int) track.getTrackHeaderBox().getHeight();
                        break;
                    }
                }
                return;
            }
        } finally {
            in.close();
        }
    }

    @Override
    public synchronized void start() {
        if (playing) return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (duration > 0) handler.postDelayed(completion, Math.max(0, duration - position));
    }

    @Override
    public synchronized void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    @Override
    public synchronized void stop() {
        playing = false;
        position = 0;
        handler.removeCallbacks(completion);
    }

    /**
     * The position jumps at once here, while the real player seeks asynchronously and reports the
     * end of the seek through its seek-complete listener.
     */
    @Override
    public synchronized void seekTo(long msec) {
        boolean wasPlaying = playing;
        pause();
        position = duration > 0 ? Math.min(msec, duration) : msec;
        if (wasPlaying) start();
    }

    @Override
    public synchronized long getCurrentPosition() {
        if (!playing) return position;
        long now = position + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(now, duration) : now;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    /**
     * Ignored, while the real player applies these left and right gains to its audio output.
     */
    @Override
    public void setVolume(float left, float right) {
    }

    /**
     * Ignored, while the real player renders decoded frames into this surface, so nothing is ever
     * drawn here.
     */
    @Override
    public void setSurface(Surface surface) {
    }

    /**
     * Only stops and drops the listeners, so this object can be started again; the real player
     * frees its native engine here and cannot be reused.
     */
    @Override
    public void release() {
        stop();
        preparedListener = null;
        completionListener = null;
        errorListener = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }
}
