/*
 * Decodes the photo of a PhotoItem at a reduced sample size, shows it fitted and centred in a
 * child ImageView, and reports the on-screen size of that fitted picture. addItem stores the
 * bitmap and resets shownWidth, and onLayout works out the fitted size from the bitmap and this
 * view's size. When that size differs from the last one reported, it posts the new size to the
 * OnPhotoViewListener.
 */
package com.zenlavik.fnmulticam.fragment.editing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fusionnextinc.fnediting.item.PhotoItem;

/**
 * Shows the photo being edited, fitted to the view, and reports the size of the shown picture.
 */
public class FNPhotoView extends FrameLayout {

    public interface OnPhotoViewListener {
        void onPhotoLayoutChange(int width, int height);
    }

    private OnPhotoViewListener listener;
    private Bitmap bitmap;
    private int shownWidth;
    private int shownHeight;

    public FNPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPhotoViewListener(OnPhotoViewListener listener) {
        this.listener = listener;
    }

    public void addItem(PhotoItem item) {
        // a camera photo is shown at no more than 2048 pixels a side
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight and
        // allocates no pixels, so the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.getPath(), options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // The sample size doubles until the longer side, after integer division, fits: a 4000×3000
        // photo fails at 1 (4000) and passes at 2 (2000), so it decodes at about 2000×1500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(item.getPath(), options);
        ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(bitmap);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Zeroing the last reported width makes the next layout report the size even when the new
        // photo fits to the same size as the previous one.
        shownWidth = 0;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || getWidth() == 0) {
            return;
        }
        // The smaller ratio fits the whole bitmap inside the view, as FIT_CENTER does: a 2000×1500
        // bitmap in a 1080×1920 view gives scale 0.54, so 1080×810 is reported.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        final int width = Math.round(bitmap.getWidth() * scale);
        final int height = Math.round(bitmap.getHeight() * scale);
        if (width != shownWidth || height != shownHeight) {
            shownWidth = width;
            shownHeight = height;
            // the listener resizes other views, which must wait for this layout pass to end
            post(new Runnable() {
                @Override
                public void run() {
                    // The listener field is read when the posted task runs, so a listener set or
                    // cleared after posting is the one used.
                    if (listener != null) {
                        listener.onPhotoLayoutChange(width, height);
                    }
                }
            });
        }
    }
}
