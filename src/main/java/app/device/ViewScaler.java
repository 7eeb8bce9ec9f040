/*
 * Scales a laid-out view tree from a design size to the device screen. The constructor derives two
 * factors from the screen's pixel size. scaleViewTree then walks the tree and multiplies each
 * view's sizes, margins, translation, padding and text size by one factor, which the mode picks.
 */
package app.device;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler {
	private double widthScale;
	private double heightScale;
	private int mode;

	/**
	 * width is matched to the screen's shorter side and height to the longer side, so the factors
	 * are the same in portrait and landscape. For example, a 1080x1920 screen with width 360 and
	 * height 640 gives widthScale 3.0 and heightScale 3.0, and so does a 1920x1080 screen.
	 */
	public ViewScaler(Activity activity, int width, int height, int mode) {
		this.mode = mode;
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		//Size in pixels
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		double scaleSmall;
		double scaleTall;
		if(screenWidth < screenHeight){
			// => PORTRAIT
			scaleSmall = screenWidth;
			scaleTall = screenHeight;
		} else {
			// => LANDSCAPE
			scaleSmall = screenHeight;
			scaleTall = screenWidth;
		}
		widthScale = scaleSmall / width;
		heightScale = scaleTall / height;
	}

	/**
	 * The cast truncates toward zero, but a non-zero input never collapses to 0. For example, 0.4
	 * gives 1, -0.4 gives -1, 2.7 gives 2 and -2.7 gives -2.
	 */
	private int scaleValue(double value) {
		if (value == 0) {
			return 0;
		} else if (value > 0 && value < 1) {
			return 1;
		} else if (value < 0 && value > -1) {
			return -1;
		} else {
			return (int) value;
		}
	}

	/**
	 * Mode 0 multiplies everything by widthScale and mode 1 by heightScale; any other mode leaves
	 * the view untouched. The changes are applied in place, so scaling the same view twice
	 * compounds the factor.
	 */
	private View scaleView(View view) {
		if(mode == 0){
			ViewGroup.MarginLayoutParams params = null;
			try {

				params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			} catch (Exception e1) {
				// params stay null when the view has no margin layout params
			}
			if (params != null) {
				// Only positive sizes are scaled, because MATCH_PARENT and WRAP_CONTENT are
				// negative constants that must keep their meaning.
				if (params.width > 0) {
					params.width = scaleValue(params.width * widthScale);
				}
				if (params.height > 0) {
					params.height = scaleValue(params.height * widthScale);
				}
				params.topMargin = scaleValue(params.topMargin * widthScale);
				params.bottomMargin = scaleValue(params.bottomMargin * widthScale);
				params.leftMargin = scaleValue(params.leftMargin * widthScale);
				params.rightMargin = scaleValue(params.rightMargin * widthScale);
				// Setting the params again makes the view request a new layout with the changed
				// values.
				view.setLayoutParams(params);
			}
			view.setTranslationX(scaleValue(view.getTranslationX() * widthScale));
			view.setTranslationY(scaleValue(view.getTranslationY() * widthScale));
			view.setPadding(scaleValue(view.getPaddingLeft() * widthScale), scaleValue(view.getPaddingTop() * widthScale), scaleValue(view.getPaddingRight() * widthScale), scaleValue(view.getPaddingBottom() * widthScale));
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				// getTextSize returns pixels, so the scaled value is set back in pixel units to
				// avoid a second density conversion.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textView.getTextSize() * widthScale));
			}
		} else if(mode == 1){
			ViewGroup.MarginLayoutParams params = null;
			try {

				params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			} catch (Exception e1) {
				// params stay null when the view has no margin layout params
			}
			if (params != null) {
				// Same steps as mode 0, but with the factor taken from the longer screen side.
				if (params.width > 0) {
					params.width = scaleValue(params.width * heightScale);
				}
				if (params.height > 0) {
					params.height = scaleValue(params.height * heightScale);
				}
				params.topMargin = scaleValue(params.topMargin * heightScale);
				params.bottomMargin = scaleValue(params.bottomMargin * heightScale);
				params.leftMargin = scaleValue(params.leftMargin * heightScale);
				params.rightMargin = scaleValue(params.rightMargin * heightScale);
				view.setLayoutParams(params);
			}
			view.setTranslationX(scaleValue(view.getTranslationX() * heightScale));
			view.setTranslationY(scaleValue(view.getTranslationY() * heightScale));
			view.setPadding(scaleValue(view.getPaddingLeft() * heightScale), scaleValue(view.getPaddingTop() * heightScale), scaleValue(view.getPaddingRight() * heightScale), scaleValue(view.getPaddingBottom() * heightScale));
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textView.getTextSize() * heightScale));
			}
		}
		return view;
	}

	/**
	 * Walks the tree in pre-order, scaling each group before its children. It should be called
	 * once per tree, since repeated calls multiply again.
	 */
	public void scaleViewTree(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			scaleView(group);
			for (int i = 0; i < group.getChildCount(); i++) {
				scaleViewTree(group.getChildAt(i));
			}
		} else {
			scaleView(view);
		}
	}
}
