/*
 * Keeps the text, image and drawing views in three lists that match the caller's item lists by
 * index. At most one text or one image is selected by index through the setters. Touches anywhere
 * on this view act on the selected view, not only touches on it. Each move, turn and scale is
 * applied from anchors taken at the press and reported to the listener. A lazily built delete
 * handle sits at the selected view's translation and removes it. clearItems only empties the lists
 * and the selection: child views stay attached, and the handle is rebuilt when it is next needed.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fusionnextinc.fnediting.item.DrawLineItem;
import com.fusionnextinc.fnediting.item.ImageItem;
import com.fusionnextinc.fnediting.item.TextItem;

import java.util.ArrayList;

/**
 * The overlay layer over the video or photo: one view per text, image and drawing, in the order of their typed
 * lists. The text or image being edited can be dragged with one finger, turned and scaled with two, tapped (a
 * text) to change its words, or deleted with its handle. Changes show here only; the listener stages them.
 */
public class FNDrawView extends FrameLayout {
    /**
     * Passed to onDelete and onEditText to say which kind of item was acted on.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_DRAW_LINE = 2;

    public interface OnDrawViewListener {
        void onMove(float x, float y);

        void onRotate(float rotation);

        void onScale(float scale);

        void onDelete(int type);

        void onEditText(int type);
    }

    private OnDrawViewListener listener;
    private ArrayList<TextView> textViews = new ArrayList<>();
    private ArrayList<ImageView> imageViews = new ArrayList<>();
    private ArrayList<View> drawLineViews = new ArrayList<>();
    /**
     * -1 means nothing is selected; the setters keep at most one of the two at 0 or above.
     */
    private int selectedText = -1;
    private int selectedImage = -1;
    private TextView deleteHandle;

    /**
     * Gesture anchors: each move is computed from these values taken at the press, not added up
     * step by step.
     */
    private float downX, downY, startX, startY, startAngle, startDistance, startRotation, startScale;
    private boolean moved;

    public FNDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public void addItem(TextItem item) {
        TextView view = new TextView(getContext());
        // Without font padding, the translation places the text's own box edge rather than padding
        // around it.
        view.setIncludeFontPadding(false);
        view.setPadding(0, 0, 0, 0);
        showText(view, item);
        textViews.add(view);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItem(ImageItem item) {
        ImageView view = new ImageView(getContext());
        // Stretches the bitmap to the item's width and height.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(BitmapFactory.decodeFile(item.getPath()));
        imageViews.add(view);
        addView(view, new LayoutParams(item.getWidth(), item.getHeight()));
        // Translation, rotation and scale act around the view's centre by default, so the item's
        // stored values are reapplied exactly.
        place(view, item.getX(), item.getY(), item.getRotation(), item.getScale());
    }

    public void addItem(DrawLineItem item) {
        View view = item.createView(getContext());
        // a drawing already made is shown, not drawn on
        view.setEnabled(false);
        drawLineViews.add(view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void showText(TextView view, TextItem item) {
        view.setText(item.getText());
        view.setTextColor(item.getColor());
        view.setTypeface(item.getTypeface());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.getTextSize());
        place(view, item.getX(), item.getY(), item.getRotation(), item.getScale());
    }

    private static void place(View view, float x, float y, float rotation, float scale) {
        view.setTranslationX(x);
        view.setTranslationY(y);
        view.setRotation(rotation);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public void clearItems() {
        textViews.clear();
        imageViews.clear();
        drawLineViews.clear();
        selectedText = -1;
        selectedImage = -1;
        deleteHandle = null;
    }

    /** Shows the text as the item holds it, selected for editing. */
    public void editItem(TextItem item) {
        // Without a valid text selection nothing changes and the handle is not shown.
        if (selectedText >= 0 && selectedText < textViews.size()) {
            showText(textViews.get(selectedText), item);
            showDeleteHandle();
        }
    }

    public void editItem(ImageItem item) {
        if (selectedImage >= 0 && selectedImage < imageViews.size()) {
            place(imageViews.get(selectedImage), item.getX(), item.getY(), item.getRotation(), item.getScale());
            showDeleteHandle();
        }
    }

    public void setSelectedText(int index) {
        selectedText = index;
        selectedImage = -1;
        showDeleteHandle();
    }

    public void setSelectedImage(int index) {
        selectedImage = index;
        selectedText = -1;
        showDeleteHandle();
    }

    private View selectedView() {
        // A text selection is checked first; an index out of range yields null, as if nothing were
        // selected.
        if (selectedText >= 0 && selectedText < textViews.size()) {
            return textViews.get(selectedText);
        } else if (selectedImage >= 0 && selectedImage < imageViews.size()) {
            return imageViews.get(selectedImage);
        }
        return null;
    }

    private void showDeleteHandle() {
        View selected = selectedView();
        if (selected == null) {
            if (deleteHandle != null) {
                deleteHandle.setVisibility(GONE);
            }
            return;
        }
        // Built when it never existed or is no longer a child of this view.
        if (deleteHandle == null || deleteHandle.getParent() != this) {
            deleteHandle = new TextView(getContext());
            deleteHandle.setText("X");
            deleteHandle.setContentDescription("delete");
            deleteHandle.setTextColor(Color.WHITE);
            deleteHandle.setBackgroundColor(Color.RED);
            deleteHandle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes whichever item is selected; the removal then clears the selection,
                    // which hides the handle.
                    if (selectedText != -1) {
                        removeText(selectedText);
                    } else if (selectedImage != -1) {
                        removeImage(selectedImage);
                    }
                }
            });
            addView(deleteHandle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        deleteHandle.setVisibility(VISIBLE);
        // Kept above items added after it and placed at the selected view's translation. Rotation
        // and scale are not copied, so it sits at the view's unscaled top-left spot.
        deleteHandle.bringToFront();
        deleteHandle.setTranslationX(selected.getTranslationX());
        deleteHandle.setTranslationY(selected.getTranslationY());
    }

    public void setTextVisible(boolean visible, int index) {
        if (index >= 0 && index < textViews.size()) {
            // INVISIBLE keeps the view in its list, so later indices do not shift.
            textViews.get(index).setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setImageVisible(boolean visible, int index) {
        if (index >= 0 && index < imageViews.size()) {
            imageViews.get(index).setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setDrawLineVisible(boolean visible, int index) {
        if (index >= 0 && index < drawLineViews.size()) {
            drawLineViews.get(index).setVisibility(visible ? VISIBLE : INVISIBLE);
        }
    }

    public void setTextColor(int color) {
        // Acts only when a text is selected; with an image or nothing selected the call is
        // ignored.
        if (selectedView() instanceof TextView) {
            ((TextView) selectedView()).setTextColor(color);
        }
    }

    public void setTextTypeface(Typeface typeface) {
        if (selectedView() instanceof TextView) {
            ((TextView) selectedView()).setTypeface(typeface);
        }
    }

    public void setText(String text) {
        if (selectedView() instanceof TextView) {
            ((TextView) selectedView()).setText(text);
        }
    }

    public void removeText(int index) {
        if (index >= 0 && index < textViews.size()) {
            // Later indices shift down by one, so the caller's item list must drop the same index
            // to stay matched.
            removeView(textViews.remove(index));
            // Clears the image selection as well and hides the handle.
            setSelectedText(-1);
            if (listener != null) {
                listener.onDelete(TYPE_TEXT);
            }
        }
    }

    public void removeImage(int index) {
        if (index >= 0 && index < imageViews.size()) {
            removeView(imageViews.remove(index));
            setSelectedImage(-1);
            if (listener != null) {
                listener.onDelete(TYPE_IMAGE);
            }
        }
    }

    public void removeDrawLine(int index) {
        if (index >= 0 && index < drawLineViews.size()) {
            // Drawings are never selected, so they are removed by index only.
            removeView(drawLineViews.remove(index));
            if (listener != null) {
                listener.onDelete(TYPE_DRAW_LINE);
            }
        }
    }

    private static float angle(MotionEvent event) {
        // Angle in degrees of the line from the first pointer to the second; e.g. (0,0) and
        // (10,10) give 45.
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private static float distance(MotionEvent event) {
        // Distance between the first two pointers; e.g. (0,0) and (30,40) give 50.
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View selected = selectedView();
        // Returning false lets touches pass to views behind when nothing is selected or no
        // listener is set.
        if (selected == null || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startX = selected.getTranslationX();
                startY = selected.getTranslationY();
                moved = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // moved is set so that lifting the fingers after a pinch is not taken as a tap.
                startAngle = angle(event);
                startDistance = distance(event);
                startRotation = selected.getRotation();
                startScale = selected.getScaleX();
                moved = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    // The change in finger angle is added to the starting rotation; e.g. a start
                    // of 10 degrees with the angle going from 30 to 75 gives 55.
                    selected.setRotation(startRotation + angle(event) - startAngle);
                    // Skipped when both fingers started on one point, to avoid dividing by zero.
                    if (startDistance > 0) {
                        // For example, a start scale of 1.0 with the distance going from 100 to
                        // 150 gives 1.5; Y copies X so scaling stays uniform.
                        selected.setScaleX(startScale * distance(event) / startDistance);
                        selected.setScaleY(selected.getScaleX());
                    }
                    listener.onRotate(selected.getRotation());
                    listener.onScale(selected.getScaleX());
                } else if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > 8) {
                    moved = true;
                    // The starting translation plus the finger's offset, so the view follows the
                    // finger without jumping.
                    selected.setTranslationX(startX + event.getX() - downX);
                    selected.setTranslationY(startY + event.getY() - downY);
                    // Moves the delete handle along with the view.
                    showDeleteHandle();
                    listener.onMove(selected.getTranslationX(), selected.getTranslationY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap without a drag or a second finger opens the text for editing; tapping a
                // selected image does nothing.
                if (!moved && selected instanceof TextView) {
                    listener.onEditText(TYPE_TEXT);
                }
                return true;
            default:
                return true;
        }
    }
}
