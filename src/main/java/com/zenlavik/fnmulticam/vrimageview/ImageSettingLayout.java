package com.zenlavik.fnmulticam.vrimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The settings panel over a VR image, opened and closed by the image's settings button.
 */
public class ImageSettingLayout extends LinearLayout {
    public ImageSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(FNVRImageView image) {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
