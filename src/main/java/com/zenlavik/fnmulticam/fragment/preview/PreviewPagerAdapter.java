/*
 * Builds one preview page per PreviewItem: a video gets an FNPlayerView, a photo on the device
 * gets a zoomable FNVRImageView, and other cases show a thumbnail image. Each page's views live in
 * a PreviewHolder set as the root view's tag. The public methods walk the pager's attached
 * children through that tag to apply full screen, controller visibility, selection changes and
 * download results. Remote files go through the optional CameraDevice, which downloads photo
 * previews on demand and cancels them when a page leaves. The package's loader and listener
 * classes decode images on worker threads and route player callbacks back here.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import static com.zenlavik.fnmulticam.file.FileInfo.CamType.TYPE_DUAL_CAM;
import static com.zenlavik.fnmulticam.file.FileInfo.CamType.TYPE_NOT_DEFINE;
import static com.zenlavik.fnmulticam.file.FileInfo.FileType.TYPE_FOLDER;
import static com.zenlavik.fnmulticam.file.FileInfo.FileType.TYPE_PHOTO;
import static com.zenlavik.fnmulticam.file.FileInfo.FileType.TYPE_VIDEO;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.info.RtspCameraInfo;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.PlayerConstants;
import com.zenlavik.fnmulticam.util.GestureDetector;
import com.zenlavik.fnmulticam.util.ImageUtils;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.fnmulticam.widget.FNProgressBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.asha.vrlib.MDVRLibrary;
import app.device.ViewScaler;
import app.sdk.event.DownloadStatus;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class PreviewPagerAdapter extends PagerAdapter {

    /**
     * Used to inflate pages, and read by the loader tasks to get the display size.
     */
    Activity activity;
    /**
     * Backing list: its size is the page count and each position maps to one entry.
     */
    private ArrayList<PreviewItem> items;
    /**
     * Receives control and playback events; every call site checks it for null, so it may stay
     * unset.
     */
    PreviewListener listener;
    /**
     * Set through setViewPager; most page-walking methods return early while it is null, and the
     * photo touch handler uses it directly.
     */
    FNViewPager viewPager;
    /**
     * May be null; each use checks it, so without a camera no downloads, sessions, thumbnail jobs
     * or RTSP transport lookups happen.
     */
    CameraDevice cameraClient;
    /**
     * Replaced on every ACTION_DOWN on a photo, so each gesture is judged only by its own events.
     */
    private GestureDetector touchTracker;
    /**
     * scrollLocked stops the photo touch handler from re-enabling pager swipes; fullScreen is
     * applied to each new page and pushed to attached pages by setFullScreen.
     */
    private boolean scrollLocked = false, fullScreen = false;
    private ViewScaler screenScaler;
    /**
     * FileManager singleton that onPageSelected uses to queue thumbnail creation and file info
     * loads.
     */
    FileManager mediaManager;


    /**
     * Keeps the caller's list by reference; getCount and instantiateItem read it directly, so
     * changes to it need notifyDataSetChanged.
     */
    public PreviewPagerAdapter(Activity activity, ArrayList<PreviewItem> items, CameraDevice client) {
        screenScaler = new ViewScaler(activity, 1080, 1920, 0);
        mediaManager = FileManager.getInstance();
        this.activity = activity;
        this.items = items;
        cameraClient = client;
    }

    /**
     * Routes a page tap to the listener. A prepared video that is idle or paused, or a photo whose
     * controller is shown, reports onHideControls. Every other video or photo case reports
     * onShowControls. Other file types do nothing.
     */
    void toggleControls(PreviewHolder holder) {
        if (holder.item.fileType == TYPE_VIDEO) {
            if (holder.playerView.isPrepared()) {
                if (holder.playerView.isStopped() || holder.playerView.isPaused()) {
                    if (listener != null) listener.onHideControls();
                } else {
                    if (listener != null) listener.onShowControls();
                }
            } else {
                if (listener != null) listener.onShowControls();
            }
        } else if (holder.item.fileType == TYPE_PHOTO) {
            if (holder.photoView.isControllerShown()) {
                if (listener != null) listener.onHideControls();
            } else {
                if (listener != null) listener.onShowControls();
            }
        }
    }

    /**
     * Shows the loading spinner when val is true and hides it when false. A null holder is
     * ignored.
     */
    void setHolderActive(PreviewHolder holder, boolean val) {
        if (holder == null) return;
        if (val) {
            // The spinner only changes while the player view is on screen, so photo pages, whose
            // player view is set to GONE, are unaffected.
            if (holder.playerView != null && holder.playerView.isShown())
                holder.progressBar.show();
        } else {
            if (holder.playerView.isShown())
                holder.progressBar.hide();
        }
    }

    /**
     * Picks the player type from the app config and from whether the file is on the device, and
     * calls initPlayer only when the type differs, so repeated calls leave a matching player
     * alone. For example, with 360 support off and local player support on, a file on disk gets
     * PLAYER_LOCAL and a remote one gets PLAYER_IJK; with neither flag set, PLAYER_IJK is used in
     * every case. The RTSP transport comes from the camera info when a camera is connected and is
     * null otherwise.
     */
    void choosePlayerType(FileInfo item, FNPlayerView player) {
        String transport = null;
        if (cameraClient != null) {
            RtspCameraInfo info = (RtspCameraInfo) cameraClient.getCameraInfo();
            if (info != null)
                transport = info.getRtspTransport();
        }
        if (AppConfig.support360) {
            if (item.getFile().exists()) {
                if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_360_LOCAL)
                    player.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LOCAL, transport);
            } else if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_360) {
                player.initPlayer(FNPlayerView.PlayerType.PLAYER_360, transport);
            }
        } else if (AppConfig.supportLocalPlayer) {
            if (item.getFile().exists()) {
                if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_LOCAL)
                    player.initPlayer(FNPlayerView.PlayerType.PLAYER_LOCAL, transport);
            } else if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_IJK) {
                player.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK, transport);
            }
        } else {
            if (player.getPlayerType() != FNPlayerView.PlayerType.PLAYER_IJK) {
                player.initPlayer(FNPlayerView.PlayerType.PLAYER_IJK, transport);
            }
        }
    }

    // Number of pages
    @Override
    public int getCount() {
        return items.size();
    }

    // Always report the position as changed so pages are recreated
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so notifyDataSetChanged destroys and rebuilds every
        // attached page; onPageSelected relies on this to reset a zoomed photo.
        return -2;
    }

    // Creates the page view for the given position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The holder collects this page's views and is set as the root's tag at the end, which is
        // how every page-walking method finds it again.
        final PreviewHolder holder = new PreviewHolder();
        PreviewItem item = items.get(position);
        final FileInfo fileInfo = item.fileInfo;
        View root = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_previewitem, null);
        screenScaler.scaleViewTree(root);
        holder.photoView = (FNVRImageView) root.findViewById(IdRes.img_preview);
        holder.thumbView = (ImageView) root.findViewById(IdRes.img_thumb);
        holder.playerView = (FNPlayerView) root.findViewById(IdRes.pv);
        holder.progressBar = (FNProgressBar) root.findViewById(IdRes.pb_loading);
        // position is fixed when the page is created; isPlayingAt and onPageSelected compare
        // against it.
        holder.position = position;
        holder.item = fileInfo;
        // One tap handler is shared by all of the page's clickable views and always goes to
        // toggleControls.
        View.OnClickListener holderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls(holder);
            }
        };
        if (fileInfo.fileType == TYPE_VIDEO) {
            holder.thumbView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.GONE);
            if (AppConfig.support360) {
                // type stays -1 unless lens mode is supported, and it is passed only to the local
                // 360 player. For example, in lens mode a dual-cam file gets LENS_DUAL, an
                // undefined cam type gets LENS_DEFAULT, and any other cam type gets LENS_SINGLE.
                int type = -1;
                if (AppConfig.supportLensMode) {
                    if (fileInfo.camType == TYPE_DUAL_CAM) {
                        type = PlayerConstants.LENS_DUAL;
                    } else if (fileInfo.camType == TYPE_NOT_DEFINE) {
                        type = PlayerConstants.LENS_DEFAULT;
                    } else {
                        type = PlayerConstants.LENS_SINGLE;
                    }
                }
                // A remote file not yet on the device uses the streaming 360 player with the
                // camera's RTSP transport. In every other case, including when no camera is
                // connected, the local 360 player with the lens type is used.
                if (cameraClient != null && !fileInfo.getFile().exists()) {
                    String transport = null;
                    RtspCameraInfo info = (RtspCameraInfo) cameraClient.getCameraInfo();
                    if (info != null)
                        transport = info.getRtspTransport();
                    holder.playerView.initPlayer(FNPlayerView.PlayerType.PLAYER_360, transport);
                } else {
                    holder.playerView.initPlayer(FNPlayerView.PlayerType.PLAYER_360_LOCAL, type, null);
                }
            } else {
                choosePlayerType(fileInfo, holder.playerView);
            }
            // The listener holds this holder and item, so playback callbacks update only this
            // page.
            holder.playerView.setOnPlayerListener(new PlayerEventListener(this, holder, fileInfo));
            // The stored thumbnail is decoded on the UI thread; without one a default video
            // drawable is shown.
            if (fileInfo.getThumbFile().exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(fileInfo.getThumbFile().getAbsolutePath());
                holder.playerView.getThumbImage().setImageBitmap(bitmap);
            } else {
                holder.playerView.getThumbImage().setImageResource(DrawableRes.mc_file_default_video);
            }
            holder.playerView.getThumbImage().setOnClickListener(holderListener);
            holder.playerView.setOnClickListener(holderListener);
            // The scale button only reports onScaleTapped; the listener decides what it means.
            holder.playerView.setOnScaleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onScaleTapped();
                }
            });
            // New pages take the adapter's current full-screen flag and start with controls
            // visible.
            holder.playerView.setFullScreen(fullScreen);
            holder.playerView.setControllerShown(true);
            holder.playerView.setVisibility(View.VISIBLE);
        } else if (fileInfo.fileType == TYPE_PHOTO) {
            holder.playerView.setVisibility(View.GONE);
            // A photo page hides the player and allows zooming; isScaled later decides whether a
            // swipe pans the image or moves the pager.
            holder.photoView.setScalable(true);
            holder.photoView.setOnClickListener(holderListener);
            holder.photoView.setOnScaleClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onScaleTapped();
                }
            });
            holder.photoView.setFullScreen(fullScreen);
            holder.photoView.setControllerShown(true);
            // Decides for each gesture whether the pager may swipe. ACTION_DOWN blocks page
            // changes. A scaled image keeps moves for panning. An unscaled image releases the
            // pager only once the swipe reaches the image edge in that direction. Returning false
            // lets the image view still process the event itself, and scrollLocked suppresses
            // every re-enable.
            holder.photoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    FNVRImageView image = (FNVRImageView) v;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // A fresh detector per gesture drops the history of the previous
                            // touch.
                            touchTracker = new GestureDetector(v.getContext());
                            touchTracker.track(event);
                            viewPager.setCanSelect(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            touchTracker.track(event);
                            if (image.isScaled()) {
                                // Asks the ancestors not to intercept, so a zoomed image pans
                                // instead of turning the page.
                                image.requestDisallowInterceptTouchEvent(true);
                            } else if ((touchTracker.isSwipingLeft() && image.getImgRight() <= image.getWidth()) ||
                                    (touchTracker.isSwipingRight() && image.getImgLeft() >= 0)) {
                                // Image edge reached: let the pager take over the swipe
                                if (scrollLocked) return false;
                                // For example, swiping left on an unscaled image whose right edge
                                // is at or inside the view width (getImgRight <= getWidth) hands
                                // the gesture to the pager.
                                viewPager.setCanSelect(true);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (scrollLocked) return false;
                            // Each gesture ends with swipes re-enabled unless scrolling is locked.
                            viewPager.setCanSelect(true);
                            break;
                    }
                    return false;
                }
            });
            holder.photoView.setOnVRImageListener(new FNVRImageView.VRStateListener() {
                @Override
                public void onStateChanged() {
                    if (listener != null) listener.onVrStateChanged();
                }
            });
            // A photo already on the device is shown full size. The image view is made visible
            // before the thread starts because PhotoDisplayTask skips a view that is not shown.
            if (fileInfo.getFile().exists()) {
                holder.thumbView.setVisibility(View.GONE);
                holder.photoView.setVisibility(View.VISIBLE);
                new Thread(new PhotoThumbnailLoader(this, fileInfo, holder)).start();
            } else {
                holder.photoView.setVisibility(View.GONE);
                // Otherwise the stored thumbnail, or a default photo drawable, is shown until a
                // download arrives through onDownloadStateChanged.
                if (fileInfo.getThumbFile().exists()) {
                    Bitmap bitmap = ImageUtils.decodeBitmap(fileInfo.getThumbFile().getAbsolutePath());
                    holder.thumbView.setImageBitmap(bitmap);
                } else {
                    holder.thumbView.setImageResource(DrawableRes.mc_file_default_photo);
                }
                holder.thumbView.setOnClickListener(holderListener);
                holder.thumbView.setVisibility(View.VISIBLE);
                // The full-size download starts only for the page that is currently selected, and
                // previewRequested stops it from being started twice. Neighbouring pages that the
                // pager builds ahead of time wait for onPageSelected.
                if (!fileInfo.previewRequested && !fileInfo.getFile().exists() && viewPager != null && viewPager.getCurrentItem() == position) {
                    fileInfo.previewRequested = true;
                    if (cameraClient != null) {
                        cameraClient.downloadFile(fileInfo, true, -1, true);
                    }
                }
            }
        } else {
            // Other file types, folders included, show only a thumbnail: the stored one if
            // present, else a folder drawable for folders and a transparent color for the rest.
            holder.photoView.setVisibility(View.GONE);
            if (fileInfo.getThumbFile().exists()) {
                Bitmap bitmap = ImageUtils.decodeBitmap(fileInfo.getThumbFile().getAbsolutePath());
                holder.thumbView.setImageBitmap(bitmap);
            } else {
                if (fileInfo.fileType == TYPE_FOLDER) {
                    holder.thumbView.setImageResource(DrawableRes.mc_file_defalut_folder);
                } else {
                    holder.thumbView.setImageResource(ColorRes.transparent);
                }
            }
            holder.thumbView.setOnClickListener(holderListener);
            holder.thumbView.setVisibility(View.VISIBLE);
        }
        root.setTag(holder);
        container.addView(root);
        // The root view itself is the page key, which is what isViewFromObject compares against.
        return root;
    }

    // Releases and removes the page view
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View root = (View) object;
        PreviewHolder holder = (PreviewHolder) root.getTag();
        // A video that is not stopped is stopped in the background before removal. A photo
        // download this adapter started is cancelled and its flag cleared, so it can be requested
        // again when the page comes back.
        if (holder != null && holder.item != null) {
            FileInfo item = holder.item;
            if (item.fileType == TYPE_VIDEO) {
                if (!holder.playerView.isStopped()) {
                    holder.playerView.stopInBackground();
                }
            }
            if (cameraClient != null && item.fileType == TYPE_PHOTO && item.previewRequested) {
                item.previewRequested = false;
                cameraClient.cancelDownload(item, false);
            }
        }
        container.removeView(root);
    }

    public void setPreviewListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Called when an item's thumbnail file may now exist. Only attached pages holding an equal
     * item are updated: video pages on the player's thumb image, and photo pages on the thumb
     * view, which is made visible. Pages whose thumbnail file is still missing are left as they
     * are.
     */
    public void refreshThumbnail(FileInfo item) {
        if (viewPager == null) return;
        for (int index = 0; index < viewPager.getChildCount(); index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.equals(item) && item.getThumbFile().exists()) {
                if (holder.item.fileType == TYPE_VIDEO) {
                    Bitmap bitmap = ImageUtils.decodeBitmap(item.getThumbFile().getAbsolutePath());
                    holder.playerView.getThumbImage().setImageBitmap(bitmap);
                } else if (holder.item.fileType == TYPE_PHOTO) {
                    Bitmap bitmap = ImageUtils.decodeBitmap(item.getThumbFile().getAbsolutePath());
                    holder.thumbView.setImageBitmap(bitmap);
                    holder.thumbView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reacts only to DOWNLOADED, on attached pages holding an equal item. A stopped video runs
     * choosePlayerType again, which now sees the file on disk and may switch to a local player
     * type; a video that is not stopped is left alone. A photo whose file now exists swaps its
     * thumb view for the image view and is decoded on a new thread through ThumbnailLoader.
     */
    public void onDownloadStateChanged(FileInfo item, long currentCount, long requiredCount, DownloadStatus status) {
        if (viewPager == null) return;
        for (int index = 0; index < viewPager.getChildCount(); index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.equals(item)) {
                if (item.fileType == TYPE_VIDEO) {
                    if (holder.playerView.isStopped()) {
                        if (status == DownloadStatus.DOWNLOADED) {
                            choosePlayerType(holder.item, holder.playerView);
                        }
                    }
                } else if (item.fileType == TYPE_PHOTO) {
                    if (status == DownloadStatus.DOWNLOADED) {
                        if (item.getFile().exists()) {
                            holder.thumbView.setVisibility(View.GONE);
                            holder.photoView.setVisibility(View.VISIBLE);
                            new Thread(new ThumbnailLoader(this, item, holder)).start();
                        }
                    }
                }
            }
        }
    }

    /**
     * The photo touch handler and most page-walking methods use this pager, so it should be set
     * before the pager starts creating pages.
     */
    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Stores the flag for pages created later, then applies it to every attached video or photo
     * page; other page types are skipped.
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (viewPager == null) return;
        for (int index = 0; index < viewPager.getChildCount(); index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder != null && holder.item != null && holder.item.fileType == TYPE_VIDEO) {
                holder.playerView.setFullScreen(fullScreen);
            } else if (holder != null && holder.item != null && holder.item.fileType == TYPE_PHOTO) {
                holder.photoView.setFullScreen(fullScreen);
            }
        }
    }

    // Whether the page view belongs to the given key object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Applies controller visibility to every attached video and photo page without calling the
     * listener; toggleControls is the path that reports to the listener.
     */
    public void setControllerShown(boolean shown) {
        if (viewPager == null) return;

        for (int index = 0; index <= viewPager.getChildCount() - 1; index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder != null && holder.item != null && holder.item.fileType == TYPE_VIDEO) {
                if (shown) {
                    holder.playerView.setControllerShown(true);
                } else {
                    holder.playerView.setControllerShown(false);
                }
            }
            if (holder != null && holder.item != null && holder.item.fileType == TYPE_PHOTO) {
                if (shown) {
                    holder.photoView.setControllerShown(true);
                } else {
                    holder.photoView.setControllerShown(false);
                }
            }
        }
    }

    /**
     * Checks the first attached page created for this position and reports whether its player is
     * playing. Returns false when no attached page has that position, for example after the pager
     * has destroyed it.
     */
    public boolean isPlayingAt(int position) {
        if (viewPager != null) {
            for (int index = 0; index < viewPager.getChildCount(); index++) {
                PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
                if (holder == null || holder.position != position) continue;
                return holder.playerView != null && holder.playerView.isPlaying();
            }
        }
        return false;
    }

    /**
     * Without a pager the call does nothing, and the flag is not stored either. When locked, page
     * changes are blocked and the photo touch handler will not re-enable them; unlocking
     * re-enables them at once.
     */
    public void setScrollLocked(boolean locked) {
        if (viewPager == null) return;
        viewPager.setCanSelect(!locked);
        scrollLocked = locked;
    }

    /**
     * Walks the attached pages once. The page at position gets its background work started, and
     * every other page is paused or reset.
     */
    public void onPageSelected(int position) {
        if (viewPager == null) return;
        for (int index = 0; index <= viewPager.getChildCount() - 1; index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.position == position) {
                // For a selected video or photo with a camera connected, a missing thumbnail is
                // queued for creation only while no player is preparing or restarting. Failing
                // that, and when the thumbnail queue is supported, stale file info is queued for
                // reload.
                if (cameraClient != null && (holder.item.fileType == TYPE_VIDEO || holder.item.fileType == TYPE_PHOTO)) {
                    if (holder.item.needsThumbnail() && !hasActivePlayer()) {
                        mediaManager.queueThumbnailCreate(cameraClient, holder.item, true, -2);
                    } else if (AppConfig.supportThumbnailQueue && holder.item.needsCacheRefresh()) {
                        mediaManager.queueFileInfoLoad(holder.item, true);
                    }
                }
                // Starts the full-size download once for a selected remote photo that is not yet
                // on disk; this covers pages that were built before they were selected.
                if (holder.item.fileType == TYPE_PHOTO) {
                    if (cameraClient != null && !holder.item.previewRequested && !holder.item.getFile().exists()) {
                        holder.item.previewRequested = true;
                        cameraClient.downloadFile(holder.item, true, -1, true);
                    }
                }
            } else {
                // A page that is not selected has its video paused if it is not stopped, so only
                // the selected page keeps playing.
                if (holder.item.fileType == TYPE_VIDEO) {
                    if (!holder.playerView.isStopped()) {
                        holder.playerView.pause();
                    }
                }
                if (holder.item.fileType == TYPE_PHOTO) {
                    if (holder.photoView.isMotionActive()) {
                        holder.photoView.stopMotion();
                    }
                    // A zoomed photo is reset by rebuilding the pages, because getItemPosition
                    // reports every page as changed.
                    if (holder.photoView.isScaled()) {
                        notifyDataSetChanged();
                    }
                    // Cancels an outstanding preview download and clears the flag, so selecting
                    // the page again requests it anew.
                    if (cameraClient != null && holder.item.previewRequested) {
                        holder.item.previewRequested = false;
                        cameraClient.cancelDownload(holder.item, false);
                    }
                }
            }
        }
    }

    /**
     * Pauses every attached video that is not stopped and cancels pending photo preview downloads.
     * Returns true if at least one video was paused, and false when there is no pager.
     */
    public boolean pauseVideosIfPlaying() {
        boolean success = false;
        if (viewPager == null) return success;
        for (int index = 0; index <= viewPager.getChildCount() - 1; index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.fileType == TYPE_VIDEO) {
                if (!holder.playerView.isStopped()) {
                    holder.playerView.pause();
                    success = true;
                }
            } else if (cameraClient != null && holder.item.fileType == TYPE_PHOTO) {
                if (holder.item.previewRequested) {
                    holder.item.previewRequested = false;
                    cameraClient.cancelDownload(holder.item, false);
                }
            }
        }
        return success;
    }

    /**
     * Passes the same int to every attached page: applySetting on video players and setFisheyeMode
     * on photo views.
     */
    public void seekTo(int position) {
        if (viewPager == null) return;
        for (int index = 0; index <= viewPager.getChildCount() - 1; index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.fileType == TYPE_VIDEO) {
                if (holder != null && holder.playerView != null) {
                    holder.playerView.applySetting(position);
                }
            } else if (holder.item.fileType == TYPE_PHOTO) {
                if (holder.photoView != null) {
                    holder.photoView.setFisheyeMode(position);
                }
            }
        }
    }

    /**
     * Answers from the first attached photo page in child order and ignores the rest; returns
     * false when no photo page is attached.
     */
    public boolean isPhotoMotionSupported() {
        if (viewPager == null) return false;
        for (int index = 0; index <= viewPager.getChildCount() - 1; index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.fileType == TYPE_PHOTO) {
                return holder.photoView.getMotionSupport();
            }
        }
        return false;
    }

    /**
     * Returns the inverse of the pager's canSelect flag, and true when no pager is set. For
     * example, after onPlayStarted clears canSelect, it returns true.
     */
    public boolean canSwipe() {
        if (viewPager != null) {
            return !viewPager.canSelect();
        }
        return true;
    }

    /**
     * Answers from the first attached video page in child order; returns false when none is
     * attached.
     */
    public boolean isVideoMotionSupported() {
        if (viewPager != null) {
            for (int index = 0; index < viewPager.getChildCount(); index++) {
                PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
                if (holder == null || holder.item == null) continue;
                if (holder.item.fileType != TYPE_VIDEO) continue;
                return holder.playerView.getMotionSupport();
            }
        }
        return false;
    }

    /**
     * Reapplies VR mode on every attached video and refreshes each photo view. It then reinstalls
     * the photo gesture listener, capturing the final holder, so taps on the VR view still reach
     * toggleControls.
     */
    public void resetImageViews() {
        if (viewPager == null) return;
        for (int index = 0; index < viewPager.getChildCount(); index++) {
            final PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.fileType == TYPE_VIDEO) {
                if (holder.playerView != null) {
                    holder.playerView.applyVrMode();
                }
            } else if (holder.item.fileType == TYPE_PHOTO) {
                if (holder.photoView != null) {
                    holder.photoView.refreshIfChanged();
                    holder.photoView.setVRListener(new MDVRLibrary.IGestureListener() {
                        @Override
                        public void onClick(MotionEvent e) {
                            toggleControls(holder);
                        }
                    });
                }
            }
        }
    }

    /**
     * True if any attached page's player is preparing or restarting; the check does not look at
     * file type. onPageSelected uses it to hold back thumbnail creation.
     */
    public boolean hasActivePlayer() {
        if (viewPager != null) {
            for (int index = 0; index < viewPager.getChildCount(); index++) {
                PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
                if (holder == null) continue;
                if (holder.playerView != null && (holder.playerView.isPreparing() || holder.playerView.restarting)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same video pass as pauseVideosIfPlaying, but photo downloads are left alone and nothing is
     * returned.
     */
    public void pauseAllVideos() {
        if (viewPager == null) return;
        for (int index = 0; index < viewPager.getChildCount(); index++) {
            PreviewHolder holder = (PreviewHolder) viewPager.getChildAt(index).getTag();
            if (holder == null || holder.item == null) continue;
            if (holder.item.fileType != TYPE_VIDEO) continue;
            if (!holder.playerView.isStopped()) {
                holder.playerView.pause();
            }
        }
    }

    /**
     * Views and item for one page, set as the page root's tag. The private constructor keeps
     * creation inside this adapter, and position is the adapter position at creation.
     */
    class PreviewHolder {
        public FNVRImageView photoView;
        public ImageView thumbView;
        public FNPlayerView playerView;
        public FileInfo item;
        public FNProgressBar progressBar;
        public int position;

        private PreviewHolder() {
        }
    }

    /**
     * Callbacks from the pages to the hosting screen; the adapter and PlayerEventListener call
     * them only after checking that a listener is set.
     */
    public static interface PreviewListener {
        void onHideControls();

        void onShowControls();

        void onVrStateChanged();

        void onPlaybackCancelled();

        /**
         * Reset, pause and stop report a position of 0 here; progress events report the player's
         * current position.
         */
        void onPlaybackProgress(FileInfo item, long currentPosition);

        void onPlaybackReset();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onPlaybackResumed();

        void onScaleTapped();
    }
}
