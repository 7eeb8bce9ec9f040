package com.zenlavik.fnmulticam.fragment.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LiveScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new LiveScreen(tmp.newFolder("card"));
    }

    @After
    public void tearDown() {
        screen.close();
    }

    @Test
    public void showsTheCamerasModeRecordingAndCard() throws Exception {
        screen.setOnCamera("FWversion", "GX1_V1.9.3");
        screen.stub.record(true);
        screen.open();
        View root = screen.fragment.getView();

        ImageView action = root.findViewById(IdRes.img_action);
        assertEquals(DrawableRes.mc_live_btn_video_recording, shadowOf(action.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, root.findViewById(IdRes.ui_record_status).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(IdRes.img_sdcard).getVisibility());
    }
}
