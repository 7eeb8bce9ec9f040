package com.zenlavik.fnmulticam;

import androidx.fragment.app.FragmentActivity;

import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNActionBar;

/** The app's own host (mc_activity_main: the shared action bar over the screen container) in a test's activity. */
public final class TestHost {
    private TestHost() {
    }

    public static FNActionBar install(FragmentActivity activity) {
        activity.setContentView(LayoutRes.mc_activity_main);
        FragmentNavigator.init(activity, IdRes.fragment_container);
        return (FNActionBar) activity.findViewById(IdRes.action_bar);
    }
}
