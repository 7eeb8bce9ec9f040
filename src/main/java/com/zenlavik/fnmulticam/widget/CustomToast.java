package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.widget.Toast;

/** A toast shown for a time in ms (the platform knows only short, about 2 s, and long, about 3.5 s). */
public class CustomToast {
    private final Toast toast;

    private CustomToast(Toast toast) {
        this.toast = toast;
    }

    public static CustomToast makeText(Context context, CharSequence text, int durationMillis) {
        return new CustomToast(Toast.makeText(context, text, durationMillis >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT));
    }

    public void show() {
        toast.show();
    }
}
