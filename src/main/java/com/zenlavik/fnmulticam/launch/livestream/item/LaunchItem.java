package com.zenlavik.fnmulticam.launch.livestream.item;

/**
 * One live service row of the launch screen: its icon and text colour change with the login state.
 */
public class LaunchItem {
    public final int offIcon;
    public final int onIcon;
    public final int offColorRes;
    public final int onColorRes;
    public String title;
    public boolean loggedIn;

    public LaunchItem(int offIcon, int onIcon, int offColorRes, int onColorRes, String title, boolean loggedIn) {
        this.offIcon = offIcon;
        this.onIcon = onIcon;
        this.offColorRes = offColorRes;
        this.onColorRes = onColorRes;
        this.title = title;
        this.loggedIn = loggedIn;
    }
}
