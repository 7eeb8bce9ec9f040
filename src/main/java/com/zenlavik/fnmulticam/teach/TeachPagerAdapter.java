/*
 * Builds the five pages of the plain tutorial: four numbered step pages with back and next
 * controls, and a final page with a start label. Each page decodes its image as a bitmap and sets
 * its title and message from string resources chosen by position. A shared click listener moves
 * the pager given through setViewPager one page back or forward, and the start label hands off to
 * LiveFragment. Each page view is its own key object, which this adapter adds to and removes from
 * the container.
 */
package com.zenlavik.fnmulticam.teach;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.device.ViewScaler;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.widget.FNViewPager;

public class TeachPagerAdapter extends PagerAdapter {

    /**
     * instantiateItem treats positions below 4 as step pages and anything else as the final page,
     * so the page layout assumes this count is 5.
     */
    private static final int size = 5;
    private Activity activity;
    private ViewScaler screenScaler;
    private FNViewPager viewPager;

    public TeachPagerAdapter(Activity activity) {
        this.activity = activity;
        screenScaler = new ViewScaler(this.activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        return size;
    }

    // -2: pages are always recreated
    @Override
    public int getItemPosition(Object object) {
        // Same value as PagerAdapter.POSITION_NONE: after notifyDataSetChanged the pager drops
        // every page and instantiates it again.
        return -2;
    }

    /**
     * Inflates a fresh page, fills it by position and returns the view itself as the key, which
     * isViewFromObject compares by identity.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        TeachHolder holder = new TeachHolder();
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_teachitem, null);
        screenScaler.scaleViewTree(view);

        holder.pageLayout = (RelativeLayout) view.findViewById(IdRes.ll_page);
        holder.pageImage = (ImageView) view.findViewById(IdRes.img_page);
        holder.teachImage = (ImageView) view.findViewById(IdRes.img_teach);
        holder.backImage = (ImageView) view.findViewById(IdRes.img_back);
        holder.nextImage = (ImageView) view.findViewById(IdRes.img_next);
        holder.pageText = (TextView) view.findViewById(IdRes.txt_page);
        holder.nextText = (TextView) view.findViewById(IdRes.txt_next);
        holder.startText = (TextView) view.findViewById(IdRes.txt_start);
        holder.titleText = (TextView) view.findViewById(IdRes.txt_title);
        holder.messageText = (TextView) view.findViewById(IdRes.txt_msg);

        // Positions 0 to 3 are step pages; position 4, or anything above it, takes the final-page
        // branch.
        if (position < 4) {
            if (position == 0) {
                // A new bitmap is decoded each time a page is instantiated, since pages are not
                // cached.
                holder.teachImage.setImageBitmap(ImageUtils.decodeBitmap(activity, DrawableRes.mc_teach_step1));
                holder.titleText.setText(StringRes.fn_msg_teach_step1);
                holder.messageText.setText(StringRes.fn_msg_teach_step1_msg);
                // Back is hidden only on the first page; the other three step pages show it.
                holder.backImage.setVisibility(View.GONE);
            } else if (position == 1) {
                holder.teachImage.setImageBitmap(ImageUtils.decodeBitmap(activity, DrawableRes.mc_teach_step2));
                holder.titleText.setText(StringRes.fn_msg_teach_step2);
                holder.messageText.setText(StringRes.fn_msg_teach_step2_msg);
                holder.backImage.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                holder.teachImage.setImageBitmap(ImageUtils.decodeBitmap(activity, DrawableRes.mc_teach_step3));
                holder.titleText.setText(StringRes.fn_msg_teach_step3);
                holder.messageText.setText(StringRes.fn_msg_teach_step3_msg);
                holder.backImage.setVisibility(View.VISIBLE);
            } else if (position == 3) {
                holder.teachImage.setImageBitmap(ImageUtils.decodeBitmap(activity, DrawableRes.mc_teach_step4));
                holder.titleText.setText(StringRes.fn_msg_teach_step4);
                holder.messageText.setText(StringRes.fn_msg_teach_step4_msg);
                holder.backImage.setVisibility(View.VISIBLE);
            }
            holder.pageLayout.setVisibility(View.VISIBLE);
            // Page numbers are one-based: position 2 displays "3".
            holder.pageText.setText(String.valueOf(position + 1));
            // Only step pages get the next-label listener; the final page gets the start listener
            // instead.
            holder.nextText.setOnClickListener(clickListener);
            holder.nextText.setVisibility(View.VISIBLE);
            holder.startText.setVisibility(View.GONE);
            holder.pageImage.setVisibility(View.VISIBLE);
            holder.nextImage.setVisibility(View.VISIBLE);
        } else {
            holder.teachImage.setImageBitmap(ImageUtils.decodeBitmap(activity, DrawableRes.mc_teach_step5));
            holder.titleText.setText(StringRes.fn_msg_teach_step5);
            holder.messageText.setText(StringRes.fn_msg_teach_step5_msg);
            // The final page hides the numbering and next controls. Back keeps whatever visibility
            // the layout declares, because this branch does not set it.
            holder.pageLayout.setVisibility(View.GONE);
            holder.pageText.setVisibility(View.GONE);
            holder.nextText.setVisibility(View.GONE);
            holder.startText.setOnClickListener(clickListener);
            holder.startText.setVisibility(View.VISIBLE);
            holder.pageImage.setVisibility(View.GONE);
            holder.nextImage.setVisibility(View.GONE);
        }
        // The back and next icons get the listener on every page, including the final one, where
        // next is hidden.
        holder.backImage.setOnClickListener(clickListener);
        holder.nextImage.setOnClickListener(clickListener);

        container.addView(view);

        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dispatches on the view id; the next icon and the next label do the same thing.
            switch (v.getId()) {
                case IdRes.img_back:
                    if (viewPager == null) return;
                    // Steps one page back; the back icon is hidden on page 0.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    break;
                case IdRes.img_next:
                    if (viewPager == null) return;
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    break;
                case IdRes.txt_next:
                    if (viewPager == null) return;
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                    break;
                case IdRes.txt_start:
                    // Unlike the cedar adapter, this does not set LiveFragment.sShowStartupDialog.
                    LiveFragment.launch(true);
                    break;
            }
        }
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setViewPager(FNViewPager viewPager) {
        // Must be set before back or next can move pages; until then those clicks return early.
        this.viewPager = viewPager;
    }

    /**
     * Groups the views looked up for one page; it is not kept after instantiateItem returns.
     */
    private class TeachHolder {
        public RelativeLayout pageLayout;
        public ImageView pageImage;
        public ImageView teachImage;
        public ImageView backImage;
        public ImageView nextImage;
        public TextView pageText;
        public TextView nextText;
        public TextView startText;
        public TextView titleText;
        public TextView messageText;
    }
}
