package app.chart.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Build;

/** Holds the animation phases of a chart. */
public class ChartAnimator {

    /** object that is updated upon animation update */
    private ValueAnimator.AnimatorUpdateListener updateListener;

    /** the phase on the y-axis */
    protected float phaseY = 1f;

    /** the phase on the x-axis */
    protected float phaseX = 1f;

    /**
     * Constructor, pass a listener for update callbacks.
     */
    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        // The listener is called on each frame of animateY.
        this.updateListener = listener;
    }

    /**
     * Both phases start at 1, so a chart that is never animated is drawn in full.
     */
    public ChartAnimator() {
    }

    /**
     * Gets the Y phase of the animation.
     */
    public float getPhaseY() {
        return phaseY;
    }

    /**
     * Called by the animator started in animateY.
     */
    public void setPhaseY(float phase) {
        phaseY = phase;
    }

    /**
     * Gets the X phase of the animation.
     */
    public float getPhaseX() {
        return phaseX;
    }

    /**
     * Animates the "phaseY" property from 0 to 1 over the given time.
     */
    public void animateY(int durationMillis) {
        // ObjectAnimator exists from API 11. Below that, phaseY stays unchanged.
        if (Build.VERSION.SDK_INT < 11)
            return;

        // ObjectAnimator sets the property through a setter found by this name, so renaming phaseY
        // breaks the animation.
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animatorY.setDuration(durationMillis);
        if (updateListener != null)
            animatorY.addUpdateListener(updateListener);
        animatorY.start();
    }
}
