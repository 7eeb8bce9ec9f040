/*
 * Builds the five pages of a tutorial shown in an FNViewPager. Each page inflates the same layout,
 * and the code chooses which sections are visible and which images and strings fill them. When
 * AppConfig.cedarLayoutAlt is set, positions 2 and 3 swap content, so the page showing the
 * connecting-step layout comes before the step-3 diagram page. One shared click listener handles
 * navigation: the next label advances the pager given through setViewPager, and the last page or
 * the close icon hands off to LiveFragment. Each page view is its own key object, which this
 * adapter adds to and removes from the container.
 */
package com.zenlavik.fnmulticam.teach;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.device.ViewScaler;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class CedarTeachPagerAdapter extends PagerAdapter {
    /**
     * Used to inflate pages, resolve strings and start the Wi-Fi settings screen.
     */
    private Activity activity;
    /**
     * Built once per adapter with a 1080x1920 reference size and applied to every page it
     * inflates.
     */
    private ViewScaler screenScaler;
    /**
     * Stays null until setViewPager is called, and until then the next label does nothing.
     */
    private FNViewPager viewPager;


    public CedarTeachPagerAdapter(Activity activity) {
        this.activity = activity;
        screenScaler = new ViewScaler(this.activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        // Fixed at five pages; the switch cases 0 to 4 and the click listener's last-page check
        // against index 4 must change with it.
        return 5;
    }

    // -2: pages are always recreated
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged the pager destroys and
        // re-instantiates each page instead of keeping its views.
        return -2;
    }

    /**
     * Inflates a fresh page for the position, configures it, adds it to the container and returns
     * the view itself as the page key. isViewFromObject matches that key by identity and
     * destroyItem removes it. The holder only groups the views looked up for this call and is not
     * kept.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        CedarTeachHolder holder = new CedarTeachHolder();
        // Inflated without a parent; the view is attached to the container only at the end, after
        // it has been configured.
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_cedar_teachitem, null);
        screenScaler.scaleViewTree(view);

        holder.bannersLayout = (RelativeLayout) view.findViewById(IdRes.rl_banners);
        holder.stepTitleLayout = (RelativeLayout) view.findViewById(IdRes.rl_step_title);
        holder.numberImage = (ImageView) view.findViewById(IdRes.iv_number);
        holder.titleText = (TextView) view.findViewById(IdRes.tv_title);
        holder.diagramImage = (ImageView) view.findViewById(IdRes.iv_interpretation_diagram);
        holder.connectingStepLayout = (LinearLayout) view.findViewById(IdRes.ll_connecting_step);
        holder.connectingCameraLayout = (LinearLayout) view.findViewById(IdRes.ll_connecting_camera);
        holder.descriptionText = (TextView) view.findViewById(IdRes.tv_description);
        holder.closeImage = (ImageView) view.findViewById(IdRes.iv_close);
        holder.nextText = (TextView) view.findViewById(IdRes.tv_next);

        // Only position 0 shows the banners instead of the step title, and the number images lag
        // the position by one: position 1 shows mc_teach_num1 and position 4 shows mc_teach_num4.
        switch (position) {
            case 0:
                holder.bannersLayout.setVisibility(View.VISIBLE);
                holder.stepTitleLayout.setVisibility(View.GONE);
                holder.diagramImage.setVisibility(View.VISIBLE);
                holder.diagramImage.setImageResource(DrawableRes.mc_teach_img1);
                holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.connectingStepLayout.setVisibility(View.GONE);
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step1_msg));
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.nextText.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
                break;
            case 1:
                holder.bannersLayout.setVisibility(View.GONE);
                holder.stepTitleLayout.setVisibility(View.VISIBLE);
                holder.numberImage.setImageResource(DrawableRes.mc_teach_num1);
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step2));
                holder.diagramImage.setVisibility(View.VISIBLE);
                holder.diagramImage.setImageResource(DrawableRes.mc_teach_img2);
                // Under the alternate layout this diagram is fitted inside its bounds instead of
                // cropped to fill them.
                holder.diagramImage.setScaleType(AppConfig.cedarLayoutAlt ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
                holder.connectingStepLayout.setVisibility(View.GONE);
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step2_msg));
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.nextText.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
                break;
            case 2:
                holder.bannersLayout.setVisibility(View.GONE);
                holder.stepTitleLayout.setVisibility(View.VISIBLE);
                holder.numberImage.setImageResource(DrawableRes.mc_teach_num2);
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.nextText.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
                holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Without the alternate flag, position 2 is the step-3 diagram page and breaks
                // here. With the flag, execution continues below, and position 2 becomes the
                // step-4 page with the diagram hidden and the connecting-step layout shown.
                if (!AppConfig.cedarLayoutAlt) {
                    holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step3));
                    holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step3_msg));
                    holder.diagramImage.setVisibility(View.VISIBLE);
                    holder.diagramImage.setImageResource(DrawableRes.mc_teach_img3);
                    holder.connectingStepLayout.setVisibility(View.GONE);
                    break;
                }
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step4));
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step4_msg));
                holder.diagramImage.setVisibility(View.GONE);
                holder.connectingStepLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                holder.bannersLayout.setVisibility(View.GONE);
                holder.stepTitleLayout.setVisibility(View.VISIBLE);
                holder.numberImage.setImageResource(DrawableRes.mc_teach_num3);
                holder.closeImage.setVisibility(View.VISIBLE);
                holder.nextText.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
                // Mirrors case 2. Without the flag this page shows step 4 and continues to show
                // the connecting-step layout. With the flag it shows step 3 with its diagram and
                // breaks early, so positions 2 and 3 run step 3 then step 4 normally and step 4
                // then step 3 under the flag.
                if (!AppConfig.cedarLayoutAlt) {
                    holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step4));
                    holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step4_msg));
                    holder.diagramImage.setVisibility(View.GONE);
                    holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step3));
                    holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step3_msg));
                    holder.diagramImage.setVisibility(View.VISIBLE);
                    holder.diagramImage.setImageResource(DrawableRes.mc_teach_img3);
                    holder.diagramImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.connectingStepLayout.setVisibility(View.GONE);
                    break;
                }
                // Reached only on the non-alternate path of position 3.
                holder.connectingStepLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.bannersLayout.setVisibility(View.GONE);
                holder.stepTitleLayout.setVisibility(View.VISIBLE);
                holder.numberImage.setImageResource(DrawableRes.mc_teach_num4);
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step5));
                holder.diagramImage.setVisibility(View.VISIBLE);
                holder.diagramImage.setImageResource(DrawableRes.mc_teach_img4);
                holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.connectingStepLayout.setVisibility(View.GONE);
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step5_msg));
                // The last page drops the close icon and relabels next as start. A click on it is
                // still handled as tv_next, which then sees the pager on index 4.
                holder.closeImage.setVisibility(View.GONE);
                holder.nextText.setText(activity.getString(StringRes.fn_msg_teach_btn_start));
                break;
        }

        // Listeners are attached on every page, whatever sections the switch hid.
        holder.connectingCameraLayout.setOnClickListener(clickListener);
        holder.closeImage.setOnClickListener(clickListener);
        holder.nextText.setOnClickListener(clickListener);

        container.addView(view);

        return view;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added, since that view is the page key.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Shared by all pages and dispatched on the clicked view's id, so each case must match a view
     * given this listener in instantiateItem.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case IdRes.tv_next:
                    if (viewPager == null) {
                        return;
                    }

                    // Index 4 is the last of the five pages. For example, on page 2 next moves to
                    // page 3, while on page 4 it leaves the tutorial just as the close icon does.
                    if (viewPager.getCurrentItem() != 4) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    } else {
                        LiveFragment.sShowStartupDialog = true;
                        LiveFragment.launch(true);
                    }
                    break;
                case IdRes.iv_close:
                    LiveFragment.sShowStartupDialog = true;
                    LiveFragment.launch(true);
                    break;
                case IdRes.ll_connecting_camera:
                    // Opens the system Wi-Fi settings screen as a new activity started from the
                    // hosting activity.
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    activity.startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Holds the views looked up for one page from mc_adapter_cedar_teachitem.
     */
    private class CedarTeachHolder {
        RelativeLayout bannersLayout;
        RelativeLayout stepTitleLayout;
        ImageView numberImage;
        ImageView diagramImage;
        ImageView closeImage;
        TextView titleText;
        TextView descriptionText;
        TextView nextText;
        LinearLayout connectingStepLayout;
        LinearLayout connectingCameraLayout;
    }

    /**
     * Must be called before the next label can navigate; TeachFragment calls it before setting
     * this adapter on the pager.
     */
    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }
}
