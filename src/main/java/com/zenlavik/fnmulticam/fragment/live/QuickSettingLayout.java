/*
 * Shows a dimmed, full-screen overlay with a four-column grid of quick-setting tiles for the given
 * camera devices, and acts on taps on those tiles. show() rebuilds the shared items list and gives
 * it to a new grid adapter. With any number of devices other than one it lists only general mode
 * tiles and an other-settings tile. With exactly one device it lists that device's modes, its
 * fisheye display tiles and, for a remote camera, tiles for individual settings. The click
 * listener finds the tapped tile by its grid position, then navigates, opens a SettingsDialog,
 * runs the SettingApplier or writes display values to the device's RtspCameraView and to
 * SettingsStore, and a touch on the background outside the grid hides the overlay.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import app.device.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.app.AppInfo;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.camera.view.RtspCameraView;
import com.zenlavik.fnmulticam.dialog.SettingsDialog;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment.FisheyeMode;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.launch.setting.SettingApplier;
import com.zenlavik.fnmulticam.player.PlayerConstants;
import com.zenlavik.fnmulticam.settings.SettingItem;
import com.zenlavik.fnmulticam.settings.SettingsStore;
import com.zenlavik.fnmulticam.widget.RatioGridView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The layout listens to touches on itself and on its grid, but onTouch consumes only the touches
 * aimed at the layout.
 */
public class QuickSettingLayout extends LinearLayout implements View.OnTouchListener
{
	/**
	 * Created once in init(). hide() takes its adapter away, and show() gives it a new adapter.
	 */
	private RatioGridView gridView;
	/**
	 * Tiles in grid order. The click listener reads items.get(position), so this list must be the
	 * one the current adapter was built from. show() clears and refills it each time.
	 */
	private ArrayList<QuickSettingItem> items = new ArrayList<>();

	/**
	 * Each constructor calls init() after super, so the grid exists before show() or hide() can be
	 * called.
	 */
	public QuickSettingLayout(Context context)
	{
		super(context);
		this.init();
	}
	
	public QuickSettingLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init();
	}
	
	public QuickSettingLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.init();
	}

	/**
	 * Tiles whose clickable flag is set are handled by their camera mode. The video and photo
	 * tiles hide the overlay and navigate. The timelapse, capture and self-timer tiles open a
	 * dialog for the matching device setting and leave the overlay open. Every clickable tile then
	 * goes through applyVrSettings. Tiles without the flag go by their setting item instead.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// The position comes from the adapter that show() built over this same list, so the
			// index matches as long as items has not been refilled since.
			final QuickSettingItem item = items.get(position);
			if (item.clickable)
			{
				Logger.info("QuickSettingLayout", "onPopupItemClick: position: " + position + ", cameraMode: " + item.cameraMode);
				if (item.cameraMode == CameraMode.MODE_VIDEO)
				{
					// Hidden before navigating, so the grid's adapter is gone when the new screen
					// takes over.
					hide();
					FragmentNavigator.navigate(CameraMode.MODE_VIDEO, null);
				}
				else if (item.cameraMode == CameraMode.MODE_VIDEO_TIMELAPSE)
				{
					// show() adds this tile only when the device has a "video_timelapse" setting,
					// so the lookup finds an entry here. The same holds for the photo timelapse,
					// capture and self-timer tiles below.
					SettingsDialog dialog = new SettingsDialog((Activity) getContext(), item.camera.state.settings.get("video_timelapse"), item.camera);
					dialog.show();
				}
				else if (item.cameraMode == CameraMode.MODE_PHOTO)
				{
					hide();
					FragmentNavigator.navigate(CameraMode.MODE_PHOTO, null);
				}
				else if (item.cameraMode == CameraMode.MODE_PHOTO_TIMELAPSE)
				{
					SettingsDialog dialog = new SettingsDialog((Activity) getContext(), item.camera.state.settings.get("photo_timelapse"), item.camera);
					dialog.show();
				}
				else if (item.cameraMode == CameraMode.MODE_PHOTO_CAPTURE)
				{
					SettingsDialog dialog = new SettingsDialog((Activity) getContext(), item.camera.state.settings.get("capture_mode"), item.camera);
					dialog.show();
				}
				else if (item.cameraMode == CameraMode.MODE_PHOTO_SELFTIMER)
				{
					SettingsDialog dialog = new SettingsDialog((Activity) getContext(), item.camera.state.settings.get("photo_selftimer"), item.camera);
					dialog.show();
				}
				// Runs after every mode action, including navigation. The general mode tiles built
				// for several devices carry a null camera, so applyVrSettings returns at once for
				// them.
				applyVrSettings(item);
			}
			else
			{
				// With no setting, apply runs without a device when the entry has none, or for a
				// phone camera only if playback mode can be entered. Any other device must not be busy.
				SettingItem settingInfo = item.settingItem;
				Logger.info("QuickSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + settingInfo);
				// A tile that carries a setting opens a dialog for it. The other-settings tiles
				// are added in show() with a null setting, so they fall through to the
				// SettingApplier branches below.
				if (settingInfo != null)
				{
					SettingsDialog dialog = new SettingsDialog((Activity) getContext(), settingInfo, item.camera);
					dialog.show();
				}
				else if (item.camera == null || item.camera.type == CameraType.CAMERA_PHONE)
				{
					if (item.camera == null || item.camera.canEnterMode(true, CameraMode.MODE_PLAYBACK))
					{
						// Runs with no device. For example, the other-settings tile built for
						// several devices with no remote camera among them has a null camera and
						// comes straight here.
						SettingApplier.apply(null, false);
					}
				}
				else
				{
					// Any camera that is neither absent nor a phone camera is applied only when
					// checkNotBusy(true) passes.
					if (item.camera.checkNotBusy(true))
					{
						SettingApplier.apply(item.camera, false);
					}
				}
			}
		}
	};

	/**
	 * Pushes a display-mode tile's choice to the device's view. It picks one of three ways
	 * depending on whether the device reports a video fisheye mode, a photo fisheye mode, or
	 * neither. Only the third way, used for the dewarp tiles built when there is no fisheye
	 * setting, stores the choice under "vr_display_mode" and notifies listeners. applyVrSettings
	 * calls it before handling settings and direction.
	 */
	private void applyItem(QuickSettingItem qsItem) {
		final RtspCameraView wowzaInfo = (RtspCameraView) qsItem.camera.getView();
		final CameraDevice device = qsItem.camera;
		final String cameraLabel = device.getVideoFisheyeMode();
		final String reference = device.getPhotoFisheyeMode();
		// The item's fisheye mode as a number; items without one give 0.
		int value = qsItem.fisheyeMode == null ? 0 : qsItem.fisheyeMode.ordinal();
		// Mode items also come here; they leave the view and the store untouched.
		if (qsItem.cameraMode != null)
			return;
		// When the device reports a video or a photo fisheye mode, the item's value goes straight
		// to the view. Nothing is stored and nothing is reloaded.
		if (device.isVideoSupported() && cameraLabel != null) {
			setVrDisplay(device, value);
		} else if (device.supportsPhoto() && reference != null) {
			setDisplayMode(device, value);
		} else {
			// For example, a tile with MODE_HALF_DEWARP on a device that reports no fisheye mode
			// string stores that mode's ordinal, passes the same ordinal to setDisplayMode,
			// notifies listeners and then hides. The store is written before the notification, so
			// listeners read the new value.
			if (qsItem.dewarpMode == SettingsStore.DewarpMode.MODE_NORMAL) {
				// The normal tile goes through setVrDisplay with key 1, not through setDisplayMode
				// like the other two.
				setVrDisplay(device, 1);
				SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_NORMAL.ordinal());
				FragmentNavigator.notifySettingChanged();
			} else if (qsItem.dewarpMode == SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES) {
				SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
				setDisplayMode(device, SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
				FragmentNavigator.notifySettingChanged();
			} else if (qsItem.dewarpMode == SettingsStore.DewarpMode.MODE_HALF_DEWARP) {
				SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
				setDisplayMode(device, SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
				FragmentNavigator.notifySettingChanged();
			} else {
				// A tile without a known dewarp mode returns here without hiding, so the overlay
				// stays open.
				return;
			}
		}
		// Reached by the two fisheye-string branches and the three dewarp branches above.
		hide();
	}

	/**
	 * Adds display-mode tiles for a remote camera, and only when VR is enabled in AppConfig.
	 */
	private void applyFisheyeMode(final CameraDevice device)
	{
		if (!AppConfig.vrEnabled)
			return;

		if (device.type == CameraType.CAMERA_REMOTE)
		{
			HashMap<String, SettingItem> settingInfos = device.state.settings;
			// Without a settings map no display tiles are added.
			if (settingInfos == null)
				return;
			
			boolean videoSupported = device.isVideoSupported();
			boolean isReadOnly = device.supportsPhoto();

			// Inside the condition, && binds tighter than ||, and each assignment runs only when
			// its side is evaluated. So fisheyeItem holds whichever lookup succeeded, and video
			// comes first. For example, if video is supported but has no "video_fisheye_mode",
			// while photo is supported and has "photo_fisheye_mode", the photo entry is passed on.
			SettingItem fisheyeItem;
			if (videoSupported && (fisheyeItem = settingInfos.get("video_fisheye_mode")) != null
					|| isReadOnly && (fisheyeItem = settingInfos.get("photo_fisheye_mode")) != null)
				addDisplayModeItems(device, fisheyeItem);
			// without a generic fisheye setting the default display modes are listed
			else if ((fisheyeItem = settingInfos.get("fisheye_mode")) == null)
				addDisplayModeItems(device, fisheyeItem);
		}
	}

	/**
	 * Casts the device's view to RtspCameraView and passes the mode on. The three other view
	 * helpers below work the same way.
	 */
	private void setDisplayMode(CameraDevice device, int value) {
		((RtspCameraView) device.getView()).setDisplayMode(value);
	}

	private void setDisplayModeAndValue(CameraDevice device, int key, int value) {
		((RtspCameraView) device.getView()).setDisplayModeAndValue(key, value);
	}

	/**
	 * Sends a fisheye mode to the device's photo fisheye setting, and only when the device has
	 * that setting and checkNotBusy(true) passes. The stored VR settings mode and direction are
	 * read on the calling thread before the thread starts, so the background work uses the values
	 * as they were at the call. The thread maps the mode to a device string, updates the setting
	 * unless it already has that value, then sets the view, writes "vr_display_mode" and notifies
	 * listeners with the setting.
	 */
	private void applyPhotoFisheyeMode(final CameraDevice device, final FisheyeMode mode)
	{
		final SettingItem fisheyeItem = device.state.settings.get("photo_fisheye_mode");
		final RtspCameraView wowzaInfo = (RtspCameraView) device.getView();
        int settingMode = SettingsStore.getInt("vr_settings", 0);
		int direction = SettingsStore.getInt("vr_direction", 0);
		if (fisheyeItem != null && device.checkNotBusy(true))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// A mode with no mapping below leaves value null, and then nothing is sent,
					// stored or notified.
					String value = null;
					if (mode == FisheyeMode.MODE_NORMAL_180)
						value = "normal";
					else if (mode == FisheyeMode.MODE_NORMAL_360)
						value = "360_all";
					else if (mode == FisheyeMode.MODE_FISHEYES)
						value = "single_fisheye";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_2IN1)
						value = "2in1";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_3IN1)
						value = "3in1";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_4IN1)
						value = "4in1";
					else if (mode == FisheyeMode.MODE_360_VR)
						value = "half_dewarp";
					else if (mode == FisheyeMode.MODE_360_VR_DUAL_CAM)
						value = "full_dewarp";
					else if (mode == FisheyeMode.MODE_FISHEYES_BALL)
						value = "fisheye_ball";
					else if (mode == FisheyeMode.MODE_180_FRONT)
						value = "180_front";
					else if (mode == FisheyeMode.MODE_180_BACK)
						value = "180_back";
					else if (mode == FisheyeMode.MODE_CAR)
						value = "car_mode";

					// Because of the short-circuit, no update is sent when the device already
					// holds the target value, yet the display and store are still refreshed. For
					// example, MODE_NORMAL_360 maps to "360_all". If the item already holds that
					// value, the normal branch below stores MODE_NORMAL, calls setVrDisplay(0) and
					// sets normalValue.
					if (value != null && (fisheyeItem.value.equals(value) || device.updateSettingValue(fisheyeItem, value, true, true).changed))
					{
						// Half dewarp passes the direction read at the start and restores the VR
						// settings mode read at the start.
						if (mode == FisheyeMode.MODE_360_VR) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							setVrDisplayValues(device, direction, SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							setVrSettingsMode(wowzaInfo, settingMode);
						} else if (mode == FisheyeMode.MODE_FISHEYES) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
							setVrDisplay(device, 1);
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						} else if (mode == FisheyeMode.MODE_360_VR_DUAL_CAM) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							setVrDisplayValues(device, direction, SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal());
							setVrSettingsMode(wowzaInfo, settingMode);
						} else if (mode == FisheyeMode.MODE_FISHEYES_BALL) {
							// The ball mode stores MODE_BALL but gives the view the direction
							// together with the single-fisheye ordinal.
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_BALL.ordinal());
							setDisplayModeAndValue(device, direction, SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						} else if (mode == FisheyeMode.MODE_SEGMENTATION_4IN1
								|| mode == FisheyeMode.MODE_SEGMENTATION_3IN1
								|| mode == FisheyeMode.MODE_SEGMENTATION_2IN1
								|| mode== FisheyeMode.MODE_NORMAL_180
								|| mode == FisheyeMode.MODE_NORMAL_360
								|| mode == FisheyeMode.MODE_180_BACK
								|| mode == FisheyeMode.MODE_180_FRONT
								||mode == FisheyeMode.MODE_CAR) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_NORMAL.ordinal());
							setVrDisplay(device, 0);
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						}
						// Notifies after "vr_display_mode" has been written, so listeners see the
						// new value.
						FragmentNavigator.notifySettingChanged(fisheyeItem);
					}
				}
			}).start();
		}
	}

	/**
	 * Follows the same steps as applyPhotoFisheyeMode, but for the "video_fisheye_mode" setting.
	 * For half dewarp and ball it passes the stored "vr_display_mode" to the view instead of a
	 * fixed ordinal.
	 */
	private void applyVideoFisheyeMode(final CameraDevice device, final FisheyeMode mode)
	{
		final SettingItem fisheyeItem = device.state.settings.get("video_fisheye_mode");
		final RtspCameraView wowzaInfo = (RtspCameraView) device.getView();
		int settingMode = SettingsStore.getInt("vr_settings", 0);
		int direction = SettingsStore.getInt("vr_direction", 0);
		// Read once, before the thread starts. The putInt calls inside the thread do not change
		// what is passed to the view.
		int displayMode = SettingsStore.getInt("vr_display_mode", 0);
		if (fisheyeItem != null && device.checkNotBusy(true))
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					String value = null;
					if (mode == FisheyeMode.MODE_NORMAL_180)
						value = "normal";
					else if (mode == FisheyeMode.MODE_NORMAL_360)
						value = "360_all";
					else if (mode == FisheyeMode.MODE_FISHEYES)
						value = "single_fisheye";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_2IN1)
						value = "2in1";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_3IN1)
						value = "3in1";
					else if (mode == FisheyeMode.MODE_SEGMENTATION_4IN1)
						value = "4in1";
					else if (mode == FisheyeMode.MODE_360_VR)
						value = "half_dewarp";
					else if (mode == FisheyeMode.MODE_360_VR_DUAL_CAM)
						value = "full_dewarp";
					else if (mode == FisheyeMode.MODE_FISHEYES_BALL)
						value = "fisheye_ball";
					else if (mode == FisheyeMode.MODE_180_FRONT)
						value = "180_front";
					else if (mode == FisheyeMode.MODE_180_BACK)
						value = "180_back";
					else if (mode == FisheyeMode.MODE_CAR)
						value = "car_mode";

					// Like the photo variant, a value that is already set skips the update request
					// but still refreshes the display and the store.
					if (value != null && (fisheyeItem.value.equals(value) || device.updateSettingValue(fisheyeItem, value, true, true).changed))
					{
						if (mode == FisheyeMode.MODE_360_VR) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							setVrDisplayValues(device, direction, displayMode);
							setVrSettingsMode(wowzaInfo, settingMode);
						} else if (mode == FisheyeMode.MODE_FISHEYES) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal());
							setVrDisplay(device, 1);
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						} else if (mode == FisheyeMode.MODE_FISHEYES_BALL) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_BALL.ordinal());
							setDisplayModeAndValue(device, direction, displayMode);
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						} else if (mode == FisheyeMode.MODE_SEGMENTATION_4IN1
								|| mode == FisheyeMode.MODE_SEGMENTATION_3IN1
								|| mode == FisheyeMode.MODE_SEGMENTATION_2IN1
								|| mode== FisheyeMode.MODE_NORMAL_180
								|| mode == FisheyeMode.MODE_NORMAL_360
								|| mode == FisheyeMode.MODE_180_BACK
								|| mode == FisheyeMode.MODE_180_FRONT
								|| mode == FisheyeMode.MODE_CAR) {
							SettingsStore.putInt("vr_display_mode", SettingsStore.DewarpMode.MODE_NORMAL.ordinal());
							setVrDisplay(device, 0);
							setVrSettingsMode(wowzaInfo, PlayerConstants.normalValue);
						}
						// Runs for every mapped mode, including one that matches none of the
						// branches above.
						FragmentNavigator.notifySettingChanged(fisheyeItem);
					}
				}
			}).start();
		}
	}

	/**
	 * Appends display-mode tiles after a header. With no fisheye setting, it adds fixed normal and
	 * VR tiles, plus a fisheyes tile when enabled in AppConfig. Each of these is marked as
	 * selected when the stored "vr_display_mode" equals its ordinal. With a setting, it adds one
	 * tile for each supported value found in the setting's values.
	 */
	private void addDisplayModeItems(CameraDevice device, SettingItem item)
	{
		String label = null;
		if (item == null) {
			int displayMode = SettingsStore.getInt("vr_display_mode", 0);
			items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_display_mode)));
			items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_normal, getContext().getString(StringRes.fn_title_display_mode_normal), device, SettingsStore.DewarpMode.MODE_NORMAL, displayMode == SettingsStore.DewarpMode.MODE_NORMAL.ordinal()));
			items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_vr, getContext().getString(StringRes.fn_title_display_mode_vr), device, SettingsStore.DewarpMode.MODE_HALF_DEWARP, displayMode == SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal()));
			if (AppConfig.fisheyesEnabled) {
				items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_fisheyes, getContext().getString(StringRes.fn_title_display_mode_fisheyes), device, SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES, displayMode == SettingsStore.DewarpMode.MODE_SINGLE_FISHEYES.ordinal()));
			}
		} else {
			// modes and item.values are the same list, so each loop below checks the same entries
			// it counts.
			ArrayList<String> modes = item.values;
			if (device.isVideoSupported()) {
				label = device.getVideoFisheyeMode();
			} else if (device.supportsPhoto()) {
				label = device.getPhotoFisheyeMode();
			}
			// A section needs the device's current mode string and at least two values to choose
			// between. With one value or none, no header or tiles are added.
			if (label != null && modes != null && modes.size() > 1) {
				items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_display_mode)));
				// Each loop looks for one value and stops at the first match, so a value listed
				// twice still gives one tile. Tiles appear in this code's fixed order, not in the
				// order of the values. Values not searched for give no tile. For example, values
				// ["360_all","normal"] with label "normal" give a header, then a selected normal
				// tile, then an unselected 360 tile.
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("single_fisheye")) {
						SettingsStore.getInt("vr_display_mode", 0);
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_fisheyes, getContext().getString(StringRes.fn_title_display_mode_fisheyes), device, FisheyeMode.MODE_FISHEYES, label.equals("single_fisheye")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("normal")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_normal_180, getContext().getString(StringRes.fn_title_display_mode_normal_180), device, FisheyeMode.MODE_NORMAL_180, label.equals("normal")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("360_all")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_normal_360, getContext().getString(StringRes.fn_title_display_mode_normal_360), device, FisheyeMode.MODE_NORMAL_360, label.equals("360_all")));
						break;
					}
				}
				// The ball tile depends on a config flag as well as on the value being present.
				if (AppConfig.ballEnabled) {
					SettingsStore.getInt("vr_display_mode", 0);
					for (int j = 0; j < modes.size(); j++) {
						if (item.values.get(j).equals("fisheye_ball")) {
							items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_ball, getContext().getString(StringRes.fn_title_display_mode_ball), device, FisheyeMode.MODE_FISHEYES_BALL, label.equals("fisheye_ball")));
							break;
						}
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("half_dewarp")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_vr, getContext().getString(StringRes.fn_title_display_mode_vr), device, FisheyeMode.MODE_360_VR, label.equals("half_dewarp")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("full_dewarp")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_720, getContext().getString(StringRes.fn_title_display_mode_720), device, FisheyeMode.MODE_360_VR_DUAL_CAM, label.equals("full_dewarp")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("car_mode")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_car, getContext().getString(StringRes.fn_title_display_mode_car), device, FisheyeMode.MODE_CAR, label.equals("car_mode")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("2in1")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_segmentation_2in1, getContext().getString(StringRes.fn_title_display_mode_2in1), device, FisheyeMode.MODE_SEGMENTATION_2IN1, label.equals("2in1")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("3in1")) {
						items.add(new QuickSettingItem(DrawableRes.mc_display_btn_mode_segmentation_3in1, getContext().getString(StringRes.fn_title_display_mode_3in1), device, FisheyeMode.MODE_SEGMENTATION_3IN1, label.equals("3in1")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("180_front")) {
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_front_camera_mode, getContext().getString(StringRes.fn_title_display_mode_180_front), device, FisheyeMode.MODE_180_FRONT, label.equals("180_front")));
						break;
					}
				}
				for (int j = 0; j < modes.size(); j++) {
					if (item.values.get(j).equals("180_back")) {
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_back_camera_mode, getContext().getString(StringRes.fn_title_display_mode_180_back), device, FisheyeMode.MODE_180_BACK, label.equals("180_back")));
						break;
					}
				}
			}
		}
	}

	private void setVrSettingsMode(RtspCameraView wowzaInfo, int value) {
		wowzaInfo.setVrSettingsMode(value);
	}

	/**
	 * Runs for every clickable tile that has a camera, and only when VR is enabled and the camera
	 * is remote. It first applies the tile's display mode through applyItem. A tile with a VR
	 * settings mode stores it and sends it to the view. Otherwise a tile with a direction sets the
	 * view's bottom, upper or front display, then stores the direction. It hides the overlay
	 * unless the tile has neither a settings mode nor a direction.
	 */
	private void applyVrSettings(QuickSettingItem item) {
		if (item.camera == null)
			return;

		if (AppConfig.vrEnabled)
			if (item.camera.type == CameraType.CAMERA_REMOTE)
			{
				final RtspCameraView wowzaInfo = (RtspCameraView) item.camera.getView();
				// Defaults to the 360 VR ordinal when nothing has been stored yet.
				int fisheyesMode = SettingsStore.getInt("vr_fisheyes_mode", SettingsStore.FisheyeMode.MODE_360_VR.ordinal());
				// Both mode strings are read before applyItem runs and are used for every
				// direction branch below.
				String cameraLabel  = item.camera.getVideoFisheyeMode();
				String reference = item.camera.getPhotoFisheyeMode();
				applyItem(item);
				if (item.vrSettingsMode == SettingsStore.VrSettingsMode.SETTINGS_VR) {
					SettingsStore.putInt("vr_settings", SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal());
					wowzaInfo.setVrSettingsMode(SettingsStore.VrSettingsMode.SETTINGS_VR.ordinal());
				} else if (item.vrSettingsMode == SettingsStore.VrSettingsMode.SETTINGS_NORMAL) {
					SettingsStore.putInt("vr_settings", SettingsStore.VrSettingsMode.SETTINGS_NORMAL.ordinal());
					wowzaInfo.setVrSettingsMode(SettingsStore.VrSettingsMode.SETTINGS_NORMAL.ordinal());
				} else {
					if (item.vrDirection == SettingsStore.VrDirection.SETTINGS_BOTTOM) {
						// With a video or a photo fisheye mode, only the strings
						// "half_dewarp" and "full_dewarp" select a display. The stored fisheye
						// mode is used only when neither is available.
						if ((item.camera.isVideoSupported() && cameraLabel != null) || (item.camera.supportsPhoto() && reference != null)) {
							if ((item.camera.isVideoSupported() && cameraLabel.equals("half_dewarp")) || (item.camera.supportsPhoto() && reference.equals("half_dewarp"))) {
								wowzaInfo.setBottomDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							} else if ((item.camera.supportsPhoto() && reference.equals("full_dewarp")) || (item.camera.isVideoSupported() && cameraLabel.equals("full_dewarp"))) {
								wowzaInfo.setBottomDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal());
							}
						} else {
							// The stored fisheye mode picks ballValue for the ball mode and
							// dewarpValue for 360 VR. Any other stored value sets no display,
							// though the direction is still stored.
							if (fisheyesMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
								wowzaInfo.setBottomDisplay(((Activity) getContext()), PlayerConstants.ballValue, fisheyesMode);
							} else if (fisheyesMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
								wowzaInfo.setBottomDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, fisheyesMode);
							}
						}
						// The direction is saved whether or not a display call was made above.
						SettingsStore.putInt("vr_direction", SettingsStore.VrDirection.SETTINGS_BOTTOM.ordinal());
					} else if (item.vrDirection == SettingsStore.VrDirection.SETTINGS_UPPER) {
						if ((item.camera.isVideoSupported() && cameraLabel != null) || (item.camera.supportsPhoto() && reference != null)) {
							if ((item.camera.isVideoSupported() && cameraLabel.equals("half_dewarp")) || (item.camera.supportsPhoto() && reference.equals("half_dewarp"))) {
								wowzaInfo.setUpperDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							} else if ((item.camera.isVideoSupported() && cameraLabel.equals("full_dewarp")) || (item.camera.supportsPhoto() && reference.equals("full_dewarp"))) {
								wowzaInfo.setUpperDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal());
							}
						} else {
							if (fisheyesMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
								wowzaInfo.setUpperDisplay(((Activity) getContext()), PlayerConstants.ballValue, fisheyesMode);
							} else if (fisheyesMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
								wowzaInfo.setUpperDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, fisheyesMode);
							}
						}
						SettingsStore.putInt("vr_direction", SettingsStore.VrDirection.SETTINGS_UPPER.ordinal());
					} else if (item.vrDirection == SettingsStore.VrDirection.SETTINGS_FRONT) {
						if ((item.camera.isVideoSupported() && cameraLabel != null) || (item.camera.supportsPhoto() && reference != null)) {
							if ((item.camera.isVideoSupported() && cameraLabel.equals("half_dewarp")) || (item.camera.supportsPhoto() && reference.equals("half_dewarp"))) {
								wowzaInfo.setFrontDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_HALF_DEWARP.ordinal());
							} else if ((item.camera.isVideoSupported() && cameraLabel.equals("full_dewarp")) || (item.camera.supportsPhoto() && reference.equals("full_dewarp"))) {
								wowzaInfo.setFrontDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, SettingsStore.DewarpMode.MODE_FULL_DEWARP.ordinal());
							}
						} else {
							if (fisheyesMode == SettingsStore.FisheyeMode.MODE_BALL.ordinal()) {
								wowzaInfo.setFrontDisplay(((Activity) getContext()), PlayerConstants.ballValue, fisheyesMode);
							} else if (fisheyesMode == SettingsStore.FisheyeMode.MODE_360_VR.ordinal()) {
								wowzaInfo.setFrontDisplay(((Activity) getContext()), PlayerConstants.dewarpValue, fisheyesMode);
							}
						}
						SettingsStore.putInt("vr_direction", SettingsStore.VrDirection.SETTINGS_FRONT.ordinal());
					} else return;
				}
				hide();
			}
	}

	private void setVrDisplay(CameraDevice device, int key) {
		((RtspCameraView) device.getView()).setVrDisplay(key);
	}

	private void setVrDisplayValues(CameraDevice device, int key, int value) {
		((RtspCameraView) device.getView()).setVrDisplayValues(key, value);
	}

	/**
	 * Taking the adapter away clears the grid. show() must build a new adapter before the grid
	 * displays anything again.
	 */
	public void hide()
	{
		gridView.setAdapter(null);
		setVisibility(GONE);
	}

	/**
	 * Rebuilds the tile list for the given devices and shows the overlay. Mode tiles are marked as
	 * selected when their mode equals currentMode.
	 */
	public void show(ArrayList<CameraDevice> devices, CameraMode currentMode)
	{
		items.clear();
		// Zero devices also take this branch. The general list is shown, and the other-settings
		// tile gets a null camera.
		if (devices.size() != 1)	// show all general settings
		{
			items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_mode)));
			// The camera is null here, so after navigation applyVrSettings does nothing for these
			// tiles.
			items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_video, getContext().getString(StringRes.fn_title_video_mode), null, CameraMode.MODE_VIDEO, currentMode == CameraMode.MODE_VIDEO));
			items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo, getContext().getString(StringRes.fn_title_photo_mode), null, CameraMode.MODE_PHOTO, currentMode == CameraMode.MODE_PHOTO));
			
			items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_quick_setting)));
			// Only the first remote camera in the list is kept. If none is found, the
			// other-settings tile runs the applier without a device.
			CameraDevice remoteCamera = null;
			for (CameraDevice device : devices)
			{
				if (device.type == CameraType.CAMERA_REMOTE)
				{
					remoteCamera = device;
					break;
				}
			}
			items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_others, getContext().getString(StringRes.fn_title_other_setting), remoteCamera, null));
		}
		else	// show all device settings
		{
			CameraDevice device = devices.get(0);
			items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_mode)));
			// basicCount counts plain video and photo modes, and extCount counts timelapse,
			// capture and self-timer modes. Together they decide below whether the mode section is
			// kept.
			int basicCount = 0, extCount = 0;
			if (device.isVideoSupported())
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_video, getContext().getString(StringRes.fn_title_video_mode), device, CameraMode.MODE_VIDEO, currentMode == CameraMode.MODE_VIDEO));
				basicCount++;
			}
			if (device.isVideoSupported() && device.state.settings.get("video_timelapse") != null)
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_video_timelapse, getContext().getString(StringRes.fn_title_camera_video_timelapse), device, CameraMode.MODE_VIDEO_TIMELAPSE, currentMode == CameraMode.MODE_VIDEO_TIMELAPSE));
				extCount++;
			}
			if (device.supportsPhoto())
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo, getContext().getString(StringRes.fn_title_photo_mode), device, CameraMode.MODE_PHOTO, currentMode == CameraMode.MODE_PHOTO));
				basicCount++;
			}
			if (device.supportsPhoto() && device.state.settings.get("photo_timelapse") != null)
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo_timelapse, getContext().getString(StringRes.fn_title_camera_photo_timelapse), device, CameraMode.MODE_PHOTO_TIMELAPSE, currentMode == CameraMode.MODE_PHOTO_TIMELAPSE));
				extCount++;
			}
			if (device.supportsPhoto() && device.state.settings.get("capture_mode") != null)	// check still capture under open & still mode
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo_burst, getContext().getString(StringRes.fn_title_burst_mode), device, CameraMode.MODE_PHOTO_CAPTURE, currentMode == CameraMode.MODE_PHOTO_CAPTURE));
				extCount++;
			}
			if (device.supportsPhoto() && device.state.settings.get("photo_selftimer") != null)	// check timer capture under open & still mode
			{
				items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo_timer, getContext().getString(StringRes.fn_title_camera_photo_selftimer), device, CameraMode.MODE_PHOTO_SELFTIMER, currentMode == CameraMode.MODE_PHOTO_SELFTIMER));
				extCount++;
			}
			// When the device offers fewer than two basic modes and no extended one, the whole
			// list is cleared, header included, so no mode section appears. For example, with only
			// video supported, basicCount is 1 and extCount is 0, so the list is emptied before the
			// fisheye and setting entries are appended.
			if (basicCount < 2 && extCount == 0)
				items.clear();

			// Display tiles are appended after the possible clear, so they remain even when the
			// mode section is dropped.
			applyFisheyeMode(device);

			// The quick-setting header is always added, even when no setting tiles follow for a
			// camera that is not remote.
			items.add(new QuickSettingItem(getContext().getString(StringRes.fn_title_quick_setting)));
			if (device.type == CameraType.CAMERA_REMOTE)
			{
				SettingItem settingItem = null;
				// Each setting tile below is added only when its setting exists and has a list of
				// values to choose from.
				boolean videoSupported = device.isVideoSupported();
				boolean isReadOnly = device.supportsPhoto();

				if (videoSupported)
				{
					settingItem = device.state.settings.get("video_resolution");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_video_resolution, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}

				if (videoSupported)
				{
					settingItem = device.state.settings.get("video_cyclic");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_video_cyclic, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}
				
				// HDR also needs two config flags to allow it.
				if (!AppConfig.videoHdrHidden && !AppConfig.videoHdrExcluded && videoSupported)
				{
					settingItem = device.state.settings.get("video_hdr");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_video_hdr, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}

				if (isReadOnly)
				{
					settingItem = device.state.settings.get("photo_resolution");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_photo_resolution, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}

				if (isReadOnly)
				{
					settingItem = device.state.settings.get("photo_burst");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mode_photo_burst, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}
				
				// The stitching tile depends only on the setting being present, not on video or
				// photo support.
				settingItem = device.state.settings.get("stitching_mode");
				if (settingItem != null && settingItem.values != null)
				{
					items.add(new QuickSettingItem(DrawableRes.mc_live_btn_stitch_mode, settingItem.getDisplayName(getContext()), device, settingItem));
				}

				// The p2p tile needs p2p support in AppConfig, a "p2p_password" entry, and a
				// "p2p_enable" entry that has values.
				if (AppConfig.p2pSupported && device.state.settings.get("p2p_password") != null)
				{
					settingItem = device.state.settings.get("p2p_enable");
					if (settingItem != null && settingItem.values != null)
					{
						items.add(new QuickSettingItem(DrawableRes.mc_live_btn_p2p_mode, settingItem.getDisplayName(getContext()), device, settingItem));
					}
				}

				if (AppConfig.mirrorSupported)
				{
					// Comes from the app-wide settings, not the device's, and is added without
					// checking it. If the lookup finds nothing, the tile carries a null setting,
					// and a tap goes to the busy check and the SettingApplier.
					settingItem = AppInfo.getInstance().settings.get("app_live_mirror");
					items.add(new QuickSettingItem(DrawableRes.mc_live_btn_mirror, getContext().getString(StringRes.fn_title_camera_mirror), device, settingItem));
				}
			}

			// The other-settings tile is always last. Its null setting sends a tap to the
			// SettingApplier branches.
			items.add(new QuickSettingItem(DrawableRes.mc_live_btn_setting_others, getContext().getString(StringRes.fn_title_other_setting), device, null));
		}

		// A new adapter over the refilled list keeps grid positions aligned with items. The cast
		// needs the layout's context to be an Activity.
		gridView.setAdapter(new QuickSettingAdapter((Activity) getContext(), items));
		setVisibility(VISIBLE);
	}
	
	/**
	 * Builds and adds the grid. It is called from every constructor.
	 */
	public void init()
	{	
		this.setGravity(Gravity.CENTER);
		this.setOnTouchListener(this);
		this.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
		
		gridView = new RatioGridView(this.getContext());
		// 930 is a fixed width in pixels, because LayoutParams takes raw pixel values. The grid
		// fills the height less the top and bottom margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(930, LayoutParams.MATCH_PARENT);
		// Margins are 100 in landscape and 300 in portrait. onConfigurationChanged applies the
		// same rule.
		int margin = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 100 : 300;
		params.setMargins(0, margin, 0, margin);
		gridView.setLayoutParams(params);
		gridView.setDividerHeight(0);
		gridView.setCacheColorHint(0);
		gridView.setSelector(ColorRes.transparent);
		gridView.setBackgroundResource(DrawableRes.mc_live_quicksetting_bg);
		gridView.setNumColumns(4);
		gridView.setSideRatio(1.2f);
		gridView.setOnItemClickListener(itemClickListener);
		// onTouch returns false for the grid, so taps on the grid reach its own item handling.
		gridView.setOnTouchListener(this);
		this.addView(gridView);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Changes the existing params in place, then sets them again so the new margins are
		// applied.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
		int margin = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? 100 : 300;
		params.setMargins(0, margin, 0, margin);
		gridView.setLayoutParams(params);
	}
	
	/**
	 * Consumes every touch event on the background itself, because a view that does not consume
	 * ACTION_DOWN does not receive the later ACTION_UP. It hides the overlay on ACTION_UP.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		if (view == this)
		{
			if (event.getAction()== MotionEvent.ACTION_UP)
				hide();
			return true;
		}
		return false;
	}	
}
