package com.zenlavik.fnmulticam.vrimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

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

    private static VRPanoramaView vrViewOf(FNVRImageView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof VRPanoramaView) return (VRPanoramaView) view.getChildAt(i);
        }
        return null;
    }

    /** A 360 photo opens in VR, follows the glass setting once per change, and drops VR for the normal mode. */
    @Test
    public void panoramaPhotoSwitchesVrModes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppContext.init(activity);
        SettingsStore.putInt("vr_fisheyes_mode", FisheyeMode.MODE_360_VR.ordinal());
        FNVRImageView view = new FNVRImageView(activity);
        activity.setContentView(view);

        view.setImage(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), "3840x1920");
        MDVRLibrary library = vrViewOf(view).getVRLibrary();
        assertEquals(SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal(), SettingsStore.getInt("vr_display_mode", -1));
        assertEquals(224, library.getProjectionMode());
        assertEquals(MDVRLibrary.DISPLAY_MODE_NORMAL, library.getDisplayMode());

        SettingsStore.putInt("vr_settings", SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal());
        assertTrue(view.refreshIfChanged());
        assertEquals(MDVRLibrary.DISPLAY_MODE_GLASS, library.getDisplayMode());
        assertFalse(view.refreshIfChanged());

        SettingsStore.putInt("vr_fisheyes_mode", FisheyeMode.MODE_NORMAL.ordinal());
        assertTrue(view.refreshIfChanged());
        assertNull(vrViewOf(view));
    }
}
