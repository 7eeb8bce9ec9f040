/*
 * Drives FNPlayerView on Robolectric's main looper through four playback cases, checking it
 * through the PlayerListener callbacks, the time labels and its isPaused/isStopped state.
 * RecordingListener adds a name to the shared events list for each callback a test waits on.
 * waitFor runs the looper until that name appears and then clears the list, so each wait sees only
 * what happened after the previous one. Each test sets playPath before the play click, because the
 * view gets the file from the listener's getPlayPath. makeMp4 supplies a header-only MP4 whose
 * length and picture size the test picks.
 */
package com.zenlavik.fnmulticam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.settings.SettingsStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FNPlayerViewTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so reusing file names such
     * as "clip.mp4" across tests cannot clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private FNPlayerView view;
    /**
     * Filled by RecordingListener and emptied by each successful waitFor.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Read back through RecordingListener.getPlayPath, so it has to be set before the play button
     * is clicked.
     */
    private String playPath;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs before the view is built; the tests also read SettingsStore, which needs AppContext
        // set up first.
        AppContext.init(activity);
        view = new FNPlayerView(activity);
        activity.setContentView(view);
        // One listener serves every test, so all tests record into the same events list.
        view.setOnPlayerListener(new RecordingListener());
    }

    /** An MP4 header (ftyp + moov) of the given length and picture size, as a camera would record it. */
    public static File makeMp4(File file, long durationMs, int width, int height) throws Exception {
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        // With 1000 units per second the duration can be given in milliseconds as is, so 3000 is a
        // 3 s clip, shown as 00:03.
        mvhd.setTimescale(1000);
        mvhd.setDuration(durationMs);
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        moov.addBox(mvhd);
        TrackBox track = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        // 1920x960 in the 360 test is a 2:1 frame.
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        tkhd.setCreationTime(new Date());
        tkhd.setModificationTime(new Date());
        track.addBox(tkhd);
        moov.addBox(track);
        // Only ftyp and then moov are written, with no media data box, so the file has a readable
        // header and no frames.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Major brand "isom", minor version 0, and "isom" as the only compatible brand; ftyp
            // goes first, ahead of moov.
            new FileTypeBox("isom", 0, Collections.singletonList("isom")).getBox(out.getChannel());
            moov.getBox(out.getChannel());
        }
        return file;
    }

    private void waitFor(String event) throws Exception {
        // At most 300 rounds of about 10 ms each, so roughly three seconds plus the time spent
        // running queued tasks before the assert fails.
        for (int i = 0; i < 300 && !events.contains(event); i++) {
            // Runs the main-looper tasks queued so far; the sleep leaves other threads time to
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message includes the events that did arrive, e.g. "[paused] has no resume".
        assertTrue(events + " has no " + event, events.contains(event));
        // Clearing here means a later waitFor for the same name needs a new callback.
        events.clear();
    }

    private String shownTime() {
        // Joins the current and total time labels as "time/length", e.g. "00:01/00:03".
        return ((TextView) view.findViewById(IdRes.txt_time)).getText() + "/"
                + ((TextView) view.findViewById(IdRes.txt_length)).getText();
    }

    /** A local 360 video plays, pauses, seeks, resumes and ends, with the controls following. */
    @Test
    public void localVideoPlaysThroughToTheEnd() throws Exception {
        playPath = makeMp4(folder.newFile("clip.mp4"), 3000, 1920, 960).getAbsolutePath();
        view.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LOCAL, null);

        view.findViewById(IdRes.img_play).performClick();
        waitFor("resume");
        // After the play starts, half dewarp is expected under "vr_display_mode"; the default of
        // -1 makes the assert fail if nothing was stored.
        assertEquals(SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal(), SettingsStore.getInt("vr_display_mode", -1));
        // Moves the looper clock 1.5 s ahead; the label then reads 00:01, so the shown time is
        // whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01/00:03", shownTime());

        // The same button pauses while playing.
        view.findViewById(IdRes.img_play).performClick();
        waitFor("paused");
        assertTrue(view.isPaused());

        SeekBar seekBar = view.findViewById(IdRes.sb);
        // The assert below expects 2 to land at 00:02, so on this 3 s clip the bar's progress is
        // counted in seconds.
        seekBar.setProgress(2);
        // setProgress alone is a programmatic change, so the view's own listener is called
        // directly, as when a finger lets go of the thumb.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("00:02/00:03", shownTime());

        view.findViewById(IdRes.img_play).performClick();
        waitFor("resume");
        // One more second from 00:02 reaches the 3 s end, which has to produce the stop callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor("stop");
        assertTrue(view.isStopped());
        // After the end both labels go back to zero.
        assertEquals("00:00/00:00", shownTime());
    }

    /** Plays a phone file of the given length on the platform player, until it reports playing. */
    private void playOnPlatformPlayer(int durationMs) throws Exception {
        // The file stays empty; only its path matters to the shadow player.
        playPath = folder.newFile("phone.mp4").getAbsolutePath();
        // The shadow player needs media info for each data source it is given; here the duration
        // is durationMs and the preparation delay is 0, so prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playPath), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        view.initPlayer(FNPlayerView.PlayerType.PLAYER_LOCAL, null);
        view.findViewById(IdRes.img_play).performClick();
        waitFor("resume");
    }

    /** On the platform player (phone files when 360 support is off), a video also plays to its end. */
    @Test
    public void platformPlayerPlaysToTheEnd() throws Exception {
        playOnPlatformPlayer(2000);
        // 2.5 s of looper time runs past the 2000 ms clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitFor("stop");
        assertTrue(view.isStopped());
    }

    /** A stop followed at once by a new player (as the live view restarts its preview) stops the old stream. */
    @Test
    public void stopThenNewPlayerStopsTheOldOne() throws Exception {
        playOnPlatformPlayer(5000);
        // Kept so the old instance can still be checked after initPlayer replaces view.player.
        PlayerConstants old = view.player;
        // Holding the lock keeps the stop work waiting until both calls have returned, so a new
        // player is already set up by the time the old one is stopped.
        synchronized (view.lock) { // the stop thread waits here, as it does for a play posting its start
            view.stop();
            view.initPlayer(FNPlayerView.PlayerType.PLAYER_LOCAL, null);
        }
        // Polls the static switching flag for up to about three seconds.
        for (int i = 0; i < 300 && FNPlayerView.switching; i++) Thread.sleep(10);
        // Runs whatever the switch posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(old.isPlaying());
    }

    /** A file that is not an MP4 ends the prepare with a reset, and the player can be started again. */
    @Test
    public void unreadableFileResetsThePlayer() throws Exception {
        File bad = folder.newFile("bad.mp4");
        // Three bytes that make no box structure.
        java.nio.file.Files.write(bad.toPath(), new byte[]{1, 2, 3});
        playPath = bad.getAbsolutePath();
        // This case uses the PLAYER_IJK type.
        view.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK, null);

        view.findViewById(IdRes.img_play).performClick();
        waitFor("reset");
        assertTrue(view.isStopped());
    }

    /**
     * Only callbacks that tests wait on record a name; onPlayStarted records "resume", which is
     * the name the tests wait for.
     */
    private class RecordingListener implements FNPlayerView.PlayerListener {
        @Override
        public void onPlayPaused() {
            events.add("paused");
        }

        @Override
        public boolean hasPendingPlay() {
            // Always reports that no play is waiting.
            return false;
        }

        @Override
        public void onPlayProgress(long progress, long length) {
        }

        @Override
        public void onPlayStop() {
            events.add("stop");
        }

        @Override
        public void onPlayReset() {
            events.add("reset");
        }

        @Override
        public void onPlayCancel() {
            events.add("cancel");
        }

        @Override
        public void onPlayStarted() {
            events.add("resume");
        }

        @Override
        public void onPlayPrepare() {
        }

        @Override
        public void onPlayError() {
        }

        @Override
        public String getPlayPath() {
            return playPath;
        }

        @Override
        public void onCommandSent() {
        }

        @Override
        public void onPlayClicked() {
        }

        @Override
        public void onResumeClicked() {
        }

        @Override
        public void onPauseClicked() {
        }

        @Override
        public void onControlsTimeout() {
        }
    }
}
