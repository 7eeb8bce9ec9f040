package com.zenlavik.fnmulticam;

/** Resource ids (R.drawable) under the names the code uses; compile-time constants, so that switches can use them. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int icon = R.drawable.icon;
    public static final int logo = R.drawable.logo;
    public static final int logo_land = R.drawable.logo_land;
    public static final int mc_teach_dot = R.drawable.mc_teach_dot;
    public static final int mc_teach_dot_selected = R.drawable.mc_teach_dot_selected;
    public static final int mc_teach_img1 = R.drawable.mc_teach_img1;
    public static final int mc_teach_img2 = R.drawable.mc_teach_img2;
    public static final int mc_teach_img3 = R.drawable.mc_teach_img3;
    public static final int mc_teach_img4 = R.drawable.mc_teach_img4;
    public static final int mc_teach_num1 = R.drawable.mc_teach_num1;
    public static final int mc_teach_num2 = R.drawable.mc_teach_num2;
    public static final int mc_teach_num3 = R.drawable.mc_teach_num3;
    public static final int mc_teach_num4 = R.drawable.mc_teach_num4;
    public static final int mc_teach_step1 = R.drawable.mc_teach_step1;
    public static final int mc_teach_step2 = R.drawable.mc_teach_step2;
    public static final int mc_teach_step3 = R.drawable.mc_teach_step3;
    public static final int mc_teach_step4 = R.drawable.mc_teach_step4;
    public static final int mc_teach_step5 = R.drawable.mc_teach_step5;
}
