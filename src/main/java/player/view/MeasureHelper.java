/*
 * Computes a render view's size from the video's size, sample aspect ratio, rotation and aspect
 * mode. Callers set these values, call doMeasure with the view's measure specs, then read the two
 * measured getters.
 */
package player.view;

import android.view.View;

/**
 * Works out a render view's size: the video picture fitted inside the space given (or filling it), with its sample
 * aspect ratio, and turned for a rotation of 90 or 270 degrees.
 */
public class MeasureHelper {
    public static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_MATCH_PARENT = 1;

    private final View view;
    private int videoWidth, videoHeight;
    private int sarNum = 1, sarDen = 1;
    private int rotation;
    private int aspectRatio = AR_ASPECT_FIT_PARENT;
    private int measuredWidth, measuredHeight;

    public MeasureHelper(View view) {
        this.view = view;
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        sarNum = videoSarNum;
        sarDen = videoSarDen;
    }

    public void setVideoRotation(int degree) {
        rotation = degree;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapping the specs fits the video against the turned space, so the results are in the
        // swapped axes.
        if (rotation == 90 || rotation == 270) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        // getDefaultSize uses the video size when the spec is unspecified and the spec's size
        // otherwise.
        int width = View.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = View.getDefaultSize(videoHeight, heightMeasureSpec);
        if (aspectRatio != AR_MATCH_PARENT && videoWidth > 0 && videoHeight > 0) {
            // A non-positive sample ratio counts as 1. Example: 1920x1080 at 1:1 gives 1.778; in a
            // 1000x1000 space 1.0 is not above it, so the height becomes round(1000 / 1.778) =
            // 563.
            float videoRatio = (float) videoWidth * (sarNum > 0 && sarDen > 0 ? (float) sarNum / sarDen : 1f) / videoHeight;
            // When the space is wider than the picture the width shrinks; otherwise the height
            // does.
            if ((float) width / height > videoRatio) {
                width = Math.round(height * videoRatio);
            } else {
                height = Math.round(width / videoRatio);
            }
        }
        measuredWidth = width;
        measuredHeight = height;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}
