package com.zenlavik.fnmulticam;

/** Resource ids (R.id) under the names the code uses; compile-time constants, so that switches can use them. */
public final class IdRes {
    private IdRes() {
    }

    public static final int action_bar = R.id.action_bar;
    public static final int btn_accept = R.id.btn_accept;
    public static final int chk_auto_connect = R.id.chk_auto_connect;
    public static final int chk_disclaimer = R.id.chk_disclaimer;
    public static final int img_back = R.id.img_back;
    public static final int img_icon = R.id.img_icon;
    public static final int img_logo = R.id.img_logo;
    public static final int img_next = R.id.img_next;
    public static final int img_page = R.id.img_page;
    public static final int img_teach = R.id.img_teach;
    public static final int iv_close = R.id.iv_close;
    public static final int iv_interpretation_diagram = R.id.iv_interpretation_diagram;
    public static final int iv_number = R.id.iv_number;
    public static final int ll_checkbox = R.id.ll_checkbox;
    public static final int ll_connecting_camera = R.id.ll_connecting_camera;
    public static final int ll_connecting_step = R.id.ll_connecting_step;
    public static final int ll_page = R.id.ll_page;
    public static final int ll_select = R.id.ll_select;
    public static final int pb = R.id.pb;
    public static final int rl_banners = R.id.rl_banners;
    public static final int rl_step_title = R.id.rl_step_title;
    public static final int tv_description = R.id.tv_description;
    public static final int tv_next = R.id.tv_next;
    public static final int tv_title = R.id.tv_title;
    public static final int txt_chk = R.id.txt_chk;
    public static final int txt_first = R.id.txt_first;
    public static final int txt_msg = R.id.txt_msg;
    public static final int txt_name = R.id.txt_name;
    public static final int txt_next = R.id.txt_next;
    public static final int txt_page = R.id.txt_page;
    public static final int txt_second = R.id.txt_second;
    public static final int txt_start = R.id.txt_start;
    public static final int txt_title = R.id.txt_title;
    public static final int vp = R.id.vp;
}
