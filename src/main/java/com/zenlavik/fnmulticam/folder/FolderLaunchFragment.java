/*
 * Shows a list of folder sources (remote and OTG cameras, the local app folder, the editing
 * folder, an analysis entry and the SD card) and opens the chosen one in the matching fragment.
 * The static open method decides whether to skip the list and open a single source directly. When
 * the list is shown, onCreateView fills it through buildFolders, and onCameraListChanged refills
 * it. The adapter and the click listener both read the shared folders list by position.
 */
package com.zenlavik.fnmulticam.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.device.ViewScaler;
import lib.camera.protocol.model.file.VirtualFile;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.analysis.AnalysisFragment;
import com.zenlavik.fnmulticam.editing.fragment.EditingLaunchFragment;
import com.zenlavik.fnmulticam.folder.FolderFragment.FolderSourceType;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class FolderLaunchFragment extends BaseFragment
{
	/**
	 * Created in onCreate, so it exists before onCreateView and getView scale their inflated
	 * views.
	 */
	private ViewScaler viewScaler;
	private ListView folderList;
	/**
	 * Set once when the class loads: true only when editing is disabled and folders are not
	 * locked, which is when open may bypass the list.
	 */
	private static final boolean localOnly = !AppConfig.editingEnabled && !AppConfig.lockFolders;

	/**
	 * Row views cached in each row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class FolderViewHolder
	{
		public LinearLayout background;
		public ImageView thumb;
		public TextView label;
	}

	/**
	 * One list entry; the constructor overload used decides its source type.
	 */
	private class FolderItem
	{
		public FolderFragment.FolderSourceType type;
		public int iconRes;
		public int backgroundRes;
		public String title;
		public String path;
		public VirtualFile thumbnail;
		public CameraDevice source;

		/**
		 * No path: marks the analysis entry, which the click listener routes by its null path.
		 */
		public FolderItem(int icon, int background, String title)
		{
			type = FolderFragment.FolderSourceType.TYPE_TRACKING;

			iconRes = icon;
			backgroundRes = background;
			this.title = title;
		}

		public FolderItem(int icon, int background, String title, String path)
		{
			type = FolderFragment.FolderSourceType.TYPE_LOCAL;

			iconRes = icon;
			backgroundRes = background;
			this.title = title;
			this.path = path;
			this.thumbnail = null;
			this.source = null;
		}

		/**
		 * The camera's state token becomes the path and its state status the thumbnail; OTG
		 * cameras get TYPE_OTG and every other camera gets TYPE_CAMERA.
		 */
		public FolderItem(int icon, int background, String title, CameraDevice camera)
		{
			type = camera.type == CameraType.CAMERA_OTG ? FolderFragment.FolderSourceType.TYPE_OTG : FolderFragment.FolderSourceType.TYPE_CAMERA;

			iconRes = icon;
			backgroundRes = background;
			this.title = title;
			this.path = camera.state.token;
			this.thumbnail = camera.state.status;
			this.source = camera;
		}
	}

	/**
	 * Rebuilt in place by buildFolders; adapter positions index straight into it.
	 */
	private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
	
	private BaseAdapter folderAdapter = new BaseAdapter(){

		@Override
		public int getCount()
		{
			return folders.size();
		}

		@Override
		public Object getItem(int position)
		{
			return folders.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are list positions, so they change whenever buildFolders reorders the entries.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			FolderViewHolder holder;
			FolderItem item = folders.get(position);
			
			if (view == null)
			{
				holder = new FolderViewHolder();
				view = LayoutInflater.from(getContext()).inflate(LayoutRes.mc_adapter_folderitem, null);
				
				viewScaler.scaleViewTree(view);
				
				holder.background = (LinearLayout)view.findViewById(IdRes.ll_bg);
				holder.thumb = (ImageView)view.findViewById(IdRes.img_thumb);
				holder.label = (TextView)view.findViewById(IdRes.txt);
				
				view.setTag(holder);
			}
			else
			{
				holder = (FolderViewHolder)view.getTag();
			}
			
			// All three fields are set on every call so a recycled row never keeps another item's
			// icon, title or background.
			holder.thumb.setImageResource(item.iconRes);
			holder.label.setText(item.title);
			holder.background.setBackgroundResource(item.backgroundRes);
			
			return view;
		}
		
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			FolderItem item = folders.get(position);

			// Items without a camera always open; camera items open only if the camera can enter
			// playback mode, otherwise the click is ignored.
			if (item.source == null || item.source.canEnterMode(true, CameraMode.MODE_PLAYBACK))
			{
				// Tracking items are the only ones built without a path, and buildFolders adds
				// them only when analysis is enabled, so they go to the analysis screen.
				if (item.path == null && item.type.equals(FolderFragment.FolderSourceType.TYPE_TRACKING) && AppConfig.analysisEnabled)
					AnalysisFragment.open(getContext(), getActivity().getApplication(), AppContext.folderPath, item.source, true);
				else
					if (item.path.equals(AppContext.editingPath))
						EditingLaunchFragment.openFromMedia(getContext(), item.type, AppContext.folderPath, null, item.source, null, null, false);
					else
						if (item.source != null && item.source.type == CameraDevice.CameraType.CAMERA_OTG)
							FolderFragment.newInstance(getContext(), item.type, item.path, item.thumbnail, item.source, null, null, false);
						else
							FolderFragment.newInstance(getContext(), item.type, item.path, null, item.source, null, null, false);
			}
		}
	};
	
	@Override
	public void onDestroyView()
	{
		// Removes the list's reference to the adapter before the view hierarchy is torn down.
		folderList.setAdapter(null);
		
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Forces portrait and resets the action bar: it clears the left button, the buttons and
		// the listener, and sets only the title.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getActionBar().setCoverMode(false);
		getActionBar().setLeftButton(0, null);
		getActionBar().clearButtons();
		getActionBar().setTitle(getString(StringRes.fn_title_file_broswer), null);
		getActionBar().setListener((FNActionBar.ActionBarListener)null, false);
		getActionBar().show();
		
		View root = inflater.inflate(LayoutRes.mc_fragment_folder_launch, null);
		viewScaler.scaleViewTree(root);

		folderList = (ListView)root.findViewById(IdRes.lv);
		folderList.setDividerHeight(0);
		folderList.setCacheColorHint(0);
		folderList.setSelector(ColorRes.transparent);
		folderList.setAdapter(folderAdapter);
		folderList.setOnItemClickListener(itemClickListener);
		
		// Fills the list from the current cameras after the adapter is attached, so
		// notifyDataSetChanged reaches this list.
		buildFolders(CameraDevice.getInstances());
		
		return root;
	}

	/**
	 * Counts remote and OTG cameras, keeping the last of each kind, then picks the first shortcut
	 * that matches. Example: with localOnly set, one remote camera and folderPath set, the first
	 * three branches fail because they need zero remote cameras, and the camera's folder opens
	 * directly. With zero remote cameras and folderPath set, the local folder opens even if OTG
	 * cameras exist.
	 */
	public static void open(Context context, boolean watch, boolean animate)
	{
		CameraDevice lastRemoteCamera = null;
		CameraDevice lastOTGCamera = null;
		int remoteCamera = 0;
		int otgCameraNumber = 0;

		for (CameraDevice camera: CameraDevice.getInstances())
		{
			if (camera.type == CameraType.CAMERA_REMOTE)
			{
				remoteCamera++;
				lastRemoteCamera = camera;
			}
			else if (camera.type == CameraType.CAMERA_OTG)
			{
				otgCameraNumber++;
				lastOTGCamera = camera;
			}
		}

		// Watch mode ignores all folders and goes to the live screen.
		if (watch)
			LiveFragment.launch(true);
		else
			if (localOnly && remoteCamera == 0 && AppContext.folderPath != null) // only root folder
				FolderFragment.newInstance(context, FolderSourceType.TYPE_LOCAL, AppContext.folderPath, null, null, null, null, false);
			else if (localOnly && remoteCamera == 0 && AppContext.sdPath != null) // only sd card
				FolderFragment.newInstance(context, FolderSourceType.TYPE_LOCAL, AppContext.sdPath, null, null, null, null, false);
			else if (localOnly && remoteCamera == 0 && otgCameraNumber == 1)
				FolderFragment.newInstance(context, FolderSourceType.TYPE_OTG, lastOTGCamera.state.token, lastOTGCamera.state.status, lastOTGCamera, null, null, false);
			else if (localOnly && remoteCamera == 1) // single camera
				FolderFragment.newInstance(context, FolderSourceType.TYPE_CAMERA, lastRemoteCamera.state.token, null, lastRemoteCamera, null, null, false);
			else
				FragmentNavigator.show(new FolderLaunchFragment(), true);
	}
	
	/**
	 * Where the cameras appear depends on config. With remote or OTG cameras enabled, they come
	 * first. Otherwise they come after the local, editing, analysis and SD entries. The SD entry
	 * appears only when both camera kinds are disabled and folders are unlocked.
	 */
	private void buildFolders(ArrayList<CameraDevice> cameras)
	{
		folders.clear();

		if (AppConfig.remoteCameras || AppConfig.otgCameras)
		{
			for (CameraDevice camera: cameras)
			{
				if (camera.type == CameraType.CAMERA_REMOTE)
					folders.add(new FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.label, camera));
				else if (camera.type == CameraType.CAMERA_OTG)
					folders.add(new FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.label, camera));
			}
		}

		if (AppContext.folderPath != null)
		{
			folders.add(new FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, getString(AppConfig.appFolderIsPhone? StringRes.fn_title_phone_folder: StringRes.fn_title_phone_app_folder), AppContext.folderPath));

			if (AppConfig.editingEnabled && AppContext.editingPath != null && !AppConfig.lockFolders)
				folders.add(new FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, getString(StringRes.fn_editing_entrance), AppContext.editingPath));
		}

		if (AppConfig.analysisEnabled)
			folders.add(new FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, "ANALYSIS"));

		if (AppContext.sdPath != null && !AppConfig.remoteCameras && !AppConfig.otgCameras && !AppConfig.lockFolders)
			folders.add(new FolderItem(DrawableRes.mc_folder_local_sd, DrawableRes.mc_folder_local_sd_bg, getString(StringRes.fn_title_phone_sd_folder), AppContext.sdPath));

		if (!AppConfig.remoteCameras && !AppConfig.otgCameras)
		{
			for (CameraDevice camera: cameras)
			{
				if (camera.type == CameraType.CAMERA_REMOTE)
					folders.add(new FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.label, camera));
				else if (camera.type == CameraType.CAMERA_OTG)
					folders.add(new FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.label, camera));
			}
		}

		// Needed because folders is changed in place; without it the list keeps showing stale
		// rows.
		folderAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCameraListChanged(ArrayList<CameraDevice> cameras)
	{
		// Called with the updated camera list; it rebuilds every entry, not just the camera
		// entries.
		buildFolders(cameras);
	}
	
	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		viewScaler = new ViewScaler(getActivity(), 1080, 1920, 0);
	}
	
	@Override
	public void onBackPressedAction()
	{
		// Back leaves the browser for the live screen rather than returning to the previous
		// fragment.
		LiveFragment.launch(true);
	}
	
}
