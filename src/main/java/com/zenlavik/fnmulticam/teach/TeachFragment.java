/*
 * Hosts the tutorial pager and keeps a row of dot images in step with the selected page. At
 * creation it picks the cedar adapter when AppConfig.cedarLayout or cedarLayoutAlt is set, and the
 * plain adapter otherwise. The view is locked to portrait, and the action bar is hidden and
 * disabled. For the cedar layouts only, the system bars are hidden while the fragment is resumed
 * and restored when it pauses, with a visibility listener that hides them again whenever they come
 * back.
 */
package com.zenlavik.fnmulticam.teach;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.device.ViewScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class TeachFragment extends BaseFragment {
    private FNViewPager viewPager;
    private TeachPagerAdapter teachAdapter;
    private CedarTeachPagerAdapter cedarAdapter;
    private ViewScaler screenScaler;
    private LinearLayout ll_select;

    /**
     * The navigator's second argument is true only when the current fragment is a LiveFragment.
     */
    public static void open(boolean isAnim) {
        // Back returns to the live screen (its help button); at the start the tutorial is the first screen
        FragmentNavigator.show(new TeachFragment(), FragmentNavigator.getCurrent() instanceof LiveFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same 1080x1920 reference size as both adapters.
        screenScaler = new ViewScaler(requireActivity(), 1080, 1920, 0);

        // Exactly one adapter field is set here. onCreateView tests the same flags, so they must
        // not change between the two calls, or it would pick the field left null.
        if ((AppConfig.cedarLayout || AppConfig.cedarLayoutAlt)) {
            cedarAdapter = new CedarTeachPagerAdapter(requireActivity());
        } else {
            teachAdapter = new TeachPagerAdapter(requireActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested every time the view is created, matching the portrait 1080x1920
        // reference used for scaling.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getActionBar().setLeftButton(0, null);
        getActionBar().hide();
        getActionBar().disable();

        View view = inflater.inflate(LayoutRes.mc_fragment_teach, null);
        screenScaler.scaleViewTree(view);

        viewPager = (FNViewPager) view.findViewById(IdRes.vp);
        ll_select = (LinearLayout) view.findViewById(IdRes.ll_select);

        if (AppConfig.cedarLayout || AppConfig.cedarLayoutAlt) {
            // The adapter gets the pager first, so its navigation controls can move pages as soon
            // as they are shown.
            cedarAdapter.setViewPager(viewPager);
            viewPager.setAdapter(cedarAdapter);
        } else {
            teachAdapter.setViewPager(viewPager);
            viewPager.setAdapter(teachAdapter);
        }

        viewPager.setOnPageChangeListener(pageChangeListener);

        // Setting the listener does not report the initial page, so the handler is called directly
        // to highlight page 0's dot.
        pageChangeListener.onPageSelected(0);

        // Each dot jumps to its page
        for (int i = 0; i < ll_select.getChildCount(); i++) {
            View child = ll_select.getChildAt(i);
            // The page number is the child's index in ll_select, and non-image children still
            // count: an ImageView at index 2 selects page 2.
            if (child instanceof ImageView) {
                // Kept as a final copy per child, since the loop variable cannot be used inside
                // the anonymous listener.
                final int position = i;
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
            }
        }

        return view;
    }

    /**
     * Only onPageSelected reacts; it is also called directly at creation.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Highlight the dot of the selected page
            for (int i = 0; i < ll_select.getChildCount(); i++) {
                View child = ll_select.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setImageResource(i == position ? DrawableRes.mc_teach_dot_selected : DrawableRes.mc_teach_dot);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Only the cedar layouts change the system bars, and onPause undoes this under the same
        // flags.
        if ((AppConfig.cedarLayout || AppConfig.cedarLayoutAlt)) {
            Window window = requireActivity().getWindow();
            if (window != null) {
                // Hide the system bars again whenever they reappear
                window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        hideSystemUi();
                    }
                });

                // Applied once now, because the listener only fires on later visibility changes.
                hideSystemUi();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if ((AppConfig.cedarLayout || AppConfig.cedarLayoutAlt)) {
            Window window = requireActivity().getWindow();
            if (window != null) {
                // The listener is removed on pause because it calls requireActivity, which throws
                // once the fragment is detached.
                window.getDecorView().setOnSystemUiVisibilityChangeListener(null);

                showSystemUi();
            }
        }
    }

    /**
     * Hides the navigation bar in sticky immersive mode, so a swipe shows it only briefly. The
     * status bar is not hidden; content is laid out beneath it, and on Lollipop and later the bar
     * is made transparent. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets setStatusBarColor take
     * effect.
     */
    private void hideSystemUi() {
        Window window = requireActivity().getWindow();
        if (window == null)
            return;

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Brings the navigation bar back but keeps the fullscreen layout flags, so content still draws
     * beneath the status bar. The status bar colour set by hideSystemUi is left as it is.
     */
    private void showSystemUi() {
        Window window = requireActivity().getWindow();
        if (window == null)
            return;

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the view goes makes the pager destroy its pages. The
        // adapter itself lives in a field set in onCreate and is attached again to the next view.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }
}
