/*
 * A help screen that shows one block of instructions, chosen by the live stream type, on a
 * scrolling white page under the shared action bar with a Back button. show creates the page,
 * stores the type in both the field and the arguments, and hands the page to FragmentNavigator.
 */
package com.zenlavik.fnmulticam.launch.livestream.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.livestream.LiveStreamSession.LiveStreamType;

/**
 * How to go live with a service: the steps from creating the broadcast to the camera streaming.
 */
public class HelpPage extends BaseFragment {
    private LiveStreamType type;

    /** A root page drops the screens under it; otherwise Back returns to the screen that showed it. */
    public static void show(LiveStreamType type, boolean isRoot) {
        HelpPage page = new HelpPage();
        page.type = type;
        // The arguments keep the type when the system recreates the fragment and the field is
        // lost; onCreateView reads them back when the field is null.
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        page.setArguments(args);
        // When isRoot is true the back stack is cleared; when false the page goes on it, so Back
        // returns to the screen that showed it.
        FragmentNavigator.show(page, !isRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (type == null && getArguments() != null) {
            type = (LiveStreamType) getArguments().getSerializable("type");
        }
        // Resets the shared bar first, so this page starts from a cleared bar before setting its
        // own title and button.
        getActionBar().reset();
        getActionBar().setTitle(getString(StringRes.fn_live_stream_preview_help));
        getActionBar().setLeftButton(DrawableRes.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAction();
            }
        });
        getActionBar().show();

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView text = new TextView(getContext());
        text.setPadding(padding, padding, padding, padding);
        // YOUTUBE_LIVE gets the YouTube text; every other type, including null, gets the Facebook
        // text.
        text.setText(type == LiveStreamType.YOUTUBE_LIVE ? StringRes.fn_live_stream_help_youtube : StringRes.fn_live_stream_help_facebook);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setBackgroundColor(0xFFFFFFFF);
        scrollView.addView(text);
        return scrollView;
    }
}
