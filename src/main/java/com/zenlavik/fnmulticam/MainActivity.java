package com.zenlavik.fnmulticam;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The app's one activity; instance is the running one.
 */
public class MainActivity extends FragmentActivity {
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }
}
