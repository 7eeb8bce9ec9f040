/*
 * Drives the live screen's buttons end to end. Each test builds a LiveScreen over a fresh
 * temporary card folder and may set camera-side state before open(), through setOnCamera, record
 * or files in the camera's DCIM folder. It then clicks a view by id and polls with waitFor until
 * the UI and the camera agree. Camera state is read back over HTTP with ask or novatekValue, app
 * state through screen.camera.state, and sounds through the fragment's SoundPool shadow. tearDown
 * restores the static AppConfig flags and closes the screen, so every test has to assign screen.
 */
package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LiveSounds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.folder.FolderLaunchFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.camera.ait.AitCameraStub;
import camera.novatek.control.NovatekCameraStub;

/** The live screen's buttons, through LiveClickListener and its tasks, on a stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveClickListenerTest {
    /**
     * Gives each test a new folder that the rule removes afterwards, so no test sees another
     * test's card files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveScreen screen;

    /**
     * The flags are static and outlive the test instance, so a test's changes would otherwise
     * carry into later tests in the same run. close unregisters the camera, stops it and stops its
     * server.
     */
    @After
    public void tearDown() {
        AppConfig.fileCountLimited = false;
        AppConfig.FILE_PROTECT_SUPPORTED = true;
        screen.close();
    }

    /**
     * Assigns the field as well as returning it, so tearDown can close the screen and calls can
     * chain, as in ait().open().
     */
    private LiveScreen ait() throws Exception {
        return screen = new LiveScreen(tmp.newFolder("card"), false);
    }

    private boolean recording() throws Exception {
        // True when the camera's own record status answer contains =Recording; this reads the
        // camera, not the app.
        return screen.ask("/cgi-bin/Config.cgi?action=get&property=Camera.Preview.MJPEG.status.record").contains("=Recording");
    }

    private int photos() {
        // Counts the files in the camera's DCIM folder whose names end in .JPG, with case taken
        // into account.
        return new File(screen.stub.folder, "DCIM").list((dir, name) -> name.endsWith(".JPG")).length;
    }

    private String value(String key) {
        // Returns the app's copy of a setting, while novatekValue and ask read what the camera
        // itself holds.
        return screen.camera.state.settings.get(key).value;
    }

    private boolean played(int sound) {
        return shadowOf(screen.fragment.soundPool).wasResourcePlayed(sound);
    }

    @Test
    public void actionButtonStartsThenStopsRecording() throws Exception {
        ait().open();
        View status = screen.find(IdRes.ui_record_status);

        screen.click(IdRes.img_action);
        // The record command finishes off the main thread, so waitFor keeps running the looper
        // until the camera reports recording and the status view is shown.
        screen.waitFor(() -> recording() && status.getVisibility() == View.VISIBLE);
        assertTrue(played(LiveSounds.mc_rec_start));

        screen.click(IdRes.img_action);
        screen.waitFor(() -> !recording() && status.getVisibility() == View.GONE);
        assertTrue(played(LiveSounds.mc_rec_stop));
    }

    @Test
    public void actionButtonShowsRecordingAtOnceThenIdle() throws Exception {
        // this camera tells nothing of a recording the app started itself
        screen = new LiveScreen(tmp.newFolder("card"), true);
        // Flag true selects the other camera kind; here only the button's drawable can show the
        // state, so both waits check that drawable.
        screen.open();
        ImageView action = screen.find(IdRes.img_action);

        screen.click(IdRes.img_action);
        screen.waitFor(() -> shadowOf(action.getDrawable()).getCreatedFromResId() == DrawableRes.mc_live_btn_video_recording);
        screen.click(IdRes.img_action);
        screen.waitFor(() -> shadowOf(action.getDrawable()).getCreatedFromResId() == DrawableRes.mc_live_btn_video_record);
    }

    @Test
    public void actionButtonTakesAPhotoInPhotoMode() throws Exception {
        // UIMode is set on the camera before open, so the app reads photo mode when it first
        // refreshes.
        ait().setOnCamera("UIMode", "CAMERA");
        screen.open();

        screen.click(IdRes.img_action);
        // Waits for three things at once: one photo on the card, a file record in the app, and the
        // photo flash view shown.
        screen.waitFor(() -> photos() == 1 && screen.camera.getFileInfo() != null
                && screen.find(IdRes.ani_take_photo).getVisibility() == View.VISIBLE);
        assertTrue(screen.camera.getFileInfo().fileName.endsWith(".JPG"));
    }

    @Test
    public void snapshotWhileRecordingTakesAPhotoWithTheShutterSound() throws Exception {
        ait();
        ((AitCameraStub) screen.stub).record(true);
        screen.open();

        screen.click(IdRes.img_snapshot);
        screen.waitFor(() -> photos() == 1 && played(LiveSounds.mc_shutter));
        assertTrue(recording());
    }

    /** With ten files of the mode's kind stored, the shutter shows the limit warning and sends nothing. */
    private void assertLimitWarning(String uiMode, String extension, int message) throws Exception {
        // tearDown resets this flag.
        AppConfig.fileCountLimited = true;
        ait().setOnCamera("UIMode", uiMode);
        for (int i = 0; i < 10; i++) {
            // Writes ten 10-byte files, FILE0 to FILE9 with the mode's extension, into the app's
            // record folder.
            Files.write(new File(AppContext.RECORD_PATH, "FILE" + i + extension).toPath(), new byte[10]);
        }
        screen.open();

        screen.click(IdRes.img_action);
        screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither a recording nor a photo reached the camera.
        assertFalse(recording());
        assertEquals(0, photos());
    }

    @Test
    public void tenStoredVideosStopRecordingWithAWarning() throws Exception {
        assertLimitWarning("VIDEO", ".MOV", StringRes.fn_over_video_file_count_limit);
    }

    @Test
    public void tenStoredPhotosStopThePhotoWithAWarning() throws Exception {
        assertLimitWarning("CAMERA", ".JPG", StringRes.fn_over_photo_file_count_limit);
    }

    @Test
    public void micSosAndSensitivityButtonsChangeTheCamerasSettings() throws Exception {
        // Turned off here; tearDown restores it to true.
        AppConfig.FILE_PROTECT_SUPPORTED = false;
        screen = new LiveScreen(tmp.newFolder("card"), true);
        screen.open();

        screen.click(IdRes.img_mic);
        screen.waitFor(() -> value("video_audio").equals("off"));
        // value checks the app's side and novatekValue checks the camera's side, so each click
        // must change both.
        assertEquals("0", screen.novatekValue("2007"));
        screen.click(IdRes.img_sos);
        screen.waitFor(() -> value("sos").equals("on"));
        assertEquals("1", screen.novatekValue("20001"));
        // sensitivity has four values: the button opens the picker
        screen.click(IdRes.img_sensor_sensitivity);
        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The picker lists the setting's values in order, so the index of high in that list is the
        // row to click.
        int high = screen.camera.state.settings.get("sensor_sensitivity").values.indexOf("high");
        options.performItemClick(options.getChildAt(high), high, high);
        screen.waitFor(() -> value("sensor_sensitivity").equals("high"));
        assertEquals("3", screen.novatekValue("2011"));
    }

    @Test
    public void aPhotoTakenOnTheCameraFlashesTheLiveScreen() throws Exception {
        screen = new LiveScreen(tmp.newFolder("card"), true);
        screen.open();
        View flash = screen.find(IdRes.ani_take_photo);
        assertEquals(null, flash.getBackground());

        // the camera's own shutter: the white flash plays
        ((NovatekCameraStub) screen.stub).push("3001", 509);
        screen.waitFor(() -> flash.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) flash.getBackground()).getColor() == Color.WHITE);
    }

    @Test
    public void rearLensButtonCyclesTheLensModesOnTheCamera() throws Exception {
        screen = new LiveScreen(tmp.newFolder("card"), true);
        screen.open();
        // Each click moves pip_style one step: from 1T1B2S to 1T1F with the camera's 3028 value at
        // 0, then to 2T2F with it at 1.
        assertEquals("1T1B2S", screen.camera.state.settings.get("pip_style").value);

        screen.click(IdRes.img_camera_rotate);
        screen.waitFor(() -> value("pip_style").equals("1T1F"));
        assertEquals("0", screen.novatekValue("3028"));
        screen.click(IdRes.img_camera_rotate);
        screen.waitFor(() -> value("pip_style").equals("2T2F"));
        assertEquals("1", screen.novatekValue("3028"));
    }

    @Test
    public void rearLensButtonSwitchesBetweenTheTwoLenses() throws Exception {
        // With this firmware value set before open, the app starts on 1T1F, and after one click
        // the camera's preview source 1 reports rear.
        ait().setOnCamera("FWversion", "GX1_V1.9.3");
        screen.open();
        assertEquals("1T1F", value("pip_style"));

        screen.click(IdRes.img_camera_rotate);
        screen.waitFor(() -> value("pip_style").equals("2T2F"));
        assertTrue(screen.ask("/cgi-bin/Config.cgi?action=get&property=Camera.Preview.Source.1.Camid").contains("=rear"));
    }

    @Test
    public void protectButtonLocksTheCurrentFileAndFolderIsRefusedWhileRecording() throws Exception {
        ait().setOnCamera("FWversion", "GX1_V1.9.3");
        // A movie file on the camera's card and a running recording give the lock action a current
        // file to work on.
        Files.write(new File(screen.stub.folder, "DCIM/MOV0001.MOV").toPath(), new byte[100]);
        ((AitCameraStub) screen.stub).record(true);
        screen.open();

        // With FILE_PROTECT_SUPPORTED at its default of true and this camera, this button locks
        // the current file and shows the locked toast.
        screen.click(IdRes.img_sensor_sensitivity);
        screen.waitFor(() -> screen.activity.getString(StringRes.fn_msg_file_locked).equals(ShadowToast.getTextOfLatestToast()));
        // the camera keeps a locked file
        assertTrue(screen.ask("/cgi-bin/Config.cgi?action=del&property=DCIM$MOV0001.MOV").contains("FNCgiErrorCode=722"));

        screen.click(IdRes.img_folder);
        // Checked straight after the click with no looper run, so the refusal happens inside the
        // click itself and the screen stays on LiveFragment.
        assertEquals(ErrorMessages.getMessage(screen.activity, -30), ShadowToast.getTextOfLatestToast());
        assertTrue(FragmentNavigator.getCurrent() instanceof LiveFragment);
    }

    @Test
    public void folderButtonOpensTheFileBrowser() throws Exception {
        ait().open();
        screen.click(IdRes.img_folder);
        // Runs the pending fragment transaction so that getCurrent returns the new fragment.
        screen.idle();
        assertTrue(FragmentNavigator.getCurrent() instanceof FolderLaunchFragment);
    }

    @Test
    public void thumbnailOfTheLastCaptureOpensItsPreview() throws Exception {
        ait().setOnCamera("UIMode", "CAMERA");
        screen.open();
        // Kept for a reference comparison: the wait ends when the app holds a different FileInfo
        // object.
        FileInfo before = screen.camera.getFileInfo();
        screen.click(IdRes.img_action);
        screen.waitFor(() -> photos() == 1 && screen.camera.getFileInfo() != before);
        // the capture comes to the phone and shows
        File capture = screen.camera.getFileInfo().getFile();
        // Size of the photo on the camera's card; the local copy is complete once its length
        // matches.
        long size = new File(screen.stub.folder, "DCIM/" + capture.getName()).length();
        ImageView thumb = screen.find(IdRes.img_thumb);
        screen.waitFor(() -> capture.length() == size && thumb.getVisibility() == View.VISIBLE);
        assertEquals(capture.getAbsolutePath(), shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath());

        // The thumbnail is clicked only after the camera has no command running.
        screen.waitFor(() -> !screen.camera.isCommandRunning());
        screen.click(IdRes.img_thumb);
        screen.waitFor(() -> FragmentNavigator.getCurrent() instanceof PreviewFragment);
    }
}
