/*
 * Builds its whole row in code, left to right: back, cancel icon and text, the title column,
 * centre, right icon and text, and a spinner, each child barHeight tall. Screens configure it
 * through setters, and reset() returns it to a blank state. Visibility and cover mode feed
 * layoutSiblings, which sets each sibling's top margin to barHeight or 0. One listener gets title
 * taps and popup picks, and at most one popup is held at a time, replaced or closed through
 * clearPopupItems.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ColorRes;

/**
 * The app's shared action bar: a left, a centre and a right button, a title with a second line, and a
 * popup list of items under the title. It sits at the top of the host's FrameLayout, over the screens'
 * container; outside cover mode it keeps its siblings below itself.
 */
public class FNActionBar extends LinearLayout {

    /**
     * Callbacks from the bar itself; button clicks go to the OnClickListeners given to the setters
     * instead.
     */
    public interface ActionBarListener {
        void onTitleClick();

        /**
         * index is the item's position in the array given to showPopupItems.
         */
        void onItemClick(ActionBarItem item, int index);
    }

    /** An entry of the popup list; data is what its screen needs to act on it. */
    public static class ActionBarItem {
        /**
         * A drawable resource drawn left of the row text; 0 draws none.
         */
        public final int icon;
        public final String title;
        public final String subtitle;
        /**
         * startBgColor, endBgColor and titleColor are colour resource ids, resolved when the row
         * is built, not ARGB values.
         */
        public final int startBgColor;
        public final int endBgColor;
        public final int titleColor;
        public final int msgColor;
        /**
         * The bar itself never reads it; it goes back to the screen through onItemClick.
         */
        public final Object[] data;

        public ActionBarItem(int icon, String title, String subtitle, int startBgColor, int endBgColor, int titleColor, int msgColor, Object... data) {
            this.icon = icon;
            this.title = title;
            this.subtitle = subtitle;
            this.startBgColor = startBgColor;
            this.endBgColor = endBgColor;
            this.titleColor = titleColor;
            this.msgColor = msgColor;
            this.data = data;
        }
    }

    /**
     * 48dp in pixels (for example, 96 px at density 2.0). It is each child's height, the width of
     * icon slots and the spinner, the sibling top margin, and, divided by four, the text padding.
     */
    private final int barHeight;
    private final ImageView leftButton;
    private final ImageView cancelButton;
    private final TextView cancelText;
    private final TextView titleText;
    private final TextView msgText;
    private final ImageView centerButton;
    private final ImageView rightButton;
    private final TextView rightText;
    private final ProgressBar progress;
    /**
     * Read by the title click handler and by every popup row; null means those clicks do nothing.
     */
    private ActionBarListener listener;
    /**
     * The popup now shown, or null.
     */
    private PopupWindow popup;
    /**
     * When true, layoutSiblings gives siblings a top margin of 0 even while the bar is visible.
     */
    private boolean coverMode;

    public FNActionBar(Context context) {
        this(context, null);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(ColorRes.mc_actionbar_bg));
        // Children are added in display order, so the order of these calls fixes the layout from
        // left to right.
        leftButton = addImage();
        cancelButton = addImage();
        cancelText = addText();
        LinearLayout titles = new LinearLayout(context);
        titles.setOrientation(VERTICAL);
        titles.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title column take all the space the fixed-size
        // children leave.
        addView(titles, new LayoutParams(0, barHeight, 1));
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setSingleLine();
        titleText.setTextColor(getResources().getColor(ColorRes.mc_actionbar_title));
        titles.addView(titleText);
        msgText = new TextView(context);
        msgText.setSingleLine();
        msgText.setTextColor(getResources().getColor(ColorRes.mc_actionbar_msg));
        titles.addView(msgText);
        // setOnClickListener also makes the column clickable; reset() below turns that off again
        // through setListener.
        titles.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTitleClick();
                }
            }
        });
        centerButton = addImage();
        rightButton = addImage();
        rightText = addText();
        progress = new ProgressBar(context);
        addView(progress, new LayoutParams(barHeight, barHeight));
        // Runs last because it touches every child created above.
        reset();
    }

    /**
     * Appends a square icon slot at the end of the row; call order decides its place.
     */
    private ImageView addImage() {
        ImageView view = new ImageView(getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(view, new LayoutParams(barHeight, barHeight));
        return view;
    }

    private TextView addText() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setPadding(barHeight / 4, 0, barHeight / 4, 0);
        view.setTextColor(getResources().getColor(ColorRes.mc_actionbar_title));
        addView(view, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, barHeight));
        return view;
    }

    /** Back to an empty, shown bar outside cover mode: no title, buttons, listener or popup. */
    public void reset() {
        // Each step undoes one kind of setup a screen may have made; show() comes last, after
        // cover mode is cleared, so the sibling margins match the final state.
        setTitle(null, null);
        clearButtons();
        setListener(null, false);
        clearPopupItems();
        hideProgress();
        setEnabled(true);
        coverMode = false;
        show();
    }

    public void show() {
        setVisibility(VISIBLE);
        layoutSiblings();
    }

    public void hide() {
        // Closes the list first, so no popup stays open once its bar is gone.
        clearPopupItems();
        setVisibility(GONE);
        layoutSiblings();
    }

    /** Makes the bar ignore touches until the next reset(). */
    public void disable() {
        setEnabled(false);
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
        // Intercepting while disabled keeps every touch from reaching the buttons and the title.
        return !isEnabled() || super.onInterceptTouchEvent(event);
    }

    /** With cover mode the bar lies over the screen's content instead of above it. */
    public void setCoverMode(boolean cover) {
        coverMode = cover;
        layoutSiblings();
    }

    /**
     * Reports cover mode, not whether the bar is visible.
     */
    public boolean isExpanded() {
        return coverMode;
    }

    private void layoutSiblings() {
        // A bar with no parent has no siblings to move; onAttachedToWindow repeats the pass.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) getParent();
        // Visible outside cover mode gives barHeight; hidden or in cover mode gives 0.
        int top = coverMode || getVisibility() != VISIBLE ? 0 : barHeight;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // Only children with margin params are moved, and only when the value differs, so
            // repeated calls cause no extra layout.
            if (child != this && child.getLayoutParams() instanceof MarginLayoutParams
                    && ((MarginLayoutParams) child.getLayoutParams()).topMargin != top) {
                ((MarginLayoutParams) child.getLayoutParams()).topMargin = top;
                child.requestLayout();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Setters called before attachment had no parent to adjust, so the margins are applied
        // here.
        layoutSiblings();
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setTitle(String title, String subtitle) {
        setTitle(title);
        setMsg(subtitle);
    }

    /** The second line under the title; null hides it. */
    public void setMsg(String msg) {
        msgText.setText(msg);
        // An empty string hides the line too, leaving the title alone in the column.
        msgText.setVisibility(msg == null || msg.isEmpty() ? GONE : VISIBLE);
    }

    /** The back button; icon 0 (or less) leaves the left side empty. */
    public void setLeftButton(int icon, OnClickListener l) {
        setButton(leftButton, null, icon, null, l);
    }

    /** A second button on the left, beside the back button: the icon, or the text when there is no icon. */
    public void setCancelButton(int icon, String text, OnClickListener l) {
        setButton(cancelButton, cancelText, icon, text, l);
    }

    public void setCenterButton(int icon, OnClickListener l) {
        setButton(centerButton, null, icon, null, l);
    }

    public void setRightButton(int icon, OnClickListener l) {
        setButton(rightButton, rightText, icon, null, l);
    }

    public void setRightButton(int icon, String text, OnClickListener l) {
        setButton(rightButton, rightText, icon, text, l);
    }

    /**
     * With icon > 0 the image shows. Otherwise a slot without a label turns INVISIBLE and keeps
     * its width, while a slot with a label turns GONE so the label can take its place. The label
     * shows only with no icon and non-null text; for example, setCancelButton(0, "Cancel", l)
     * hides the image and shows the text.
     */
    private void setButton(ImageView image, TextView label, int icon, String text, OnClickListener l) {
        if (icon > 0) {
            image.setImageResource(icon);
        }
        // The listener is set even on a hidden slot, replacing the previous one.
        image.setOnClickListener(l);
        image.setVisibility(icon > 0 ? VISIBLE : (label == null ? INVISIBLE : GONE));
        if (label != null) {
            label.setText(text);
            label.setOnClickListener(l);
            label.setVisibility(icon <= 0 && text != null ? VISIBLE : GONE);
        }
    }

    /**
     * With icon 0, the left and centre slots turn INVISIBLE and keep their width, while cancel and
     * right collapse to GONE.
     */
    public void clearButtons() {
        setLeftButton(0, null);
        setCancelButton(0, null, null);
        setCenterButton(0, null);
        setRightButton(0, null);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    /** The listener gets title taps (when titleClickable) and popup item picks. */
    public void setListener(ActionBarListener listener, boolean titleClickable) {
        // The listener is kept even when the title is not clickable, because popup rows use it
        // too.
        this.listener = listener;
        ((View) titleText.getParent()).setClickable(titleClickable);
    }

    /** Shows the items as a list under the bar. */
    public void showPopupItems(final ActionBarItem[] items, boolean animate) {
        // Closes any open list first, so popup holds at most one.
        clearPopupItems();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        for (int i = 0; i < items.length; i++) {
            final ActionBarItem item = items[i];
            final int index = i;
            TextView row = new TextView(getContext());
            row.setMinHeight(barHeight);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(barHeight / 4, 0, barHeight / 4, 0);
            // The subtitle goes on a second line of the same text view.
            row.setText(item.subtitle != null ? item.title + "\n" + item.subtitle : item.title);
            row.setTextColor(getResources().getColor(item.titleColor));
            row.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
            row.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    getResources().getColor(item.startBgColor), getResources().getColor(item.endBgColor)}));
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the list before calling the listener, so a listener may open a new
                    // popup without it being closed right after.
                    clearPopupItems();
                    if (listener != null) {
                        listener.onItemClick(item, index);
                    }
                }
            });
            list.addView(row);
        }
        // true makes the popup focusable, so it takes key input such as back.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Style 0 shows it without animation.
        popup.setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
        // Drops down from the bar's bottom edge, at full width.
        popup.showAsDropDown(this);
    }

    public void clearPopupItems() {
        // Does nothing when no list is open, so hide() and reset() can call it at any time.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }
}
