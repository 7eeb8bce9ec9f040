package com.zenlavik.fnmulticam.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The settings panel over a player, opened and closed by the player's settings button.
 */
public class PlayerSettingLayout extends LinearLayout {
    public PlayerSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(FNPlayerView player) {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
