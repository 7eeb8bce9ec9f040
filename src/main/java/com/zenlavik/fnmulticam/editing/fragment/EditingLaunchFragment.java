/*
 * Shows a two-entry menu that starts a video or a photo editing session, and puts the bundled
 * fonts and sticker images on disk where the editor reads them. Callers use openFromMedia or
 * openFromClips, which fill the fields before FragmentNavigator shows the fragment. onCreate then
 * copies the assets and builds the menu adapter, and onCreateView binds that adapter to the list.
 * Picking an entry clears the static session lists on EditingFragment and opens FolderFragment
 * with the stored source. When the fragment is opened from clips, its first view creation passes
 * the clips straight to EditingFragment.open.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.editing.adapter.LaunchMenuAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.LaunchMenuItem;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.EditingItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.device.ViewScaler;
import lib.camera.protocol.model.file.VirtualFile;

public class EditingLaunchFragment extends BaseFragment {
    /**
     * Checked and cleared in onCreateView: if it is set when a view is built, the fragment goes
     * straight back. Because it is static, one set applies to the next view creation of any
     * instance.
     */
    public static boolean reopenPending = false;
    private ViewScaler screenHelper;
    /**
     * Context supplied by the caller, kept for FolderFragment.newInstance rather than taken from
     * the fragment.
     */
    private Context context;
    private ListView listView;
    private LaunchMenuAdapter launchAdapter;
    /**
     * Describe the media source when opened from media; after openFromClips all four are null and
     * are passed to FolderFragment as null.
     */
    private FolderFragment.FolderSourceType sourceType;
    private String path;
    private VirtualFile clipInfo;
    private CameraDevice settings;
    private EditingFragment.EditingStatus status;
    private EditingType editingType;
    /**
     * True only from openFromClips until the first onCreateView consumes it.
     */
    private boolean fromClips = false;
    private ArrayList<EditingItem> clipList;
    /**
     * Positions follow the menu order built in onCreate: 0 is video with preview status, and 1 is
     * photo. Any other position keeps the editingType and status the fragment was opened with. The
     * static editor lists are cleared before FolderFragment opens, so the new session does not
     * inherit items from an earlier one.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            clearEditingCache();
            if (position == 0) {
                editingType = EditingType.VIDEO_EDITING;
                status = EditingFragment.EditingStatus.STATUS_PREVIEW;
            } else if (position == 1) {
                editingType = EditingType.PHOTO_EDITING;
                status = EditingFragment.EditingStatus.STATUS_PHOTO_EDITING;
            }

            FolderFragment.newInstance(context, sourceType, path, clipInfo, settings, editingType, status, false);
        }
    };

    /**
     * Builds a fresh instance with the media source. clipList is nulled and fromClips cleared, so
     * the view shows the menu rather than going into the editor.
     */
    public static void openFromMedia(Context context, FolderFragment.FolderSourceType sourceType, String path, VirtualFile clipInfo, CameraDevice settings, EditingType editingType, EditingFragment.EditingStatus status, boolean animate) {
        EditingLaunchFragment editingLaunchFragment = new EditingLaunchFragment();
        editingLaunchFragment.clipList = null;
        editingLaunchFragment.context = context;
        editingLaunchFragment.sourceType = sourceType;
        editingLaunchFragment.path = path;
        editingLaunchFragment.clipInfo = clipInfo;
        editingLaunchFragment.settings = settings;
        editingLaunchFragment.editingType = editingType;
        editingLaunchFragment.status = status;
        editingLaunchFragment.fromClips = false;
        FragmentNavigator.show(editingLaunchFragment, true);
    }

    /**
     * Stores the clips with no media source; fromClips makes the first onCreateView forward them
     * to EditingFragment.open right away.
     */
    public static void openFromClips(Context context, ArrayList<EditingItem> clipList, EditingType editingType, EditingFragment.EditingStatus status, boolean animate) {
        EditingLaunchFragment editingLaunchFragment = new EditingLaunchFragment();
        editingLaunchFragment.clipList = clipList;
        editingLaunchFragment.context = context;
        editingLaunchFragment.sourceType = null;
        editingLaunchFragment.path = null;
        editingLaunchFragment.clipInfo = null;
        editingLaunchFragment.settings = null;
        editingLaunchFragment.editingType = editingType;
        editingLaunchFragment.status = status;
        editingLaunchFragment.fromClips = true;
        FragmentNavigator.show(editingLaunchFragment, true);
    }

    /**
     * Empties the seven static collections that EditingFragment keeps its session in. Called
     * before each new session starts, whether from a menu pick or from forwarded clips.
     */
    private void clearEditingCache() {
        EditingFragment.videoClips.clear();
        EditingFragment.audioClipList.clear();
        EditingFragment.textItems.clear();
        EditingFragment.imageItems.clear();
        EditingFragment.drawLineItems.clear();
        EditingFragment.musicItems.clear();
        EditingFragment.timelineItems.clear();
    }

    @Override
    public void onDestroy() {
        // Detaches the adapter so the list no longer holds it once the fragment is destroyed.
        if (listView != null) {
            listView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. screenHelper is created in onCreate, which the fragment
        // lifecycle runs before this method.
        View view = inflater.inflate(LayoutRes.mc_fragment_editing_launch, null);
        screenHelper.scaleViewTree(view);

        getActionBar().reset();
        getActionBar().setTitle(getString(StringRes.fn_editing_launch_actionbar_title));
        getActionBar().setMsg(null);
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);
        getActionBar().setLeftButton(DrawableRes.mc_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditingLaunchFragment.this.onBackPressedAction();
            }
        });
        getActionBar().show();

        listView = view.findViewById(IdRes.editing_type);
        listView.setAdapter(launchAdapter);
        listView.setOnItemClickListener(itemClickListener);

        // fromClips is reset once the clips are handed on, so a later view creation of this instance
        // shows the menu instead of opening the editor again.
        if (fromClips) {
            fromClips = false;
            clearEditingCache();
            EditingFragment.open(clipList, editingType, status, false);
        }
        // Checked after the clip forwarding, so when both flags are set the editor is opened first
        // and then back navigation is triggered from this screen.
        if (reopenPending) {
            reopenPending = false;
            onBackPressedAction();
        }
        return view;
    }

    /**
     * Copies each file in the asset folder into directory, creating the directory if needed. Files
     * already present are skipped, so each file is copied once and a changed asset with the same
     * name is not refreshed. A failed copy deletes the partial file so the next call tries again;
     * if the folder cannot be listed, nothing is copied.
     */
    private void copyAssets(String folder, String directory) {
        try {
            AssetManager assets = getResources().getAssets();
            new File(directory).mkdirs();
            for (String name : assets.list(folder)) {
                File file = new File(directory, name);
                if (file.exists()) {
                    continue;
                }
                try (InputStream in = assets.open(folder + "/" + name);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts are scaled against a 1080 by 1920 reference size.
        screenHelper = new ViewScaler(requireActivity(), 1080, 1920, 0);
        // The editor loads its fonts from fontDirectory when it is built, and the stickers are
        // used from thumbImage, so the bundled copies are put there first.
        copyAssets("font", AppContext.fontDirectory);
        copyAssets("image", AppContext.thumbImage);
        // The entry order must match the positions tested in itemClickListener.
        ArrayList<LaunchMenuItem> menuList = new ArrayList<>();
        menuList.add(new LaunchMenuItem(DrawableRes.mc_editing_launch_video, getString(StringRes.fn_editing_launch_video_title)));
        menuList.add(new LaunchMenuItem(DrawableRes.mc_editing_launch_photo, getString(StringRes.fn_editing_launch_photo_title)));
        launchAdapter = new LaunchMenuAdapter(requireActivity(), menuList);
    }
}
