/*
 * Checks FNVRImageView on Robolectric in two modes chosen by the "vr_fisheyes_mode" setting. In
 * 360 VR mode the view hosts a VRPanoramaView whose MDVRLibrary follows later setting changes
 * through refreshIfChanged, and switching to normal mode removes that child. In normal mode with
 * scaling enabled, a two-finger pinch scales the shown ImageView by the ratio of finger distances.
 * Settings are written before the view is built or before refreshIfChanged is called.
 */
package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.settings.SettingsStore.FisheyeMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.device.vr.panorama.view.VRPanoramaView;

@RunWith(RobolectricTestRunner.class)
public class FNVRImageViewTest {

    /**
     * Searches the direct children only; null means no VR child, which the mode test uses to show
     * that VR was dropped.
     */
    private static VRPanoramaView vrViewOf(FNVRImageView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof VRPanoramaView) return (VRPanoramaView) view.getChildAt(i);
        }
        return null;
    }

    /** A view in 360 VR mode that shows its first 360 photo. */
    private static FNVRImageView vrPhotoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
        // Set before the view is built, so the view starts in 360 VR mode.
        SettingsStore.putInt("vr_fisheyes_mode", FisheyeMode.MODE_360_VR.ordinal());
        FNVRImageView view = new FNVRImageView(activity);
        activity.setContentView(view);
        // A small 200x100 bitmap with a "3840x1920" size text; both have a 2:1 ratio.
        view.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "3840x1920");
        return view;
    }

    /** A 360 photo opens in VR, follows the glass setting once per change, and drops VR for the normal mode. */
    @Test
    public void panoramaPhotoSwitchesVrModes() {
        FNVRImageView view = vrPhotoView();
        MDVRLibrary library = vrViewOf(view).getVRLibrary();
        // Showing a 360 photo is expected to store full dewarp under "vr_display_mode".
        assertEquals(SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal(), SettingsStore.getInt("vr_display_mode", -1));
        assertEquals(224, library.getProjectionMode());
        assertEquals(MDVRLibrary.DISPLAY_MODE_NORMAL, library.getDisplayMode());

        SettingsStore.putInt("vr_settings", SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal());
        // Returns true once after a setting changes; the second call, with nothing changed in
        // between, returns false.
        assertTrue(view.refreshIfChanged());
        assertEquals(MDVRLibrary.DISPLAY_MODE_GLASS, library.getDisplayMode());
        assertFalse(view.refreshIfChanged());

        SettingsStore.putInt("vr_fisheyes_mode", FisheyeMode.MODE_NORMAL.ordinal());
        assertTrue(view.refreshIfChanged());
        // With the normal mode set, the refresh removes the VR child.
        assertNull(vrViewOf(view));
    }

    /** In VR the full photo replaces the thumbnail shown before it (the preview sets both in turn). */
    @Test
    public void fullPhotoReplacesThumbnailInVr() {
        FNVRImageView view = vrPhotoView();
        Bitmap full = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        view.setImage(full, "3840x1920");
        // assertSame requires the VR view to hold the very Bitmap instance passed last, not just
        // an equal one.
        assertSame(full, ((BitmapDrawable) vrViewOf(view).getDrawable()).getBitmap());
    }

    /**
     * Builds an event with one pointer per x value, pointer ids 0, 1, ..., all at y = 200, with
     * precision 1 and the remaining fields 0.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A plain photo zooms under two fingers: spreading them from 100 to 300 px makes it three times as large. */
    @Test
    public void photoZoomsWithAPinch() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
        SettingsStore.putInt("vr_fisheyes_mode", FisheyeMode.MODE_NORMAL.ordinal());
        FNVRImageView view = new FNVRImageView(activity);
        // Scaling is switched on before the view is attached.
        view.setScalable(true);
        activity.setContentView(view);
        view.setImage(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), null);
        // Lets the view finish its layout so the fitted image matrix is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) view.getChildAt(0);
        // The scale of the fitted image, used as the baseline.
        float fit = scaleOf(image);

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
        // The second finger's index, 1, is shifted into the action so the event reads as pointer 1
        // going down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400));
        // The fingers move from 300 and 400 (100 px apart) to 200 and 500 (300 px apart), a ratio
        // of 3.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 500));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 500));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200));

        assertTrue(view.isScaled());
        // 300 / 100 = 3, so the new scale has to be three times the fitted scale, within 0.001.
        assertEquals(3 * fit, scaleOf(image), 0.001);
    }

    private static float scaleOf(ImageView image) {
        // Reads only the x scale from the nine matrix values.
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }
}
