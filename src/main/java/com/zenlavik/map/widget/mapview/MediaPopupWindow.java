/*
 * Wraps a PopupWindow around a given content view and switches that view's container background
 * between two drawables according to a flipped flag. The constructor finds the container and keeps
 * the resources that setFlipped loads drawables from.
 */
package com.zenlavik.map.widget.mapview;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zenlavik.map.R;

public class MediaPopupWindow extends PopupWindow {
    private LinearLayout container;
    private Resources resources;

    /**
     * The content view must contain R.id.pop_container, since setFlipped draws on that container.
     */
    public MediaPopupWindow(View view, int width, int height, boolean focusable) {
        super(view, width, height, focusable);
        bindViews(view);
        resources = view.getResources();
    }

    private void bindViews(View view) {
        container = view.findViewById(R.id.pop_container);
        Button photoButton = view.findViewById(R.id.photo_button);
        Button videoButton = view.findViewById(R.id.video_button);
    }

    /**
     * Flipped uses mc_popupwin with no padding. Otherwise it uses mc_popupwin_180 with 40 pixels
     * of top padding, which pushes the content down.
     */
    public void setFlipped(boolean flipped) {
        if (flipped) {
            container.setBackgroundDrawable(resources.getDrawable(R.drawable.mc_popupwin));
            container.setPadding(0, 0, 0, 0);
        } else {
            container.setBackgroundDrawable(resources.getDrawable(R.drawable.mc_popupwin_180));
            container.setPadding(0, 40, 0, 0);
        }
    }
}
