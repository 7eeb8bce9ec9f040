/*
 * Shows the images bundled in the "image" asset folder as a grid and starts image editing with the
 * one picked. onCreate decodes all of them into the adapter and registers this fragment as the
 * adapter's selection listener. onCreateView scales the layout, sets up the action bar and binds
 * the grid. A selection within the asset images opens EditingFragment with a single ImageItem
 * built from that image's copy under AppContext.thumbImage; a selection past them opens
 * FolderFragment on local media instead.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.editing.adapter.ImageGridAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.ImageItem;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.item.EditingItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.device.ViewScaler;

public class ImageChooserFragment extends BaseFragment implements ImageGridAdapter.OnImageSelectedListener {
    private ViewScaler screenHelper;
    private FNHeaderGridView gridView;
    private ImageGridAdapter imageAdapter;
    private EditingFragment.EditingStatus status;
    private EditingType editingType;
    /**
     * Passed unchanged into the ImageItem created when an image is selected.
     */
    private int mode;

    /**
     * Open image chooser fragment
     *
     * @param editingType editing type
     * @param status      editing status
     * @param mode        editing mode
     */
    public static void open(EditingType editingType, EditingFragment.EditingStatus status, int mode, boolean animate) {
        ImageChooserFragment imageChooserFragment = new ImageChooserFragment();
        imageChooserFragment.editingType = editingType;
        imageChooserFragment.status = status;
        imageChooserFragment.mode = mode;
        FragmentNavigator.show(imageChooserFragment, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.mc_fragment_editing_choose_image, container, false);
        screenHelper.scaleViewTree(view);
        setupView(view);
        return view;
    }

    /**
     * Four columns in portrait and five in landscape, read from the configuration each time the
     * view is built.
     */
    private void initGridView(View view) {
        gridView = view.findViewById(IdRes.header_grid_view);

        int spanCount = 4;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            spanCount = 5;
        }
        gridView.setNumColumns(spanCount);
        gridView.setAdapter(imageAdapter);
    }

    private void setupView(View view) {
        setupActionBar();
        initGridView(view);
    }

    /**
     * Decodes every file in the "image" asset folder into a bitmap and pairs it with the same file
     * name under AppContext.thumbImage, where EditingLaunchFragment copies these assets. An
     * IOException while listing or opening stops the scan, and the images read so far are
     * returned; if none were read, the list is empty.
     */
    private ArrayList<ImageItem> loadImages() {
        ArrayList<ImageItem> imageList = new ArrayList<>();
        try {
            AssetManager assetManager = getResources().getAssets();
            String[] files = assetManager.list("image");
            for (String file : files) {
                String imagePath = "image/" + file;
                Bitmap bitmap;
                try (InputStream is = assetManager.open(imagePath)) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
                imageList.add(new ImageItem(bitmap, AppContext.thumbImage + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageList;
    }

    private void setupActionBar() {
        getActionBar().reset();
        getActionBar().setTitle(getString(StringRes.fn_action_bar_image_title));
        getActionBar().setLeftButton(DrawableRes.mc_editing_btn_actionbar_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageChooserFragment.this.onBackPressedAction();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the adapter from the grid so the destroyed view does not keep it.
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * A size at or above the asset image count means the pick lies past the images, so a local
     * media folder opens instead of the editor. For example, with 6 asset images, size 6 opens
     * FolderFragment and size 5 opens the editor. The count comes from loadImages, which decodes
     * every asset again on each selection.
     */
    @Override
    public void onImageSelected(String path, Bitmap bitmap, int size) {
        // open file chooser
        if (size > (loadImages().size() - 1)) {
            FolderFragment.newInstance(requireContext(), FolderFragment.FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath, null, null, editingType, status, false);
            return;
        }

        // open editing fragment
        ArrayList<EditingItem> imageItems = new ArrayList<>();
        // path is the copy under thumbImage, not the asset path. EditingLaunchFragment describes
        // that folder as where the stickers are used from.
        imageItems.add(new com.fusionnextinc.fnediting.item.ImageItem(path, 0, mode, 200, 200));
        EditingFragment.open(imageItems, editingType, status, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenHelper = new ViewScaler(requireActivity(), 1080, 1920, 0);
        // The adapter is built once per instance, so all asset bitmaps are decoded here, before
        // the view exists.
        imageAdapter = new ImageGridAdapter(requireActivity(), loadImages());
        imageAdapter.setListener(this);
    }

    @Override
    public void onBackPressedAction() {
        super.onBackPressedAction();
    }
}
