package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.device.Logger;
import app.device.vr.panorama.view.VRPanoramaView;
import com.asha.vrlib.MDVRLibrary;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.util.GestureDetector;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.settings.SettingsStore.DewarpMode;
import com.zenlavik.fnmulticam.settings.SettingsStore.FisheyeMode;

public class FNVRImageView extends FrameLayout
{
	/**
	 * Static VR Mode Index
	 */
	public static final int VR_MODE_NORMAL         = DewarpMode.MODE_NORMAL.ordinal();
	public static final int VR_MODE_SINGLE_FISHEYES = DewarpMode.MODE_SINGLE_FISHEYES.ordinal();
	public static final int VR_MODE_HALF_DEWARP    = DewarpMode.MODE_HALF_DEWARP.ordinal();
	public static final int VR_MODE_FULL_DEWARP    = DewarpMode.MODE_FULL_DEWARP.ordinal();
	
	private final static int VR_MODE_DUAL_FISHEYES = DewarpMode.MODE_DUAL_FISHEYES.ordinal();
	
	/**
	 * VRView instance for displaying VR content
	 */
	private VRPanoramaView 		vrView;
	
	/**
	 * Context instance of Activity hosting this class
	 */
	private Context 			context;
	
	/**
	 * ImageView instance for displaying static pictures
	 */
	private ImageView 			imageView;
	
	/**
	 * Custom bar for controlling seek bar 
	 */
	private RelativeLayout 		seekLayout;
	
	/**
	 * Setting button image layout
	 */
	private ImageSettingLayout 	settingsLayout;
	private ImageView 			settingsButton;
	private ImageView 			scaleButton;
	
	/**
	 * Matrix template for storing image area variables accordingly to screen based on scale listener  
	 */
	private Matrix 				imageMatrix			= new Matrix();
	private Matrix 				savedMatrix 		= new Matrix();
	private float 				minScale 			= 1.f;

	// touch mode Setting
	private int 				touchMode 			= 0;
	private PointF 				startPoint 			= new PointF();
	private PointF 				midPoint 			= new PointF();
	private float 				startDistance 		= 1.f;
	private boolean touchActive;
	private GestureDetector scaleTracker;
	
	// intrinsic width and height of static picture
	private float imageIntrinsicWidth;
	private float imageIntrinsicHeight;
	private int viewWidth;
	private int viewHeight;
	private float imgLeft;
	private float imgRight;
	private float imgBottom;
	private float imgTop;
	private float imgWidth;
	private float imgHeight;
	private boolean scaled;
	
	private VRStateListener vrStateListener;
	
	public interface VRStateListener
	{
		public void onStateChanged();
	}
	
	public float getImgWidth()
	{
		return imgWidth;
	}
	
	public float getImgHeight()
	{
		return imgHeight;
	}
	
	public float getImgLeft()
	{
		return imgLeft;
	}
	
	public float getImgRight()
	{
		return imgRight;
	}
	
	public float getImgTop()
	{
		return imgTop;
	}
	
	public float getImgBottom()
	{
		return imgBottom;
	}
	
	public FNVRImageView(Context context)
	{
		super(context);
		// The context is cast to Activity in many places, so this view must be created with an
		// Activity context.
		this.context = context;
		View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_vr_image_ctrl, this, true);
		imageView = new ImageView(this.context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		
		initViews(view);
		// Index 0 keeps the picture under the inflated control layout.
		addView(imageView, 0);
	}

	/**
	 * Constructor for creating a VRImageView object from the given Context and AttributeSet
	 * @param context Context of the Activity hosting us
	 * @param attrs AttributeSet instance for getting instances of view attributes
	 */
	public FNVRImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		View view = LayoutInflater.from(context).inflate(LayoutRes.mc_ui_vr_image_ctrl, this, true);
		imageView = new ImageView(this.context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		
		initViews(view);
		addView(imageView, 0);
	}
	
	/**
	 * Get current finger spacing when touching screen
	 * @param event MotionEvent instance
	 * @return Finger spacing in float
	 */
	private float getFingerSpacing(MotionEvent event) {
		// At least two pointers are required. Callers use this only on POINTER_DOWN and during
		// pinch moves.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Update VRView
	 * @param bm Bitmap
	 */
	private void updateVRView(Bitmap bm) 
	{
		// Always remove image view
		if(imageView != null) removeView(imageView);
		
		// The VR view is created only once, from the first non-null bitmap. Later calls pass a
		// non-null bitmap to the existing VR view and move it back to index 0.
		if(bm != null && vrView == null) {
			vrView = new VRPanoramaView(context);
			vrView.setBitmap(bm);
			// Index 0 keeps the VR view below the inflated control layout, so the seek bar and
			// buttons stay on top.
			addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		} else if(vrView != null) {
			// The view is removed before being re-added because addView throws when the child
			// already has a parent.
			removeView(vrView);
			if(bm != null) vrView.setBitmap(bm);
			addView(vrView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * Calculate middle point of image area accordingly to current touching event
	 * @param point PointF
	 * @param event MotionEvent
	 */
	private void calcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Initial control button
	 * @param view
	 */
	private void initViews(View view) 
	{
		settingsLayout = (ImageSettingLayout) view.findViewById(IdRes.vr_image_setting);
		seekLayout = (RelativeLayout) view.findViewById(IdRes.rl_seek);
		settingsButton = (ImageView) view.findViewById(IdRes.img_settings);
		scaleButton = (ImageView) view.findViewById(IdRes.img_scale);
		settingsButton.setOnClickListener(settingsClickListener);
		// Both buttons share one listener, which dispatches on the view id.
		scaleButton.setOnClickListener(settingsClickListener);
		// The settings button starts hidden and is shown only through setControllerShown when VR
		// is enabled. The scale button keeps its layout visibility.
		settingsButton.setVisibility(INVISIBLE);
		seekLayout.setVisibility(INVISIBLE);  
	}
	
	/**
	 * Send the library action code matching the given direction (0, 1 or 2)
	 * @param mod int direction
	 */
	private boolean applyPitchMode(int mod) {
		// Directions other than 0, 1 or 2 send nothing and return false.
		if(mod == 1) {
			return setLibraryDirection((Activity) context, 220);
		} else if(mod == 0) {
			return setLibraryDirection((Activity) context, 221);
		} else if(mod == 2) {
			return setLibraryDirection((Activity) context, 219);
		}
		return false;
	}
	
	/**
	 * Set types of VR settings for default library
	 * @param activity Activity
	 * @param value int
	 * @return boolean Action Result
	 */
	private boolean setVRLibraryMode(Activity activity, int value)
	{
		// The same rule applies here: the result only reports whether a library was present.
		if(vrView != null && vrView.getVRLibrary() != null) {
			vrView.getVRLibrary().switchDisplayMode(activity, value);
			return true;
		} else {
			return false;
		}
	}
	
	/** Detect VR mode based on given image resolution 
	 * @param widthPx  int
	 * @param heightPx int
	 * @return int VR mode
	 */
	private int detectVRMode2(int widthPx, int heightPx)
	{
		int vrMode = VR_MODE_NORMAL;
		if(widthPx > 0 && heightPx > 0)
		{
			if(widthPx == heightPx)
			{
				vrMode = VR_MODE_SINGLE_FISHEYES;
			}
			else if(widthPx == 2*heightPx)
			{
				if((widthPx <= 1920 && heightPx <= 1080)) {
					vrMode = VR_MODE_HALF_DEWARP;
				} else {
					vrMode = VR_MODE_FULL_DEWARP;
				}
			}
			else{
				vrMode = VR_MODE_NORMAL;
			}
		}
		Logger.info("FNVRImageView", "detectVRMode(): VR Mode = " + vrMode + ", width = " + widthPx + ", height = " + heightPx);
		return vrMode;
	}

	private boolean applyYawMode(int mod) {
		if(mod == 1) {
			return setLibraryDirection((Activity) context, 223);
		} else if(mod == 0) {
			return setLibraryDirection((Activity) context, 224);
		} else if(mod == 2) {
			return setLibraryDirection((Activity) context, 222);
		}
		
		return false;
	}
	
	/**
	 * Send an action code to the VR library
	 * @param actionCode int
	 * @return boolean Action Result
	 */
	private boolean setLibraryDirection(Activity activity,int actionCode) {
		// True means the code was handed to the library, not that the library applied it. False
		// means there is no VR view or library yet.
		if(vrView != null && vrView.getVRLibrary() != null) {
			vrView.getVRLibrary().switchProjectionMode(activity, actionCode);
			return true;
		} else {
			return false;
		}
	}

	private boolean applyRollMode(final int mod) {
		if(mod == 1) {
			return setLibraryDirection((Activity) context, 218);
		} else if(mod == 0) {
			return setLibraryDirection((Activity) context, 201);
		} else if(mod == 2) {
			return setLibraryDirection((Activity) context, 217);
		}
		
		return false;
	}

	private boolean applyPanMode(final int mod) {
		if(mod == 1) {
			return setLibraryDirection((Activity) context, 214);
		} else if(mod == 0) {
			return setLibraryDirection((Activity) context, 213);
		} else if(mod == 2) {
			return setLibraryDirection((Activity) context, 215);
		}
		
		return false;
	}
	
	private boolean applyTiltMode(int mod) {
		if(mod == 1) {
			return setLibraryDirection((Activity) context, 205);
		} else if(mod == 0) {
			return setLibraryDirection((Activity) context, 203);
		} else if(mod == 2) {
			return setLibraryDirection((Activity) context, 212);
		}
		return false;
	}

	/**
	 * Center image in image view
	 */
	private void centerImage() {
		Matrix m = new Matrix();
		m.set(imageMatrix);
		RectF rect = new RectF(0, 0, imageIntrinsicWidth, imageIntrinsicHeight);
		m.mapRect(rect);
		
		float height = rect.height();
		float width = rect.width();
		
		float deltaX = 0;
		float deltaY = 0;
		
		if (height < getMeasuredHeight()) {
			deltaY = getMeasuredHeight() / 2 - (rect.top + height / 2);
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < getMeasuredHeight()) {
			deltaY = getMeasuredHeight() - rect.bottom;
		}
		
		if (width < getMeasuredWidth()) {
			deltaX = getMeasuredWidth() / 2 - (rect.left + width / 2);
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < getMeasuredWidth()) {
			deltaX = (getMeasuredWidth() - rect.right);
		}
		imageMatrix.postTranslate(deltaX, deltaY);
		imageView.setImageMatrix(imageMatrix);
		
		// Width and height are unchanged by the translation, so they come straight from the mapped
		// rect. The edges include the applied delta.
		imgWidth = rect.width();
		imgHeight = rect.height();
		imgTop = rect.top + deltaY;
		imgBottom = rect.bottom + deltaY;
		imgLeft = rect.left + deltaX;
		imgRight = rect.right + deltaX;
	}
	
	private void resetZoomIfNeeded() {
		float[] matrixSlots = new float[9];
		imageMatrix.getValues(matrixSlots);
		// Only the X scale is read. This is enough because the matrix only ever gets uniform
		// scales and translations.
		float currentScale = matrixSlots[Matrix.MSCALE_X];
		// Limits apply only after a pinch. Below the fit scale the image snaps back to fit, and
		// above 15x it returns to the matrix saved at ACTION_DOWN.
		if(touchMode == 2) {
			if(currentScale < minScale) {
				resetMatrix();
			} else if(currentScale > 15) {
				imageMatrix.set(savedMatrix);
				imageView.setImageMatrix(imageMatrix);
			}
		}
		// The image is recentred after every gesture end, whether or not the scale was corrected.
		centerImage(); 
	}
	
	/**
	 * Update VR settings for default library
	 */
	public void refreshVRMode()
	{
		int dewarp = SettingsStore.getInt("vr_display_mode", 0);
		int mode = SettingsStore.getInt("vr_fisheyes_mode", FisheyeMode.MODE_360_VR.ordinal());
		int ctrl = SettingsStore.getInt("vr_settings", 0);
		int direction = SettingsStore.getInt("vr_direction", 0);
		
		// The VR path is taken only when VR is enabled, the display mode is one of the three
		// dewarp modes, and the fisheye mode is not normal. Every other case shows the plain
		// bitmap.
		if(AppConfig.vrEnabled && (dewarp == VR_MODE_SINGLE_FISHEYES || dewarp == VR_MODE_HALF_DEWARP || dewarp == VR_MODE_FULL_DEWARP) && mode != FisheyeMode.MODE_NORMAL.ordinal()) {
			if(mode == FisheyeMode.MODE_360_VR.ordinal()) {
				switchVRMode(direction, dewarp);
				setFisheyeMode(ctrl);
			} else if(mode == FisheyeMode.MODE_SEGMENTATION_4IN1.ordinal()) {
				switchVRMode(direction, dewarp);
				setFisheyeMode(ctrl);
				applyDefaultMode();
			} else if(mode == FisheyeMode.MODE_BALL.ordinal())
			{
				switchDisplayMode(direction, dewarp);
				setFisheyeMode(0);
			} else if(mode == FisheyeMode.MODE_ASTEROID.ordinal())
			{
				resetVRView();
				setFisheyeMode(0);
			} 
			else if(mode == DewarpMode.MODE_HALF_DEWARP.ordinal() || mode == DewarpMode.MODE_FULL_DEWARP.ordinal())
			{
				switchVRMode(direction, dewarp);
				setFisheyeMode(ctrl);
			}
		} else {
			showBitmapOnly();	
		}
		
		// Motion control is reapplied on every refresh, including the bitmap-only path.
		setMotionControl((Activity) getContext());	
	}
	
	/**
	 * Cache latest VR-related state
	 */
	private static int cachedFisheyesMode;
	private static int cachedDirection;
	private static int cachedSettings;
	
	/**
	 * Cache latest bitmap data
	 */
	private Bitmap currentBitmap;

	/**
	 * Set image bitmap and basic information for display
	 * @param bitmap Bitmap
	 * @param resolution String
	 */
	public void setImage(Bitmap bitmap, String resolution) {
		currentBitmap = bitmap;

		cachedFisheyesMode = SettingsStore.getInt("vr_fisheyes_mode", FisheyeMode.MODE_360_VR.ordinal());
		cachedSettings = SettingsStore.getInt("vr_settings", 0);
		cachedDirection = SettingsStore.getInt("vr_direction", 0);
		
		// Mode 0 puts the bitmap on the image view. Any other value sends it to the VR view.
		if(cachedFisheyesMode == 0) {
			imageView.setImageBitmap(bitmap);
		} else {
			updateVRView(bitmap);
		}
		
		// Recheck VR Display Mode
		if (bitmap != null) {
			int widthPx = bitmap.getWidth();
			int heightPx = bitmap.getHeight();
			
			// A resolution string such as "3840x1920" takes precedence over the bitmap size, so a
			// downscaled bitmap is still classified by its source size. Only the first two parts
			// are read, and an unparsable value keeps the sizes already held.
			if(resolution != null && resolution.length() > 0) { // Try to get resolution and parse from it 
	            String[] array = resolution.split("x");
	            try {
                    if(array.length >= 2 && array[0] != null && array[1] != null) {
                       int parsedWidth = Integer.parseInt(array[0]);
                       heightPx = Integer.parseInt(array[1]);
                       widthPx = parsedWidth;
                    }
                } catch (NumberFormatException e) { }
			}
			
			int mode = detectVRMode2(widthPx, heightPx);
			// The detected mode must be stored before refreshVRMode, which reads "vr_display_mode"
			// back to choose the display path.
			SettingsStore.putInt("vr_display_mode", mode);
		}
		refreshVRMode();
	}

	/**
	 * Set fisheye mode for changing VR displaying
	 * @param value int
	 * @return boolean result of setup operation
	 */
	public boolean setFisheyeMode(int value)
	{
		// A value of 1 selects 102, and any other value selects 101.
		boolean result = setVRLibraryMode(
			(Activity) context,
			value == 1 ? 102 : 101
		);
		
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}
	
	/**
	 * Apply different kind of setting steps accordingly to wrapping view mode
	 * @param type int
	 * @param isIncrease boolean
	 * @return boolean result of setup operation
	 */
	public boolean applyControlStep(int type, boolean isIncrease) {
		boolean result = false;
		// Only types 3 and 1 send a code. Other types return false but still notify the listener.
		if (isIncrease) {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 220);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 218);
			}
		} else {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 214);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 205);
			}
		}
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}

	/**
	 * Set different kind of settings by switching between different view mode
	 * @param type int
	 * @param dewarp int
	 * @return boolean result of setup operation
	 */
	public boolean switchDisplayMode(int type, int dewarp) {
		// Always update VR View for better robustness
		updateVRView(currentBitmap);
		
		// Half and full dewarp are driven with pitch codes; other modes use pan codes.
		boolean result = (dewarp == VR_MODE_HALF_DEWARP || dewarp == VR_MODE_FULL_DEWARP) ? 
				applyPitchMode(type) : applyPanMode(type);
		
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}
	
	/**
	 * Set different kind of motion control modes for library 
	 * @param activity Activity
	 * @return boolean result from the library
	 */
	public boolean setMotionControl(Activity activity) {
		int controlMode = SettingsStore.getInt("vr_control", 0);
		// Without motion support the stored mode is overridden with 2. Modes that match no
		// ControlMode ordinal start nothing and return false.
		if(vrView != null && vrView.getMotionSupport() == false) controlMode = 2; 
		
		int state;
		boolean result = false;
		if (controlMode == SettingsStore.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {           // Motion + Touch mode
			state = 3;
			result = startMotionControl(activity, state);
		} else if (controlMode == SettingsStore.ControlMode.CONTROL_MOTION.ordinal()) // Only motion mode
		{
			state = 1;
			result = startMotionControl(activity, state);
		} else if (controlMode == SettingsStore.ControlMode.CONTROL_TOUCH.ordinal()) 
		{
			state = 2;
			result = startMotionControl(activity, state);
		}
		
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}
	
	/**
	 * Start motion controlling
	 * @param activity Activity
	 * @return boolean result of triggering start
	 */
	public boolean startMotionControl(Activity activity, int state) 
	{
		// Without motion support the library always receives 2, whatever state was requested.
		if(vrView != null && vrView.getVRLibrary() != null)
		{
			if(vrView.getMotionSupport())
			{
				vrView.getVRLibrary().switchInteractiveMode(activity, state);
			}
			else
			{
				/* Fall back to state 2 when motion is not supported */
				vrView.getVRLibrary().switchInteractiveMode(activity, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Set or clear the listener for getting VR status from the library
	 * @param vrMotionListener Implemented listener instance
	 * @return boolean Success
	 */
	public boolean setVRListener(MDVRLibrary.IGestureListener vrMotionListener) {
		if(vrView != null && vrView.getVRLibrary() != null) {
			vrView.getVRLibrary().setGestureListener(vrMotionListener);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Whether the VR view follows the phone's motion
	 */
	public boolean isMotionActive()
	{
		return vrView != null && vrView.getVRLibrary().getInteractiveMode() != MDVRLibrary.INTERACTIVE_MODE_TOUCH;
	}

	/**
	 * Return the VR view to touch control
	 */
	public boolean stopMotion()
	{
		return startMotionControl((Activity) context, MDVRLibrary.INTERACTIVE_MODE_TOUCH);
	}

	/**
	 * Check current gesture detector is busy
	 * @return boolean
	 */
	public boolean isGestureBusy()
	{
		return touchActive == true || (scaleTracker != null && scaleTracker.isMoved());
	}
	
	/**
	 * Set display mode in type
	 * @param type int
	 * @return boolean result of setup operation
	 */
	public boolean switchVRMode(int type, int dewarp) {
		updateVRView(currentBitmap);
		
		boolean result = false;
		
		// Half dewarp maps to roll, full dewarp to yaw, and any other mode to tilt.
		if(dewarp == VR_MODE_HALF_DEWARP)
		{
			result = applyRollMode(type);
		}
		else if(dewarp == VR_MODE_FULL_DEWARP)
		{
			result = applyYawMode(type);
		}
		else
		{
			result = applyTiltMode(type);
		}
		
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}

	/**
	 * Indicate whether the controller layout is shown or not
	 * @return boolean
	 */
	public boolean isControllerShown() {
		// Only the seek layout decides this; the settings button is not considered.
		return seekLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Set different kind of settings steps accordingly to wrapping view mode by the client
	 * @param type int
	 * @param isIncrease boolean
	 * @return boolean result of setup operation
	 */
	public boolean applyYawStep(int type, boolean isIncrease) {
		boolean result = false;
		if (isIncrease) {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 219);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 217);
			}
		} else {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 215);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 212);
			}
		}
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}

	/**
	 * Apply the centering step accordingly to wrapping view mode by the client
	 * @param type int
	 * @param isIncrease boolean
	 * @return boolean result of setup operation
	 */
	public boolean applyCenterStep(int type, boolean isIncrease) {
		boolean result = false;
		if (isIncrease) {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 221);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 201);
			}
		} else {
			if (type == 3) {
				result = setLibraryDirection((Activity) context, 213);
			} else if (type == 1) {
				result = setLibraryDirection((Activity) context, 203);
			}
		}
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return result;
	}

	/**
	 * check if bitmap was scaled by the user
	 * @return boolean marked as true when bitmap area has been pinch-scaled
	 */
	public boolean isScaled() 
	{
		return scaled;
	}

	/**
	 * Detect changes of VR mode related parameters, and allows updating if and only if
	 * changes are detected
	 * @return boolean indicates whether refresh operation is triggered due to changes
	 */
	public boolean refreshIfChanged() 
	{ 
		// Handle new incoming setting 
		int fisheyesMode = SettingsStore.getInt("vr_fisheyes_mode", FisheyeMode.MODE_360_VR.ordinal());
		int settings = SettingsStore.getInt("vr_settings", 0);
		int direction = SettingsStore.getInt("vr_direction", 0);
		
		// The caches are static, so every instance compares against the values last stored by
		// whichever instance ran setImage most recently.
		if(fisheyesMode == cachedFisheyesMode && settings == cachedSettings && direction == cachedDirection)
		{
			return false;
		}
		cachedFisheyesMode = fisheyesMode;
		cachedSettings = settings;
		cachedDirection = direction;
		
		if(fisheyesMode == 0) {
			imageView.setImageBitmap(currentBitmap);
		} else {
			updateVRView(currentBitmap);
		}
		refreshVRMode();
		return true;
	}

	/**
	 * Reset Matrix of Image View to scale type 
	 */
	public void resetMatrix() {
		imageMatrix.set(imageView.getImageMatrix());
		// setScale replaces the whole matrix, which drops any translation; centerImage then places
		// the image.
		imageMatrix.setScale(minScale, minScale);
		imageView.setImageMatrix(imageMatrix);
		
		centerImage();
		scaled = false;
	}

	/**
	 * Simplified applyDefaultMode for applying default settings
	 * @return boolean Applying result
	 */
	public boolean applyDefaultMode()
	{
		// Force to update VR View for better robustness
		updateVRView(currentBitmap);
		
		// The listener is notified before the library mode is sent.
		if(vrStateListener != null) vrStateListener.onStateChanged();
		return setVRLibraryMode(
			(Activity) context,
			103
		);
	}
	
	/**
	 * @see VRPanoramaView
	 */
	public boolean getMotionSupport()
	{
		return vrView != null ? vrView.getMotionSupport() : false;
	}

	/**
	 * Reset current VR view states
	 */
	public boolean resetVRView()
	{
		// No VR view is created here, so this only acts once a VR view exists.
		return setLibraryDirection((Activity) context, 225);
	}
	
	/**
	 * Remove the VR view, and display Bitmap if existing
	 */
	public boolean showBitmapOnly()
	{
		boolean result = false;
		// Without a bitmap nothing is changed, the listener is not called, and false is returned.
		if(currentBitmap != null)
		{
			// Always remove VR View
			if(vrView != null) removeView(vrView);
			
			// Always remove image view
			removeView(imageView);
			
			// Re-set bitmap
			imageView.setImageBitmap(currentBitmap);
			imageView.setVisibility(VISIBLE);
	
			// Always add Image View
			addView(imageView, 0);
			result = true;
			
			if(vrStateListener != null) vrStateListener.onStateChanged();
		}
		return result;
	}
	
	/**
	 * Measures the view and fits the static picture to it when the size changes
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(imageView == null) return;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		Drawable drawable = imageView.getDrawable();
		if (drawable != null) {
			imageIntrinsicWidth = (float) drawable.getIntrinsicWidth();
			imageIntrinsicHeight = (float) drawable.getIntrinsicHeight();
			float scaleX = widthSpecSize / imageIntrinsicWidth;
			float scaleY = heightSpecSize / imageIntrinsicHeight;

			// This is the fit-inside scale. Example: a 4000x2000 image in a 1000x800 view gives
			// 0.25 and 0.4, so 0.25.
			minScale = Math.min(scaleX, scaleY);
			
			// The matrix is reset only when the size changes, so a user zoom survives repeated
			// measures at the same size.
			if(viewWidth != widthSpecSize || viewHeight != heightSpecSize) {
				viewWidth = widthSpecSize;
				viewHeight = heightSpecSize;
				resetMatrix();
			}
		}
	}
	
	/**
	 * Defines handlers for handling associated touching events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event == null) return false;
		// When scaling is off, touches fall through to the default FrameLayout handling.
		if(scalable == false) return super.onTouchEvent(event);
		boolean result = false;
		
		int actionMask = event.getAction() & MotionEvent.ACTION_MASK;
		switch (actionMask) {
			case MotionEvent.ACTION_POINTER_DOWN:
				touchActive = true;
				startDistance = getFingerSpacing(event);
				
				// Pinch mode starts only when the fingers are farther apart than the touch slop.
				if (getFingerSpacing(event) > scaleTracker.getTouchSlop()) {
					calcMidPoint(midPoint, event);
					touchMode = 2;
				}
				break;
	
			case MotionEvent.ACTION_POINTER_UP:
				resetZoomIfNeeded();
				// Lifting any finger ends the current mode, so later moves do nothing until a new
				// ACTION_DOWN.
				touchMode = 0;
				break;
	
			case MotionEvent.ACTION_DOWN:
		        // A new detector is made for each gesture. MOVE and POINTER_DOWN rely on an
		        // earlier ACTION_DOWN having created it.
		        scaleTracker = new GestureDetector(getContext());
		        scaleTracker.track(event);
		        // touchActive stays true from the second finger until the next ACTION_DOWN, so
		        // isGestureBusy reports busy for the rest of that gesture.
		        touchActive = false;
		        
				savedMatrix.set(imageMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				break;
	
			case MotionEvent.ACTION_UP:
				resetZoomIfNeeded();
				touchMode = 0;
				break;
	
			case MotionEvent.ACTION_MOVE:
		        scaleTracker.track(event);
				if (touchMode == 1) { // drag
					imageMatrix.set(savedMatrix);
					imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
					// Dragging is always clamped by centerImage, so a fitted image cannot be
					// dragged off centre.
					centerImage();
				} else if (touchMode == 2) {
					scaled = true;
					float currentDistance = getFingerSpacing(event);
					if (currentDistance > scaleTracker.getTouchSlop()) {
						imageMatrix.set(savedMatrix);
						// The scale is relative to the finger spacing at the start of the gesture.
						// Example: 200 to 300 px gives 1.5x about the midpoint, applied to the
						// matrix saved at ACTION_DOWN.
						float scale = currentDistance / startDistance;
						imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				
				imageView.setImageMatrix(imageMatrix);
				break;
		}
		
		// Returning true while a gesture is busy keeps the event stream here.
		result = isGestureBusy() || super.onTouchEvent(event) || actionMask == MotionEvent.ACTION_DOWN;
		return result;
	}
	
	/**
	 * Change player's Controller status
	 * @param controllerShow Boolean
	 */
	public void setControllerShown(boolean controllerShow) {

		if(AppConfig.vrEnabled) {
			settingsButton.setVisibility(controllerShow ? VISIBLE : INVISIBLE);
		}
		seekLayout.setVisibility(controllerShow ? VISIBLE : INVISIBLE);
	}
	
	/**
	 * Switch the scale button icon for the full screen state
	 * @param isFullScreen Boolean
	 */
	public void setFullScreen(boolean isFullScreen) {
		scaleButton.setImageResource(isFullScreen ? DrawableRes.mc_file_btn_scale_down : DrawableRes.mc_file_btn_scale_up);
	}
	
	private OnClickListener settingsClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int id = view.getId();
			if(id == com.zenlavik.fnmulticam.IdRes.img_settings){
				DisplayMetrics dm = new DisplayMetrics();
		        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);
		        // Settings open only when this view is at least half the screen height; otherwise
		        // a toast asks for full screen. Example: on a 1920 px screen the view must be 960
		        // px or taller.
		        if(FNVRImageView.this.getHeight()<dm.heightPixels/2)
		        {
		        	AppContext.showToast(StringRes.fn_msg_switch_to_full_screen,0);
		        	return;
		        }
				if(settingsLayout.isShown()) {
					settingsLayout.hide();
				} else {
					settingsLayout.show(FNVRImageView.this);
				}
			} else if(id == com.zenlavik.fnmulticam.IdRes.img_scale && scaleClickListener != null){
				scaleClickListener.onClick(view);
			}
		}
	};
	
	private OnClickListener scaleClickListener;

	/**
	 * Set click listener for scale button
	 * @param listener View.OnClickListener
	 */
	public void setOnScaleClickListener(View.OnClickListener listener) {
		scaleClickListener = listener;
	}
	
	/**
	 * Set image listener for vr image
	 * @param listener VRStateListener
	 */
	public void setOnVRImageListener(VRStateListener listener)
	{
		vrStateListener = listener;
	}
	
	/**
	 * Enable/Disable scalable mode of current image view
	 * @param enabled
	 */
	public void setScalable(boolean enabled)
	{
		scalable = enabled;
	}
	
	/**
	 * Scalable flag of current view
	 */
	private boolean scalable = false;
}
