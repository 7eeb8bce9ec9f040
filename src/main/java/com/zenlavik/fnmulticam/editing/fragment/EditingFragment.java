/*
 * Edits one video or photo project by keeping its items in static lists shared by every instance.
 * Clips and music play through a player view, text, images and drawings sit on an overlay view,
 * and the bottom panel switches among preview, clip trimming, text, image, drawing and music
 * modes. open() fills the lists and picks the starting mode and selection, onCreate builds the
 * grid adapters over those same lists, and onCreateView binds views and listeners before the first
 * refreshUi(true). Gesture, bar and picker listeners write into a pending working copy of the
 * selected item and set dirty; the action bar's confirm button copies that copy into the item,
 * while cancel and the refresh methods reload it through setState. Saving hands timelineItems to
 * FNEditingManager on a worker thread, and its callbacks reach the views through a main-looper
 * Handler.
 */
package com.zenlavik.fnmulticam.editing.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.device.Logger;
import app.device.ViewScaler;

import com.zenlavik.fnmulticam.AppContext;
import com.zenlavik.fnmulticam.DimenRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.IdRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.fragment.editing.function.FNFunction;
import com.zenlavik.fnmulticam.fragment.editing.function.FNHeaderGridView;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.FNRangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.HorizontalRangeSeekBar;
import com.zenlavik.fnmulticam.fragment.editing.function.OnRangeSeekBarListener;
import com.zenlavik.fnmulticam.fragment.editing.function.ThumbItem;
import com.zenlavik.fnmulticam.fragment.editing.player.FNVideoView;
import com.zenlavik.fnmulticam.fragment.editing.view.ColorBarPreview;
import com.zenlavik.fnmulticam.fragment.editing.view.FNCircleProgress;
import com.zenlavik.fnmulticam.fragment.editing.view.FNDrawView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNPhotoView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNThicknessPreView;
import com.zenlavik.fnmulticam.fragment.editing.view.FNTypefacePicker;
import com.zenlavik.fnmulticam.fragment.editing.view.text.ColorBar;
import com.zenlavik.fnmulticam.launch.BaseFragment;
import com.zenlavik.fnmulticam.launch.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.editing.adapter.DrawLineAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.ImageAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.MusicAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.TextAdapter;
import com.zenlavik.fnmulticam.ui.editing.adapter.VideoAdapter;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.folder.FolderLaunchFragment;
import com.zenlavik.fnmulticam.widget.CustomToast;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.MessageDialog;
import com.fusionnextinc.fnediting.EditingType;
import com.fusionnextinc.fnediting.FNEditingManager;
import com.fusionnextinc.fnediting.OnEditingProcessListener;
import com.fusionnextinc.fnediting.item.DrawLineItem;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.ImageItem;
import com.fusionnextinc.fnediting.item.MusicItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.TextItem;
import com.fusionnextinc.fnediting.item.VideoItem;
import com.fusionnextinc.fnediting.util.MathUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;


public class EditingFragment extends BaseFragment {

    /**
     * These lists are static, so they outlive any one fragment: open() appends to them without
     * clearing, and only the give-up dialog empties them. The adapters built in onCreate are
     * handed these same list objects. videoClips is the clip order whose trimmed durations
     * trimTimelineItems sums, and the clip delete handler shows a warning instead of removing when
     * only one entry is left.
     */
    public static ArrayList<VideoItem> videoClips = new ArrayList<>();
    /**
     * Receives every PhotoItem passed to open(); photo rendering itself reads the PhotoItem
     * entries from timelineItems in refreshPhotoItems.
     */
    public static ArrayList<PhotoItem> audioClipList = new ArrayList<>();
    /**
     * Text overlays. A text item's position in this list is the index handed to drawView's text
     * calls and to textAdapter, and selectedIndex points into it in text mode. open() puts no
     * TextItem here; entries come from the add-text dialog.
     */
    public static ArrayList<TextItem> textItems = new ArrayList<>();
    /**
     * Image overlays, indexed like textItems: the list position is what drawView.setImageVisible
     * and setSelectedImage receive, and selectedIndex points into it in image mode.
     */
    public static ArrayList<ImageItem> imageItems = new ArrayList<>();
    /**
     * Drawings enter this list only when a new drawing is confirmed with at least one path; open()
     * adds none.
     */
    public static ArrayList<DrawLineItem> drawLineItems = new ArrayList<>();
    /**
     * Music tracks. The music panel loads only the selected one into the player, while
     * refreshVideoItems loads every MusicItem found in timelineItems.
     */
    public static ArrayList<MusicItem> musicItems = new ArrayList<>();
    /**
     * Every item of the project in timeline order, of mixed types. Rendering, trimming and export
     * walk this list while the typed lists supply per-type indices, so each add or remove in this
     * class touches both the typed list and this one.
     */
    public static ArrayList<EditingItem> timelineItems = new ArrayList<>();

    /**
     * Panel the fragment shows. STATUS_PREVIEW is the home state for video projects and
     * STATUS_PHOTO_EDITING for photo projects; the others edit one kind of item, and
     * onBackPressedAction returns from them to the home state.
     */
    public enum EditingStatus {
        STATUS_PREVIEW, STATUS_VIDEO_EDITING, STATUS_PHOTO_EDITING, STATUS_TEXT, STATUS_IMAGE, STATUS_DRAW_LINE, STATUS_AUDIO
    }

    /**
     * The item the current panel edits, looked up from selectedIndex by the refresh methods and
     * null when selectedIndex is -1. The confirm button writes the pending fields into it, so
     * confirm relies on a refresh having set it for the current mode.
     */
    private VideoItem selectedVideoClip;
    private TextItem selectedTextItem;
    private ImageItem selectedImageItem;
    private DrawLineItem selectedDrawLineItem;
    private MusicItem selectedMusicItem;
    /**
     * Grid adapters created in onCreate; the refresh methods swap which one gridView shows, and
     * each gets its handler in onCreateView.
     */
    private VideoAdapter videoAdapter;
    private TextAdapter textAdapter;
    private ImageAdapter imageAdapter;
    private DrawLineAdapter drawLineAdapter;
    private MusicAdapter musicAdapter;
    /**
     * Position of the edited item within the typed list of the current mode, or -1 for none. The
     * refresh methods call get(selectedIndex) on that list, so any other value must be in range
     * whenever refreshUi runs.
     */
    public int selectedIndex;
    /**
     * True while the pending fields hold edits not yet written to the item. It makes the action
     * bar show cancel and confirm, and the adapters ignore select and text-add taps while it is
     * set so that setState cannot overwrite the edits.
     */
    public boolean dirty = false;
    /**
     * Set on the main thread when export reports its start and cleared on failure or success; the
     * save button returns early while it is true, so a second export cannot be started over the
     * first.
     */
    private boolean saving = false;
    /**
     * Sum of the trimmed durations of the video items, in the unit of item times, computed only by
     * refreshVideoItems during a forced refresh. It is the full range of the preview bar and the
     * end limit for overlays.
     */
    private float totalDuration;

    /**
     * Pending working copy of the selected item: listeners and dialogs change these, the confirm
     * button copies them into the item, and setState replaces them all when a refresh loads an
     * item or resets to defaults. muted is a boxed Boolean assigned through setState's primitive
     * parameter.
     */
    private Boolean muted;
    private String textContent;
    private Typeface textTypeface;
    private int textColor, drawColor, drawThickness;
    private int startTime, endTime, trackIndex;
    private float offsetX, offsetY, rotation, scale;
    /**
     * Export engine created in onCreate; its start, progress, failure and success callbacks go to
     * editingListener.
     */
    private FNEditingManager editingManager;
    /**
     * Set by open() before the fragment is shown and read in onCreate by the overlay adapters; it
     * chooses between the video and photo branches throughout.
     */
    private EditingType editingType;
    /**
     * Current panel, set by open(), the mode buttons and the back action, and read by nearly every
     * listener to decide what an event changes.
     */
    private EditingStatus editingStatus;
    private ViewScaler viewScaler;
    private FNCircleProgress progressView;
    private FNVideoView videoView;
    private FNPhotoView photoView;
    private FNDrawView drawView;
    private FNFunction functionBar;
    private RelativeLayout infoControlLayout;
    private ImageView playPauseImage;
    /**
     * playBar is the whole-timeline bar shown when nothing is selected and rangeSeekBar trims the
     * selected item; the video-type panels show one of them depending on selectedIndex, and
     * onProgress feeds the one in use.
     */
    private FNRangeSeekBar playBar;
    private HorizontalRangeSeekBar rangeSeekBar;
    private FNHeaderGridView gridView;
    /**
     * Shown only while the eraser tool is active; paint, clear and every refresh hide it.
     */
    private ImageView maskView;

    /**
     * Drawing and text tools that take the grid's place: the draw-line add handler shows the
     * thickness and color controls, the text color and typeface buttons show the color bar or the
     * picker, and each refresh hides them again.
     */
    private LinearLayout colorBarBorderLayout;
    private FNThicknessPreView thicknessPreview;
    private SeekBar thicknessSeekBar;
    private ColorBarPreview colorBarPreview;
    private ColorBar colorBar;
    private FNTypefacePicker typefacePicker;
    /**
     * Rows of function buttons; each refresh shows the row for its mode and hides the others.
     */
    private RelativeLayout controlLayout;
    private LinearLayout previewLayout;
    private LinearLayout videoEditingLayout;
    private LinearLayout photoEditingLayout;
    private LinearLayout textLayout;
    private LinearLayout drawLineLayout;

    /**
     * thicknessTracking limits thickness changes to drags the user started, so programmatic
     * progress changes do not touch the drawing. newDrawLine is true while the selected drawing is
     * one just made by the add button and not yet in the lists; confirm adds it and cancel
     * rebuilds the overlays without it.
     */
    private boolean thicknessTracking = false, newDrawLine = false;

    /**
     * Index of the chosen export resolution in the manager's support list; kept between save
     * dialogs so the last choice is preselected.
     */
    private int selectedResolution = 0;

    /**
     * Written on the export thread with startEditing's return value and read by the share dialog
     * after the success message arrives.
     */
    private String outputPath;
    /**
     * Last progress value reported by the export callback; the handler reads it on the main thread
     * and truncates it to int for the circle view.
     */
    private float saveProgress;
    /** Counts the thumbnail strips asked for; only the latest one is filled. */
    private volatile int thumbGeneration;

    /**
     * Parallel arrays: the typeface picker's value is an index into both, names for display and
     * typefaces for drawing. The last two fonts are loaded from files under
     * AppContext.fontDirectory each time a fragment is constructed.
     */
    private String[] typefaceNames = { "SERIF", "SANS_SERIF", "MONOSPACE", "ORANGE", "HELVETICAMAZING" };
    private Typeface[] typefaces = { Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE,
            Typeface.createFromFile(AppContext.fontDirectory + "orange.ttf"),
            Typeface.createFromFile(AppContext.fontDirectory + "Helveticamazing.ttf") };

    /**
     * Loads the given items into the static lists and shows a new fragment in the requested mode.
     * VideoItem, PhotoItem, ImageItem and MusicItem entries go to their typed list and then to
     * timelineItems; null entries and any other type are skipped entirely.
     */
    public static void open(final ArrayList<EditingItem> timelineItems,
                            final EditingType editingType,
                            final EditingStatus type, final boolean isLeft) {
        final EditingFragment fragment = new EditingFragment();
        fragment.editingType = editingType;
        fragment.editingStatus = type;
        // With a null list nothing is loaded and no index is chosen, so selectedIndex keeps its
        // default of 0.
        if (timelineItems != null) {
            for (int i = 0; i < timelineItems.size(); i++) {
                if (timelineItems.get(i) != null) {
                    if (timelineItems.get(i) instanceof VideoItem) {
                        videoClips.add((VideoItem) timelineItems.get(i));
                    } else if (timelineItems.get(i) instanceof PhotoItem) {
                        audioClipList.add((PhotoItem) timelineItems.get(i));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        imageItems.add((ImageItem) timelineItems.get(i));
                    } else if (timelineItems.get(i) instanceof MusicItem) {
                        musicItems.add((MusicItem) timelineItems.get(i));
                    } else {
                        // Skips the timelineItems add below, so an item of any other type lands in
                        // neither list.
                        continue;
                    }
                    EditingFragment.timelineItems.add(timelineItems.get(i));
                }
            }

            // The starting selection is the last entry of the mode's list, which is the item just
            // appended, while home modes start with nothing selected. A video project opened in
            // STATUS_IMAGE with three images loaded gets selectedIndex 2. Modes without a branch
            // here, such as STATUS_TEXT in a video project, leave selectedIndex at 0.
            if (fragment.editingType == EditingType.VIDEO_EDITING) {
                if (fragment.editingStatus != EditingStatus.STATUS_PREVIEW) {
                    if (fragment.editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                        fragment.selectedIndex = videoClips.size() - 1;
                    } else if (fragment.editingStatus == EditingStatus.STATUS_IMAGE) {
                        fragment.selectedIndex = imageItems.size() - 1;
                    } else if (fragment.editingStatus == EditingStatus.STATUS_AUDIO) {
                        fragment.selectedIndex = musicItems.size() - 1;
                    }
                } else {
                    fragment.selectedIndex = -1;
                }
            } else if (fragment.editingType == EditingType.PHOTO_EDITING) {
                // In a photo project only STATUS_IMAGE gets a selection; STATUS_PHOTO_EDITING
                // starts at -1 and other modes leave the default 0.
                if (fragment.editingStatus != EditingStatus.STATUS_PHOTO_EDITING) {
                    if (fragment.editingStatus == EditingStatus.STATUS_IMAGE) {
                        fragment.selectedIndex = imageItems.size() - 1;
                    }
                } else {
                    fragment.selectedIndex = -1;
                }
            }
        }
        // The fields above are set before the fragment is shown, so onCreate and onCreateView
        // already see the type and the mode.
        FragmentNavigator.show(fragment, true);
    }

    /**
     * Mirrors player state on the play/pause icon and passes a flag to rangeSeekBar.setStatus:
     * true on stop, completion and start, false on pause and reset.
     */
    private FNVideoView.OnVideoViewListener videoListener = new FNVideoView.OnVideoViewListener() {
        @Override
        public void onStopped() {
            playPauseImage.setImageResource(DrawableRes.mc_editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onPaused() {
            playPauseImage.setImageResource(DrawableRes.mc_editing_play);
            rangeSeekBar.setStatus(false);
        }

        @Override
        public void onCompleted() {
            playPauseImage.setImageResource(DrawableRes.mc_editing_play);
            rangeSeekBar.setStatus(true);
        }

        @Override
        public void onReset() {
            playPauseImage.setImageResource(DrawableRes.mc_editing_play);
            rangeSeekBar.setStatus(false);
        }

        @Override
        public void onStarted() {
            playPauseImage.setImageResource(DrawableRes.mc_editing_pause);
            rangeSeekBar.setStatus(true);
        }

        // Moves the bar in use, playBar with no selection and rangeSeekBar otherwise, to the
        // playback time, then updates overlay visibility for that time.
        @Override
        public void onProgress(int time) {
            if (selectedIndex == -1) {
                playBar.setProgressTime(time);
            } else {
                rangeSeekBar.setTrackTime(time);
            }

            // The clip trimming and music panels empty the overlay view in their refresh, so
            // visibility is only updated in the other modes.
            if (editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                // An overlay is shown when the time lies within its start and end, both ends
                // included: a text item spanning 2000 to 5000 is visible at 5000 and hidden at
                // 5001. The item's index in its typed list is the handle drawView expects.
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(time >= timelineItems.get(i).getStartTime() && time <= timelineItems.get(i).getEndTime(), textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(time >= timelineItems.get(i).getStartTime() && time <= timelineItems.get(i).getEndTime(), imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(time >= timelineItems.get(i).getStartTime() && time <= timelineItems.get(i).getEndTime(), drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }

                // After the sweep the item being edited is forced visible, so it stays on screen
                // for editing even outside its own time range.
                if (editingStatus == EditingStatus.STATUS_TEXT && selectedIndex != -1) {
                    drawView.setTextVisible(true, selectedIndex);
                } else if (editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex != -1) {
                    drawView.setImageVisible(true, selectedIndex);
                } else if (editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex != -1) {
                    drawView.setDrawLineVisible(true, selectedIndex);
                }
            }
        }

        // When the player area changes size, the overlays are rebuilt at the new size. Items are
        // scaled in place, so their stored sizes and positions stay expressed relative to
        // AppContext.editingWidth. The clip trimming and music panels are skipped because they
        // show no overlays.
        @Override
        public void onVideoLayoutChange(int width, int height) {
            if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                Logger.debug("EditingFragment", "onVideoLayoutChange width : " + width);
                Logger.debug("EditingFragment", "onVideoLayoutChange height : " + height);

                ViewGroup.LayoutParams params = drawView.getLayoutParams();
                params.width = width;
                params.height = height;

                drawView.setLayoutParams(params);
                // Views and the item list are emptied first so each item is added back once, at
                // its new scale.
                drawView.removeAllViews();
                drawView.clearItems();

                // Scale every overlay to the new view width
                float ratio = (float) width / AppContext.editingWidth;
                // With editingWidth 1080 and a new width of 720 the ratio is about 0.667, so an
                // image 300 wide at x 540 becomes 200 wide at x 360. The int casts truncate, and
                // drawings get only their width and height scaled, not their position.
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof ImageItem) {
                        ImageItem item = (ImageItem) timelineItems.get(i);
                        item.setWidth((int) (item.getWidth() * ratio));
                        item.setHeight((int) (item.getHeight() * ratio));
                        item.setX(item.getX() * ratio);
                        item.setY(item.getY() * ratio);
                        drawView.addItem(item);
                    } else if (timelineItems.get(i) instanceof TextItem) {
                        TextItem item = (TextItem) timelineItems.get(i);
                        item.setTextSize((int) (item.getTextSize() * ratio));
                        item.setX(item.getX() * ratio);
                        item.setY(item.getY() * ratio);
                        drawView.addItem(item);
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        DrawLineItem item = (DrawLineItem) timelineItems.get(i);
                        item.setWidth((int) (item.getWidth() * ratio));
                        item.setHeight((int) (item.getHeight() * ratio));
                        drawView.addItem(item);
                    }
                }

                // Recorded after the loop so the next resize scales from the size the items now
                // use; export also passes these values on.
                AppContext.editingWidth = width;
                AppContext.editingHeight = height;

                // Reloads the selected item into the pending fields, picking up its scaled
                // position.
                refreshUi(false);
            }
        }
    };

    private FNPhotoView.OnPhotoViewListener photoListener = new FNPhotoView.OnPhotoViewListener() {
        // Same rebuild as the video listener, for photo projects, with no mode exclusion since the
        // photo panels keep their overlays.
        @Override
        public void onPhotoLayoutChange(int width, int height) {
            if (editingType == EditingType.PHOTO_EDITING) {
                Logger.debug("EditingFragment", "onPhotoLayoutChange width : " + width);
                Logger.debug("EditingFragment", "onPhotoLayoutChange height : " + height);

                ViewGroup.LayoutParams params = drawView.getLayoutParams();
                params.width = width;
                params.height = height;

                drawView.setLayoutParams(params);
                drawView.removeAllViews();
                drawView.clearItems();

                // Scale every overlay to the new view width
                float ratio = (float) width / AppContext.editingWidth;
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof ImageItem) {
                        ImageItem item = (ImageItem) timelineItems.get(i);
                        item.setWidth((int) (item.getWidth() * ratio));
                        item.setHeight((int) (item.getHeight() * ratio));
                        item.setX(item.getX() * ratio);
                        item.setY(item.getY() * ratio);
                        drawView.addItem(item);
                    } else if (timelineItems.get(i) instanceof TextItem) {
                        TextItem item = (TextItem) timelineItems.get(i);
                        item.setTextSize((int) (item.getTextSize() * ratio));
                        item.setX(item.getX() * ratio);
                        item.setY(item.getY() * ratio);
                        drawView.addItem(item);
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        DrawLineItem item = (DrawLineItem) timelineItems.get(i);
                        item.setWidth((int) (item.getWidth() * ratio));
                        item.setHeight((int) (item.getHeight() * ratio));
                        drawView.addItem(item);
                    }
                }

                AppContext.editingWidth = width;
                AppContext.editingHeight = height;

                refreshUi(false);
            }
        }
    };

    /**
     * Drag, rotate and scale gestures on the overlay only change the pending fields and raise
     * dirty; the item itself changes when confirm copies them over.
     */
    private FNDrawView.OnDrawViewListener drawListener = new FNDrawView.OnDrawViewListener() {
        @Override
        public void onMove(float x, float y) {
            offsetX = x;
            offsetY = y;

            dirty = true;
            updateActionBar();
        }

        @Override
        public void onRotate(float r) {
            rotation = r;

            dirty = true;
            updateActionBar();
        }

        @Override
        public void onScale(float s) {
            scale = s;

            dirty = true;
            updateActionBar();
        }

        // Removes the selected item of the current mode from its typed list and from
        // timelineItems, drops any pending edits and clears the selection. In modes without
        // overlays it returns at once and skips the refresh.
        @Override
        public void onDelete(int type) {
            switch (editingStatus) {
                case STATUS_TEXT:
                    dirty = false;
                    selectedIndex = -1;
                    textItems.remove(selectedTextItem);
                    timelineItems.remove(selectedTextItem);
                    break;
                case STATUS_IMAGE:
                    dirty = false;
                    selectedIndex = -1;
                    imageItems.remove(selectedImageItem);
                    timelineItems.remove(selectedImageItem);
                    break;
                case STATUS_DRAW_LINE:
                    dirty = false;
                    selectedIndex = -1;
                    drawLineItems.remove(selectedDrawLineItem);
                    timelineItems.remove(selectedDrawLineItem);
                    break;
                default:
                    return;
            }
            refreshUi(false);
        }

        // Opens the change dialog prefilled with the pending text, so an unconfirmed edit is what
        // the user sees.
        @Override
        public void onEditText(int type) {
            showTextDialog(textContent, false);
        }
    };

    /**
     * Handles the whole-timeline bar. progress is a percentage of the bar's duration; index 0 is
     * the start thumb, 1 the end thumb and any other value a plain seek.
     */
    private FNRangeSeekBarListener playBarListener = new FNRangeSeekBarListener() {
        @Override
        public void onThumbChanged(FNRangeSeekBar bar, int index, float progress) {
            // The time is percent times duration, passed through MathUtil.divide by 1000 with a
            // precision argument of 1 and multiplied by 1000 again. For progress 50 on a duration
            // of 12000 the product is 6000, so seekTime comes out as 6000.
            float percent = progress / 100f;
            float seekTime = MathUtil.divide(playBar.getDuration() * percent, 1000, 1) * 1000;
            Logger.debug("EditingFragment", "seekTime : " + MathUtil.divide(percent * playBar.getDuration(), 1000, 1));
            Logger.debug("EditingFragment", "seekTime : " + seekTime);
            switch (index) {
                case 0:
                    // The start thumb sets the pending start, marks edits pending and bounds
                    // playback from that point.
                    startTime = (int) seekTime;

                    dirty = true;
                    updateActionBar();

                    videoView.pause();
                    videoView.setStartTime(startTime);

                    // Overlays are shown for the new time, and the item being edited stays visible
                    // whatever its own range.
                    if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < timelineItems.size(); i++) {
                            if (timelineItems.get(i) instanceof TextItem) {
                                drawView.setTextVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof ImageItem) {
                                drawView.setImageVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                                drawView.setDrawLineVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                            }
                        }
                    }

                    // The playback marker jumps to the new start.
                    playBar.setTrackPosition(startTime);
                    break;
                case 1:
                    endTime = (int) seekTime;

                    dirty = true;
                    updateActionBar();

                    videoView.pause();
                    videoView.setEndTime(endTime);

                    if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < timelineItems.size(); i++) {
                            if (timelineItems.get(i) instanceof TextItem) {
                                drawView.setTextVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof ImageItem) {
                                drawView.setImageVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                                drawView.setDrawLineVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                            }
                        }
                    }

                    playBar.setTrackPosition(endTime);
                    break;
                default:
                    // Any other index is a seek: the pending range is untouched and dirty stays as
                    // it was.
                    videoView.pause();
                    videoView.seekTo((int) seekTime);

                    if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                        for (int i = 0; i < timelineItems.size(); i++) {
                            if (timelineItems.get(i) instanceof TextItem) {
                                drawView.setTextVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof ImageItem) {
                                drawView.setImageVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                                drawView.setDrawLineVisible(seekTime >= timelineItems.get(i).getStartTime() && seekTime <= timelineItems.get(i).getEndTime() ||
                                        editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onTrackingStopped() {

        }
    };

    /**
     * Handles the trim bar of the selected item. Each incoming value passes through
     * MathUtil.divide and is truncated by the int cast before it becomes a pending time.
     */
    private OnRangeSeekBarListener rangeListener = new OnRangeSeekBarListener() {
        @Override
        public void onStartTimeChanged(HorizontalRangeSeekBar thumbBar, float percent) {
            // Changing the start pauses and bounds the player at the new start, then updates
            // overlay visibility for that time with the edited item kept visible.
            startTime = (int) MathUtil.divide(percent * 1000, 1000, 1);

            dirty = true;
            updateActionBar();

            videoView.pause();
            videoView.setStartTime(startTime);

            if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            }
        }

        // Fills the trim bar's thumbnail strip. Lattice i stands for time i times latticePerSecond
        // and is labelled in rounded seconds: with latticePerSecond 1500, lattice 3 is 4500 and
        // its label is Math.round(4.5) = 5. Music gets labels only; video frames are extracted off
        // the main thread.
        @Override
        public void onLoadThumbs(final HorizontalRangeSeekBar thumbBar, final int totalLatticeCount, final int latticePerSecond) {
            Logger.debug("EditingFragment", "totalLatticeCount : " + totalLatticeCount);
            Logger.debug("EditingFragment", "latticePerSecond : " + latticePerSecond);
            // A new strip replaces the one being filled: thumbnails of earlier calls are dropped.
            final int generation = ++thumbGeneration;

            // Music gets one label-only thumb per lattice, and none at all when the music list is
            // empty or its first entry is null.
            if (editingStatus == EditingStatus.STATUS_AUDIO) {
                if (!musicItems.isEmpty() && musicItems.get(0) != null) {
                    for (int i = 0; i < totalLatticeCount; i++) {
                        final ThumbItem thumbItem = new ThumbItem(null, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));

                        AppContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == thumbGeneration) {
                                    thumbBar.setSourceThumb(thumbItem);
                                }
                            }
                        });
                    }
                }
            } else {
                // In clip trimming the thumbnails come from the clip being trimmed, elsewhere from
                // the first clip, and the list must not be empty when the lattice is built.
                final VideoItem clip = editingStatus == EditingStatus.STATUS_VIDEO_EDITING ? selectedVideoClip : videoClips.get(0);
                // Frame extraction blocks, so it runs on its own thread. Each result is posted to
                // the main thread and checked against thumbGeneration there as well, so thumbnails
                // still queued from a superseded request are discarded.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (clip != null) {
                            // Outside clip trimming the strip starts at the clip's own start trim,
                            // so lattice 0 shows the first frame kept; in trimming the whole clip
                            // is shown from its beginning.
                            int offset;
                            if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                                offset = 0;
                            } else {
                                offset = clip.getStartTime();
                            }

                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                            retriever.setDataSource(clip.getPath());
                            // The rotation tag is turned into a matrix so every extracted frame is
                            // shown in the orientation it was recorded in. A file without it is upright.
                            String rotate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                            // A non-numeric tag throws NumberFormatException, which the
                            // RuntimeException handler below catches, ending the strip.
                            int rotation = rotate == null ? 0 : Integer.parseInt(rotate);

                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);

                            // Per-video cache folder, named the same way as the files
                            // getThumbnailFile returns.
                            File thumbNail = getThumbnailDirectory(clip.getPath());

                            Bitmap lastBitmap = null;
                            // The loop also stops as soon as a newer request has bumped
                            // thumbGeneration.
                            for (int i = 0; i < totalLatticeCount && generation == thumbGeneration; i++) {
                                // Frames are cached only when the folder exists or can be made;
                                // otherwise they are extracted and shown without writing anything.
                                if (thumbNail.exists() || thumbNail.mkdirs()) {
                                    // The time is truncated to whole seconds before conversion to
                                    // microseconds, the unit getScaledFrameAtTime takes:
                                    // latticePerSecond 1500, lattice 3 and offset 0 give 4500 /
                                    // 1000 = 4, so 4,000,000. Lattices within the same second
                                    // therefore share one cache file and one frame.
                                    File thumbnailFile = getThumbnailFile(clip.getPath(), (latticePerSecond * i + offset) / 1000 * 1000000L);

                                    // The empty file is created before extraction, and only a call
                                    // that actually created it writes the PNG; a false return
                                    // still shows the frame but writes nothing.
                                    if (!thumbnailFile.exists()) {
                                        boolean isNewCreate;
                                        try {
                                            isNewCreate = thumbnailFile.createNewFile();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                            isNewCreate = false;
                                        }

                                        // Option 2 is MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                        // the sync frame nearest the time, scaled to fit within 96
                                        // by 96.
                                        Bitmap bitmap = retriever.getScaledFrameAtTime((latticePerSecond * i + offset) / 1000 * 1000000L, 2, 96, 96);
                                        Bitmap createdBitmap = null;
                                        if (bitmap != null) {
                                            // Applies the rotation matrix built from the metadata;
                                            // the filter flag smooths the rotated pixels.
                                            createdBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                            lastBitmap = createdBitmap;
                                        } else if (lastBitmap != null) {
                                            // When no frame comes back, the previous lattice's
                                            // bitmap is reused so the strip has no gap; lattice 0
                                            // has nothing to reuse and gets a null bitmap.
                                            createdBitmap = lastBitmap;
                                        }

                                        // Writes the PNG only with a bitmap and a file this call
                                        // created; with no bitmap the created file stays empty.
                                        if (isNewCreate && createdBitmap != null) {
                                            try {
                                                FileOutputStream fos = new FileOutputStream(thumbnailFile);
                                                createdBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                fos.close();
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        final ThumbItem thumbItem = new ThumbItem(createdBitmap, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));

                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (generation == thumbGeneration) {
                                                    thumbBar.setSourceThumb(thumbItem);
                                                }
                                            }
                                        });
                                    } else {
                                        // Cache hit: the stored PNG is decoded with no retriever
                                        // call. lastBitmap is not updated here, so a later missing
                                        // frame reuses the last frame extracted rather than the
                                        // last one read from the cache.
                                        final ThumbItem thumbItem = new ThumbItem(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()), String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));

                                        AppContext.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (generation == thumbGeneration) {
                                                    thumbBar.setSourceThumb(thumbItem);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Uncached path: the same extraction and fallback as above,
                                    // with nothing written to disk.
                                    Bitmap bitmap = retriever.getScaledFrameAtTime((latticePerSecond * i + offset) / 1000 * 1000000L, 2, 96, 96);
                                    Bitmap createdBitmap = null;
                                    if (bitmap != null) {
                                        createdBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        lastBitmap = createdBitmap;
                                    } else if (lastBitmap != null) {
                                        createdBitmap = lastBitmap;
                                    }
                                    final ThumbItem thumbItem = new ThumbItem(createdBitmap, String.valueOf(Math.round(i * latticePerSecond / 1000.0f)));

                                    AppContext.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (generation == thumbGeneration) {
                                                thumbBar.setSourceThumb(thumbItem);
                                            }
                                        }
                                    });
                                }
                            }
                            } catch (RuntimeException ex) {
                                // A failure in setDataSource, the rotation parse or extraction
                                // ends the strip; thumbnails already posted stay on the bar.
                                ex.printStackTrace();
                            } finally {
                                try {
                                    // release() frees the retriever on every exit path, including
                                    // the failures caught above.
                                    retriever.release();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
                thread.start();
            }
        }

        // The whole range was dragged: progress becomes the pending start, percent the pending end
        // and index the pending track position, which confirm writes to the item's XPosition. The
        // player seeks to the new start.
        @Override
        public void onRangeScrolled(HorizontalRangeSeekBar thumbBar, int index, float progress, float percent) {
            startTime = (int) MathUtil.divide(progress * 1000, 1000, 1);
            endTime = (int) MathUtil.divide(percent * 1000, 1000, 1);
            trackIndex = index;

            dirty = true;
            updateActionBar();

            videoView.pause();
            videoView.seekTo(startTime);

            if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(startTime >= timelineItems.get(i).getStartTime() && startTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            }
        }

        // Changing the end pauses and bounds the player at the new end, then updates overlay
        // visibility for that time with the edited item kept visible.
        @Override
        public void onEndTimeChanged(HorizontalRangeSeekBar thumbBar, float percent) {
            endTime = (int) MathUtil.divide(percent * 1000, 1000, 1);

            dirty = true;
            updateActionBar();

            videoView.pause();
            videoView.setEndTime(endTime);

            if (editingType == EditingType.VIDEO_EDITING && editingStatus != EditingStatus.STATUS_VIDEO_EDITING && editingStatus != EditingStatus.STATUS_AUDIO) {
                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(endTime >= timelineItems.get(i).getStartTime() && endTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_TEXT && selectedIndex == textItems.indexOf(timelineItems.get(i)), textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(endTime >= timelineItems.get(i).getStartTime() && endTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_IMAGE && selectedIndex == imageItems.indexOf(timelineItems.get(i)), imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(endTime >= timelineItems.get(i).getStartTime() && endTime <= timelineItems.get(i).getEndTime() ||
                                editingStatus == EditingStatus.STATUS_DRAW_LINE && selectedIndex == drawLineItems.indexOf(timelineItems.get(i)), drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            }
        }
    };

    /**
     * Applies thickness to the drawing live, keeping the pending drawThickness in step and
     * updating the preview. The seek bar is made visible only by the draw-line add handler, after
     * it has created selectedDrawLineItem.
     */
    private SeekBar.OnSeekBarChangeListener thicknessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (thicknessTracking) {
                selectedDrawLineItem.setThickness(progress);
                drawThickness = progress;

                thicknessPreview.setThickness(selectedDrawLineItem.getThickness());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            thicknessTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            thicknessTracking = false;
        }
    };

    /**
     * Every color lands in textColor. In text mode only the overlay view is recolored; in drawing
     * mode the drawing itself, the pending drawColor and both previews change at once.
     */
    private ColorBar.OnColorChangeListener colorListener = new ColorBar.OnColorChangeListener() {
        @Override
        public void onColorChange(int color) {
            textColor = color;

            switch (editingStatus) {
                case STATUS_TEXT:
                    drawView.setTextColor(color);
                    break;
                case STATUS_DRAW_LINE:
                    selectedDrawLineItem.setColor(textColor);
                    drawColor = color;

                    thicknessPreview.setColor(textColor);
                    colorBarPreview.setImageBackgroundColor(textColor);
                    break;
                default:
                    break;
            }

            dirty = true;
            updateActionBar();
        }
    };

    /**
     * Picker values run from 0 to typefaceNames.length - 1, set in onCreateView, so newValue
     * indexes typefaces directly. The overlay shows the face at once; the item gets it on confirm.
     */
    private NumberPicker.OnValueChangeListener typefaceListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
            textTypeface = typefaces[newValue];

            drawView.setTextTypeface(textTypeface);

            dirty = true;
            updateActionBar();
        }
    };

    /**
     * The delete handler removes the selected clip, not the one at position, and shows a warning
     * instead when only one clip remains. Afterwards overlays are trimmed to the shorter total and
     * pending edits are dropped.
     */
    private VideoAdapter.Listener videoAdapterListener = new VideoAdapter.Listener() {
        @Override
        public void onDelete(int position) {
            if (videoClips.size() != 1) {
                dirty = false;
                videoClips.remove(selectedVideoClip);
                timelineItems.remove(selectedVideoClip);
                selectedIndex = -1;

                trimTimelineItems();
                refreshUi(false);
            } else {
                showDeleteVideoWarning();
            }
        }

        @Override
        public void onSelect(int position) {
            // Selection is ignored while edits are pending, since the refresh would overwrite them
            // through setState.
            if (!dirty) {
                selectedIndex = position;
                refreshUi(false);
            }
        }

        @Override
        public void onAdd(int position) {
            // Hands the local media path, the current type and the current mode to
            // FolderFragment.newInstance.
            FolderFragment.newInstance(requireContext(), FolderFragment.FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath, null, null, editingType, editingStatus, false);
        }
    };

    private TextAdapter.Listener textAdapterListener = new TextAdapter.Listener() {
        // Only tells the overlay view; textItems and timelineItems are changed in
        // drawListener.onDelete.
        @Override
        public void onDelete(int position) {
            drawView.removeText(position);
        }

        @Override
        public void onSelect(int position) {
            if (!dirty) {
                selectedIndex = position;
                refreshUi(false);
            }
        }

        @Override
        public void onAdd(int position) {
            // New text is refused while edits are pending; otherwise the add dialog appears with
            // an empty field.
            if (!dirty) {
                showTextDialog(null, true);
            }
        }
    };

    private ImageAdapter.Listener imageAdapterListener = new ImageAdapter.Listener() {
        @Override
        public void onDelete(int position) {
            drawView.removeImage(position);
        }

        @Override
        public void onSelect(int position) {
            if (!dirty) {
                selectedIndex = position;
                refreshUi(false);
            }
        }

        // Opens the image chooser with type, mode and the shorter of totalDuration and the trim
        // bar's scrollable time: a total of 45000 against a scrollable time of 30000 passes 30000.
        @Override
        public void onAdd(int position) {
            ImageChooserFragment.open(editingType, editingStatus,
                    (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime()), false);
        }
    };

    private DrawLineAdapter.Listener drawLineAdapterListener = new DrawLineAdapter.Listener() {
        // As with text, only the overlay view is told; the list removal happens in
        // drawListener.onDelete.
        @Override
        public void onDelete(int position) {
            drawView.removeDrawLine(position);
        }

        @Override
        public void onSelect(int position) {
            if (!dirty) {
                selectedIndex = position;
                refreshUi(false);
            }
        }

        // Starts a new drawing. The refresh with no selection hides the drawing tools, so they are
        // made visible after it; the other order would leave them hidden. The new item spans from
        // 0 to the shorter of totalDuration and the scrollable time, uses the current color and
        // thickness, and is sized to the current editing area.
        @Override
        public void onAdd(int position) {
            dirty = true;
            newDrawLine = true;
            selectedIndex = -1;
            refreshUi(false);

            gridView.setVisibility(View.GONE);
            thicknessPreview.setVisibility(View.VISIBLE);
            thicknessSeekBar.setVisibility(View.VISIBLE);
            colorBarBorderLayout.setVisibility(View.VISIBLE);
            colorBarPreview.setVisibility(View.VISIBLE);
            colorBar.setVisibility(View.VISIBLE);
            drawLineLayout.setVisibility(View.VISIBLE);

            functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint_pressed);
            functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser);
            functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear);

            colorBarPreview.setImageBackgroundColor(colorBar.getCurrentColor());
            thicknessPreview.setThickness(thicknessSeekBar.getProgress());
            thicknessPreview.setColor(colorBar.getCurrentColor());

            selectedDrawLineItem = new DrawLineItem(0,
                    (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime()),
                    colorBar.getCurrentColor(), thicknessSeekBar.getProgress(), AppContext.editingWidth,
                    AppContext.editingHeight);
            // Its view goes onto the overlay at once, but the item joins drawLineItems and
            // timelineItems only when confirmed with a path.
            drawView.addView(selectedDrawLineItem.createView(requireContext()));

            // Seeds the pending fields from the new item, so confirm writes back its own color,
            // thickness and range rather than the zeros the refresh left.
            setState(false, null, 0, null, selectedDrawLineItem.getColor(), selectedDrawLineItem.getThickness(),
                    selectedDrawLineItem.getStartTime(), selectedDrawLineItem.getEndTime(), selectedDrawLineItem.getXPosition(),
                    selectedDrawLineItem.getX(), selectedDrawLineItem.getY(), 0f, 0f);
        }
    };

    private MusicAdapter.Listener musicAdapterListener = new MusicAdapter.Listener() {
        @Override
        public void onDelete(int position) {
            dirty = false;
            musicItems.remove(selectedMusicItem);
            timelineItems.remove(selectedMusicItem);
            selectedIndex = -1;

            refreshUi(false);
        }

        @Override
        public void onSelect(int position) {
            if (!dirty) {
                selectedIndex = position;
                refreshUi(false);
            }
        }

        @Override
        public void onAdd(int position) {
            FolderFragment.newInstance(requireContext(), FolderFragment.FolderSourceType.TYPE_LOCAL, AppContext.localMediaPath, null, null, editingType, editingStatus, false);
        }
    };

    /**
     * One listener serves every function button and the play/pause icon. Mode buttons set the mode
     * and selection and force a refresh, which rebuilds the player and overlays from timelineItems
     * and clears dirty.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == IdRes.mc_function_editing) {
                editingStatus = EditingStatus.STATUS_VIDEO_EDITING;
                // Clip trimming opens on the first clip, or with no selection when there are no
                // clips.
                selectedIndex = videoClips.isEmpty() ? -1 : 0;
                refreshUi(true);
            } else if (v.getId() == IdRes.mc_function_text || v.getId() == IdRes.mc_function_photo_text) {
                editingStatus = EditingStatus.STATUS_TEXT;
                selectedIndex = -1;
                refreshUi(true);
            } else if (v.getId() == IdRes.mc_function_image || v.getId() == IdRes.mc_function_photo_image) {
                editingStatus = EditingStatus.STATUS_IMAGE;
                selectedIndex = -1;
                refreshUi(true);
            } else if (v.getId() == IdRes.mc_function_draw_line || v.getId() == IdRes.mc_function_photo_draw_line) {
                // The forced refresh rebuilds the overlays from timelineItems, which drops an
                // unconfirmed drawing, so newDrawLine is cleared along with it.
                newDrawLine = false;
                editingStatus = EditingStatus.STATUS_DRAW_LINE;
                selectedIndex = -1;
                refreshUi(true);
            } else if (v.getId() == IdRes.mc_function_music) {
                editingStatus = EditingStatus.STATUS_AUDIO;
                selectedIndex = -1;
                refreshUi(true);
            } else if (v.getId() == IdRes.mc_function_mute) {
                // Toggles the pending mute and applies it to the player at once; the clip keeps
                // its stored value until confirm.
                dirty = true;
                muted = !muted;
                functionBar.getFunctionItem(IdRes.mc_function_mute).setImgRes(muted ? DrawableRes.mc_editing_mute : DrawableRes.mc_editing_unmute);
                videoView.setMute(muted);

                updateActionBar();
            } else if (v.getId() == IdRes.mc_function_text_color) {
                // Color and typeface share the slot under the player: one is shown, the other and
                // the grid hide, and only the shown tool's icon is pressed. Either button marks
                // edits pending so cancel and confirm appear.
                dirty = true;

                gridView.setVisibility(View.GONE);
                colorBar.setVisibility(View.VISIBLE);
                typefacePicker.setVisibility(View.GONE);

                functionBar.getFunctionItem(v.getId()).setImgRes(DrawableRes.mc_editing_function_text_color_pressed);
                functionBar.getFunctionItem(IdRes.mc_function_text_typeface).setImgRes(DrawableRes.mc_editing_function_text_typeface);

                updateActionBar();
            } else if (v.getId() == IdRes.mc_function_text_typeface) {
                dirty = true;

                gridView.setVisibility(View.GONE);
                colorBar.setVisibility(View.GONE);
                typefacePicker.setVisibility(View.VISIBLE);

                functionBar.getFunctionItem(v.getId()).setImgRes(DrawableRes.mc_editing_function_text_typeface_pressed);
                functionBar.getFunctionItem(IdRes.mc_function_text_color).setImgRes(DrawableRes.mc_editing_function_text_color);

                updateActionBar();
            } else if (v.getId() == IdRes.mc_function_draw_line_paint) {
                // Paint and eraser switch the tool on the drawing being edited; the mask is shown
                // only while erasing.
                maskView.setVisibility(View.GONE);

                functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint_pressed);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear);

                selectedDrawLineItem.usePaint();
            } else if (v.getId() == IdRes.mc_function_draw_line_eraser) {
                maskView.setVisibility(View.VISIBLE);

                functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser_pressed);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear);

                selectedDrawLineItem.useEraser();
            } else if (v.getId() == IdRes.mc_function_draw_line_clear) {
                // Highlights clear and asks first; both dialog buttons return to the paint tool.
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser);
                functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear_pressed);

                showClearDrawLineDialog();
            } else if (v.getId() == IdRes.function_information_img_play_pause) {
                // In clip trimming and music the button does nothing without a selection, and
                // music checks the music player's state rather than the video's.
                if (editingStatus == EditingStatus.STATUS_VIDEO_EDITING) {
                    if (selectedVideoClip == null) {
                        return;
                    } else if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                } else if (editingStatus == EditingStatus.STATUS_AUDIO) {
                    if (selectedMusicItem == null) {
                        return;
                    } else if (videoView.isMusicPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                } else {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                    } else {
                        videoView.start();
                    }
                }
            }
        }
    };

    /**
     * Runs on the main looper, so export callbacks from any thread reach the views on the UI
     * thread. Message codes are the EDITING_ constants below: 0 start, 1 progress, 2 failure, 3
     * success.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Set from the start callback, so the save button is blocked from the moment
                    // export reports that it began.
                    saving = true;
                    progressView.setProgress(0);
                    progressView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    // Reads the shared field, so several queued progress messages may all show the
                    // newest value.
                    progressView.setProgress((int) saveProgress);
                    break;
                case 2:
                    saving = false;
                    progressView.setVisibility(View.GONE);
                    // The failure text is a fixed string rather than a resource.
                    showMessageDialog(getString(StringRes.dialog_title), "Editing Fail");
                    break;
                case 3:
                    saving = false;
                    progressView.setVisibility(View.GONE);
                    // Success leads to the share dialog, which reads outputPath.
                    showShareDialog();
                    break;
            }
        }
    };

    /**
     * What codes for progressHandler; the numbers must match its case labels.
     */
    private static final int EDITING_START = 0;
    private static final int EDITING_PROCESS = 1;
    private static final int EDITING_FAIL = 2;
    private static final int EDITING_SUCCESS = 3;

    /**
     * Forwards export events to the handler; the progress value is stored before the message is
     * sent so the handler finds it when it runs.
     */
    private OnEditingProcessListener editingListener = new OnEditingProcessListener() {

        @Override
        public void onEditingProgress(float progress) {
            saveProgress = progress;

            progressHandler.sendEmptyMessage(EDITING_PROCESS);
        }

        @Override
        public void onEditingFail() {
            progressHandler.sendEmptyMessage(EDITING_FAIL);
        }

        @Override
        public void onEditingSuccess() {
            progressHandler.sendEmptyMessage(EDITING_SUCCESS);
        }

        @Override
        public void onEditingStart() {
            progressHandler.sendEmptyMessage(EDITING_START);
        }
    };

    /**
     * Detaches the adapter from the grid before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        if (gridView != null) {
            gridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    /**
     * Stops playback when the fragment leaves the foreground; the null check covers a pause before
     * any view was created.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // viewScaler and the five adapters are created in onCreate(). They must exist before this runs,
        // or the scale and setListener calls fail.
        View view = inflater.inflate(LayoutRes.mc_fragment_editing, container, false);
        // Scales the inflated layout from the 1080 by 1920 design size given to the ViewScaler in
        // onCreate.
        viewScaler.scaleViewTree(view);

        progressView = view.findViewById(IdRes.edit_fragment_progress);
        videoView = view.findViewById(IdRes.edit_fragment_fnvv);
        photoView = view.findViewById(IdRes.edit_fragment_fnpv);
        drawView = view.findViewById(IdRes.edit_fragment_draw_view);

        // All controls other than the player, photo and overlay views are reached through the
        // function bar's getters.
        functionBar = FNFunction.from(view);

        functionBar.getFunctionLl();
        functionBar.getFunctionInformationPlayerControlLl();
        infoControlLayout = functionBar.getFunctionInformationControlLl();

        playPauseImage = functionBar.getFunctionInformationImgPlayPause();
        playBar = functionBar.getFunctionInformationPlayBar();
        rangeSeekBar = functionBar.getFunctionInformationRangeSeekBar();

        gridView = functionBar.getFunctionInformationGridview();

        thicknessPreview = functionBar.getFunctionInformationThicknessPreview();
        thicknessSeekBar = functionBar.getFunctionInformationThickness();
        colorBarBorderLayout = functionBar.getFunctionInformationColorBarBorderLl();
        colorBarPreview = functionBar.getFunctionInformationColorBarPreview();
        colorBar = functionBar.getFunctionInformationColorBar();
        typefacePicker = functionBar.getFunctionInformationTypefacePicker();
        maskView = functionBar.getFunctionInformationMask();

        controlLayout = functionBar.getFunctionControlLl();
        previewLayout = functionBar.getFunctionControlHsPreviewLl();
        videoEditingLayout = functionBar.getFunctionControlHsVideoEditingLl();
        photoEditingLayout = functionBar.getFunctionControlHsPhotoEditingLl();
        textLayout = functionBar.getFunctionControlHsTextLl();
        drawLineLayout = functionBar.getFunctionControlHsDrawLineLl();

        // Five columns in landscape, four otherwise, read once per view creation.
        gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 4);

        typefacePicker.setMinValue(0);
        typefacePicker.setMaxValue(typefaceNames.length - 1);
        typefacePicker.setTextSize(50);
        typefacePicker.setSelectedTextColor(Color.YELLOW);
        typefacePicker.setTextColor(0);
        typefacePicker.setDisplayedValues(typefaceNames);

        videoView.setOnVideoViewListener(videoListener);
        photoView.setOnPhotoViewListener(photoListener);

        drawView.setOnDrawViewListener(drawListener);

        playPauseImage.setOnClickListener(clickListener);

        playBar.setOnRangeSeekBarListener(playBarListener);
        rangeSeekBar.setOnHorizontalRangeSeekBarListener(rangeListener);

        thicknessSeekBar.setOnSeekBarChangeListener(thicknessListener);

        colorBar.setOnColorChangeListener(colorListener);

        typefacePicker.setOnValueChangedListener(typefaceListener);

        // Each adapter from onCreate gets its handler here, once per view creation.
        videoAdapter.setListener(videoAdapterListener);
        textAdapter.setListener(textAdapterListener);
        imageAdapter.setListener(imageAdapterListener);
        drawLineAdapter.setListener(drawLineAdapterListener);
        musicAdapter.setListener(musicAdapterListener);

        // Routes every function button's click to clickListener.
        functionBar.setOnClickListener(clickListener);

        // Initial build: loads the content views from timelineItems, computes totalDuration in
        // video projects and draws the panel for the mode open() chose.
        refreshUi(true);
        return view;
    }

    /**
     * force first reloads the player or photo view and the overlays from timelineItems, clearing
     * dirty and, for video, recomputing totalDuration; without it only the mode's panel is redrawn
     * from the current lists and selection.
     */
    private void refreshUi(boolean force) {
        if (force && editingType == EditingType.VIDEO_EDITING) {
            refreshVideoItems();
        } else if (force && editingType == EditingType.PHOTO_EDITING) {
            refreshPhotoItems();
        }

        switch (editingStatus) {
            case STATUS_PREVIEW:
                refreshPreviewItems();
                break;
            case STATUS_VIDEO_EDITING:
                refreshVideoEditingItems();
                break;
            case STATUS_PHOTO_EDITING:
                refreshPhotoEditingItems();
                break;
            case STATUS_TEXT:
                refreshTextItems();
                break;
            case STATUS_IMAGE:
                refreshImageItems();
                break;
            case STATUS_DRAW_LINE:
                refreshDrawLineItems();
                break;
            case STATUS_AUDIO:
                refreshMusicItems();
                break;
            default:
                break;
        }
    }

    /**
     * Home panel of a video project: the whole timeline plays with nothing selected, and the
     * pending values reset to the full range.
     */
    private void refreshPreviewItems() {
        updateActionBar();

        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(View.VISIBLE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);

        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.VISIBLE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        videoView.setEditingStatus(editingStatus);
        videoView.pause();
        videoView.setEndTime((int) totalDuration);
        videoView.setStartTime(0);
        drawView.setSelectedImage(-1);
        drawView.setSelectedText(-1);

        playBar.setDuration(totalDuration);
        playBar.setStartTime(0);
        playBar.setEndTime(totalDuration);
        playBar.setTrackPosition(0);
        playBar.setThumbState(false, true);

        setState(false, null, 0, null, 0, 0,
                0, (int) totalDuration, 0, 0f, 0f, 0f, 1f);

        // The player sits at 0, so only overlays starting at 0 are shown.
        for (int i = 0; i < timelineItems.size(); i++) {
            if (timelineItems.get(i) instanceof TextItem) {
                drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
            } else if (timelineItems.get(i) instanceof ImageItem) {
                drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
            }
        }
    }

    /**
     * Clip trimming empties the player and overlays and loads only the selected clip, so playback
     * and the trim bar cover that clip alone. Leaving this panel needs a forced refresh to bring
     * the full timeline back, which the mode buttons and the back action perform.
     */
    private void refreshVideoEditingItems() {
        updateActionBar();

        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);

        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        // The grid now lists clips, and its taps come back to videoAdapterListener.
        gridView.setAdapter(videoAdapter);

        videoView.removeAllViews();
        videoView.clearItems();
        drawView.removeAllViews();
        drawView.clearItems();

        if (selectedIndex == -1) {
            selectedVideoClip = null;
            videoAdapter.setSelectedIndex(selectedIndex);

            // With nothing selected the bar gets -1 values and the thumb state that only this
            // panel and the music panel use.
            playBar.setDuration(-1);
            playBar.setStartTime(-1);
            playBar.setEndTime(-1);
            playBar.setTrackPosition(-1);
            playBar.setThumbState(true, false);

            setState(false, null, 0, null, 0, 0, 0, 0, 0, 0f, 0f, 0f, 1f);
        } else {
            // The selected clip is loaded into the emptied player, and the trim bar is seeded from
            // its stored start, end and track position.
            selectedVideoClip = videoClips.get(selectedIndex);
            videoView.addItem(selectedVideoClip);
            videoView.setEditingStatus(editingStatus);
            videoView.setEndTime(selectedVideoClip.getEndTime());
            videoView.setStartTime(selectedVideoClip.getStartTime());
            videoView.setMute(selectedVideoClip.isMute());
            videoAdapter.setSelectedIndex(selectedIndex);
            rangeSeekBar.setDuration(selectedVideoClip.getDuration());
            // The trim bar gets a minimum of 5000 and a maximum of 30000, in the unit of the
            // clip's times, where the overlay panels use 0 and totalDuration.
            rangeSeekBar.setMinTimeLimit(5000);
            rangeSeekBar.setMaxTimeLimit(30000);
            rangeSeekBar.setStartTime(selectedVideoClip.getStartTime());
            rangeSeekBar.setEndTime(selectedVideoClip.getEndTime());
            rangeSeekBar.setXPosition(selectedVideoClip.getXPosition());
            rangeSeekBar.setStatus(false);

            functionBar.getFunctionItem(IdRes.mc_function_mute).setImgRes(selectedVideoClip.isMute() ? DrawableRes.mc_editing_mute : DrawableRes.mc_editing_unmute);

            // Pending values start as the clip's own, so a confirm without changes writes them
            // back unchanged.
            setState(selectedVideoClip.isMute(), null, 0, null, 0, 0,
                    selectedVideoClip.getStartTime(), selectedVideoClip.getEndTime(), selectedVideoClip.getXPosition(), 0f, 0f, 0f, 1f);
        }
    }

    /**
     * Home panel of a photo project: no playback controls or grid, only the photo function row,
     * with overlay selection cleared.
     */
    private void refreshPhotoEditingItems() {
        updateActionBar();

        playPauseImage.setVisibility(View.GONE);
        playBar.setVisibility(View.GONE);
        rangeSeekBar.setVisibility(View.GONE);
        infoControlLayout.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);

        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        drawView.setSelectedImage(-1);
        drawView.setSelectedText(-1);
    }

    /**
     * Text panel. In a video project a selected item bounds playback to its own range and gets the
     * trim bar over the whole timeline; with none, the whole timeline plays as in preview. In a
     * photo project there is no timeline, only selection.
     */
    private void refreshTextItems() {
        updateActionBar();

        if (editingType == EditingType.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(textAdapter);

            if (selectedIndex == -1) {
                selectedTextItem = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime((int) totalDuration);
                videoView.setStartTime(0);
                drawView.setSelectedText(selectedIndex);
                textAdapter.setSelectedIndex(selectedIndex);

                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setThumbState(false, true);

                setState(false, null, 0, null, 0, 0,
                        0, (int) totalDuration, 0, 0f, 0f, 0f, 1f);

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            } else {
                // The item is loaded into the overlay for editing and into the pending fields;
                // overlays starting at 0 are shown, then the edited one is forced visible.
                selectedTextItem = textItems.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime(selectedTextItem.getEndTime());
                videoView.setStartTime(selectedTextItem.getStartTime());
                drawView.setSelectedText(selectedIndex);
                drawView.editItem(selectedTextItem);
                textAdapter.setSelectedIndex(selectedIndex);

                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedTextItem.getStartTime());
                rangeSeekBar.setEndTime(selectedTextItem.getEndTime());
                rangeSeekBar.setXPosition(selectedTextItem.getXPosition());
                rangeSeekBar.setStatus(false);

                setState(false, selectedTextItem.getText(), selectedTextItem.getColor(), selectedTextItem.getTypeface(), 0, 0,
                        selectedTextItem.getStartTime(), selectedTextItem.getEndTime(), selectedTextItem.getXPosition(),
                        selectedTextItem.getX(), selectedTextItem.getY(), selectedTextItem.getRotation(), selectedTextItem.getScale());

                // Both tool icons return to unpressed since the color bar and the picker are
                // hidden again.
                functionBar.getFunctionItem(IdRes.mc_function_text_color).setImgRes(DrawableRes.mc_editing_function_text_color);
                functionBar.getFunctionItem(IdRes.mc_function_text_typeface).setImgRes(DrawableRes.mc_editing_function_text_typeface);

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }

                drawView.setTextVisible(true, selectedIndex);
            }
        } else if (editingType == EditingType.PHOTO_EDITING) {
            // Photo branch: no playback controls, and zero times in the pending state when nothing
            // is selected.
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(textAdapter);

            if (selectedIndex == -1) {
                selectedTextItem = null;
                drawView.setSelectedText(selectedIndex);
                textAdapter.setSelectedIndex(selectedIndex);

                setState(false, null, 0, null, 0, 0,
                        0, 0, 0, 0f, 0f, 0f, 1f);
            } else {
                selectedTextItem = textItems.get(selectedIndex);
                drawView.setSelectedText(selectedIndex);
                drawView.editItem(selectedTextItem);
                textAdapter.setSelectedIndex(selectedIndex);

                setState(false, selectedTextItem.getText(), selectedTextItem.getColor(), selectedTextItem.getTypeface(), 0, 0,
                        selectedTextItem.getStartTime(), selectedTextItem.getEndTime(), selectedTextItem.getXPosition(),
                        selectedTextItem.getX(), selectedTextItem.getY(), selectedTextItem.getRotation(), selectedTextItem.getScale());

                functionBar.getFunctionItem(IdRes.mc_function_text_color).setImgRes(DrawableRes.mc_editing_function_text_color);
                functionBar.getFunctionItem(IdRes.mc_function_text_typeface).setImgRes(DrawableRes.mc_editing_function_text_typeface);
            }
        }
    }

    /**
     * Image panel, laid out like the text panel; image items carry no text values, so those
     * pending fields are zeroed.
     */
    private void refreshImageItems() {
        updateActionBar();

        if (editingType == EditingType.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(imageAdapter);

            if (selectedIndex == -1) {
                selectedImageItem = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime((int) totalDuration);
                videoView.setStartTime(0);
                drawView.setSelectedImage(selectedIndex);
                imageAdapter.setSelectedIndex(selectedIndex);

                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setThumbState(false, true);

                setState(false, null, 0, null, 0, 0,
                        0, (int) totalDuration, 0, 0f, 0f, 0f, 1f);

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            } else {
                selectedImageItem = imageItems.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime(selectedImageItem.getEndTime());
                videoView.setStartTime(selectedImageItem.getStartTime());
                drawView.setSelectedImage(selectedIndex);
                drawView.editItem(selectedImageItem);
                imageAdapter.setSelectedIndex(selectedIndex);

                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedImageItem.getStartTime());
                rangeSeekBar.setEndTime(selectedImageItem.getEndTime());
                rangeSeekBar.setXPosition(selectedImageItem.getXPosition());
                rangeSeekBar.setStatus(false);

                setState(false, null, 0, null, 0, 0,
                        selectedImageItem.getStartTime(), selectedImageItem.getEndTime(), selectedImageItem.getXPosition(),
                        selectedImageItem.getX(), selectedImageItem.getY(), selectedImageItem.getRotation(), selectedImageItem.getScale());

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }

                drawView.setImageVisible(true, selectedIndex);
            }
        } else if (editingType == EditingType.PHOTO_EDITING) {
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(imageAdapter);

            if (selectedIndex == -1) {
                selectedImageItem = null;
                drawView.setSelectedImage(selectedIndex);
                imageAdapter.setSelectedIndex(selectedIndex);

                setState(false, null, 0, null, 0, 0,
                        0, 0, 0, 0f, 0f, 0f, 1f);
            } else {
                selectedImageItem = imageItems.get(selectedIndex);
                drawView.setSelectedImage(selectedIndex);
                drawView.editItem(selectedImageItem);
                imageAdapter.setSelectedIndex(selectedIndex);

                setState(false, null, 0, null, 0, 0,
                        selectedImageItem.getStartTime(), selectedImageItem.getEndTime(), selectedImageItem.getXPosition(),
                        selectedImageItem.getX(), selectedImageItem.getY(), selectedImageItem.getRotation(), selectedImageItem.getScale());
            }
        }
    }

    /**
     * Drawing panel, laid out like the text panel, but a selected drawing is not passed to
     * editItem and text and image selection are cleared instead. Rotation and scale are set to 0
     * in the pending state, and confirm writes neither back for drawings.
     */
    private void refreshDrawLineItems() {
        updateActionBar();

        if (editingType == EditingType.VIDEO_EDITING) {
            playPauseImage.setVisibility(View.VISIBLE);
            playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
            rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(drawLineAdapter);

            if (selectedIndex == -1) {
                selectedDrawLineItem = null;
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime((int) totalDuration);
                videoView.setStartTime(0);
                drawView.setSelectedImage(selectedIndex);
                drawView.setSelectedText(selectedIndex);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                playBar.setDuration(totalDuration);
                playBar.setStartTime(0);
                playBar.setEndTime(totalDuration);
                playBar.setTrackPosition(0);
                playBar.setThumbState(false, true);

                setState(false, null, 0, null, 0, 0,
                        0, (int) totalDuration, 0, 0f, 0f, 0f, 1f);

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }
            } else {
                selectedDrawLineItem = drawLineItems.get(selectedIndex);
                videoView.setEditingStatus(editingStatus);
                videoView.pause();
                videoView.setEndTime(selectedDrawLineItem.getEndTime());
                videoView.setStartTime(selectedDrawLineItem.getStartTime());
                drawView.setSelectedImage(-1);
                drawView.setSelectedText(-1);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                rangeSeekBar.setDuration(totalDuration);
                rangeSeekBar.setMinTimeLimit(0);
                rangeSeekBar.setMaxTimeLimit(totalDuration);
                rangeSeekBar.setStartTime(selectedDrawLineItem.getStartTime());
                rangeSeekBar.setEndTime(selectedDrawLineItem.getEndTime());
                rangeSeekBar.setXPosition(selectedDrawLineItem.getXPosition());
                rangeSeekBar.setStatus(false);

                setState(false, null, 0, null, selectedDrawLineItem.getColor(), selectedDrawLineItem.getThickness(),
                        selectedDrawLineItem.getStartTime(), selectedDrawLineItem.getEndTime(), selectedDrawLineItem.getXPosition(),
                        selectedDrawLineItem.getX(), selectedDrawLineItem.getY(), 0f, 0f);

                for (int i = 0; i < timelineItems.size(); i++) {
                    if (timelineItems.get(i) instanceof TextItem) {
                        drawView.setTextVisible(timelineItems.get(i).getStartTime() == 0, textItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof ImageItem) {
                        drawView.setImageVisible(timelineItems.get(i).getStartTime() == 0, imageItems.indexOf(timelineItems.get(i)));
                    } else if (timelineItems.get(i) instanceof DrawLineItem) {
                        drawView.setDrawLineVisible(timelineItems.get(i).getStartTime() == 0, drawLineItems.indexOf(timelineItems.get(i)));
                    }
                }

                drawView.setDrawLineVisible(true, selectedIndex);
            }
        } else if (editingType == EditingType.PHOTO_EDITING) {
            playPauseImage.setVisibility(View.GONE);
            playBar.setVisibility(View.GONE);
            rangeSeekBar.setVisibility(View.GONE);
            infoControlLayout.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.VISIBLE);

            thicknessPreview.setVisibility(View.GONE);
            thicknessSeekBar.setVisibility(View.GONE);
            colorBarBorderLayout.setVisibility(View.GONE);
            colorBarPreview.setVisibility(View.GONE);
            colorBar.setVisibility(View.GONE);
            typefacePicker.setVisibility(View.GONE);
            maskView.setVisibility(View.GONE);
            controlLayout.setVisibility(View.VISIBLE);
            previewLayout.setVisibility(View.GONE);
            videoEditingLayout.setVisibility(View.GONE);
            photoEditingLayout.setVisibility(View.GONE);
            textLayout.setVisibility(View.GONE);
            drawLineLayout.setVisibility(View.GONE);

            gridView.setAdapter(drawLineAdapter);

            if (selectedIndex == -1) {
                selectedDrawLineItem = null;
                drawView.setSelectedImage(selectedIndex);
                drawView.setSelectedText(selectedIndex);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                setState(false, null, 0, null, 0, 0,
                        0, 0, 0, 0f, 0f, 0f, 1f);
            } else {
                selectedDrawLineItem = drawLineItems.get(selectedIndex);
                drawView.setSelectedImage(-1);
                drawView.setSelectedText(-1);
                drawLineAdapter.setSelectedIndex(selectedIndex);

                setState(false, null, 0, null, selectedDrawLineItem.getColor(), selectedDrawLineItem.getThickness(),
                        selectedDrawLineItem.getStartTime(), selectedDrawLineItem.getEndTime(), selectedDrawLineItem.getXPosition(),
                        selectedDrawLineItem.getX(), selectedDrawLineItem.getY(), 0f, 0f);
            }
        }
    }

    /**
     * Music panel: like clip trimming, only the selected track is loaded into the emptied player,
     * and the trim bar covers the track's own duration with a minimum of 0.
     */
    private void refreshMusicItems() {
        updateActionBar();

        playPauseImage.setVisibility(View.VISIBLE);
        playBar.setVisibility(selectedIndex == -1 ? View.VISIBLE : View.GONE);
        rangeSeekBar.setVisibility(selectedIndex == -1 ? View.GONE : View.VISIBLE);
        infoControlLayout.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.VISIBLE);

        thicknessPreview.setVisibility(View.GONE);
        thicknessSeekBar.setVisibility(View.GONE);
        colorBarBorderLayout.setVisibility(View.GONE);
        colorBarPreview.setVisibility(View.GONE);
        colorBar.setVisibility(View.GONE);
        typefacePicker.setVisibility(View.GONE);
        maskView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);
        videoEditingLayout.setVisibility(View.GONE);
        photoEditingLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
        drawLineLayout.setVisibility(View.GONE);

        gridView.setAdapter(musicAdapter);

        videoView.removeAllViews();
        videoView.clearItems();
        drawView.removeAllViews();
        drawView.clearItems();

        if (selectedIndex == -1) {
            selectedMusicItem = null;
            musicAdapter.setSelectedIndex(selectedIndex);

            playBar.setDuration(-1);
            playBar.setStartTime(-1);
            playBar.setEndTime(-1);
            playBar.setTrackPosition(-1);
            playBar.setThumbState(true, false);

            setState(false, null, 0, null, 0, 0, 0, 0, 0, 0f, 0f, 0f, 1f);
        } else {
            selectedMusicItem = musicItems.get(selectedIndex);
            videoView.addItem(selectedMusicItem);
            videoView.setEditingStatus(editingStatus);
            videoView.setEndTime(selectedMusicItem.getEndTime());
            videoView.setStartTime(selectedMusicItem.getStartTime());
            musicAdapter.setSelectedIndex(selectedIndex);

            rangeSeekBar.setDuration(selectedMusicItem.getDuration());
            rangeSeekBar.setMinTimeLimit(0);
            rangeSeekBar.setMaxTimeLimit(selectedMusicItem.getDuration());
            rangeSeekBar.setStartTime(selectedMusicItem.getStartTime());
            rangeSeekBar.setEndTime(selectedMusicItem.getEndTime());
            rangeSeekBar.setXPosition(selectedMusicItem.getXPosition());
            rangeSeekBar.setStatus(false);

            setState(false, null, 0, null, 0, 0,
                    selectedMusicItem.getStartTime(), selectedMusicItem.getEndTime(), selectedMusicItem.getXPosition(), 0f, 0f, 0f, 1f);
        }
    }

    /**
     * Cache file for one video at one time in microseconds; the path's slashes and dots become
     * underscores to form a folder name. A video at /sdcard/a.mp4 at 4000000 maps to
     * editing_cache/_sdcard_a_mp4/ThumbNail4000000 under the cache directory. Paths that differ
     * only in those characters share a folder.
     */
    private File getThumbnailFile(String videoPath, long timeUs) {
        return new File(AppContext.cacheDirectory + "editing_cache" + File.separator +
                videoPath.replace("/", "_").replace(".", "_") + File.separator + "ThumbNail" + timeUs);
    }

    /**
     * Folder part of getThumbnailFile's name; the two derivations must stay identical for the
     * existence check in onLoadThumbs to match.
     */
    private File getThumbnailDirectory(String videoPath) {
        return new File(AppContext.cacheDirectory + "editing_cache" + File.separator +
                videoPath.replace("/", "_").replace(".", "_") + File.separator);
    }

    /**
     * Rebuilds the action bar from scratch on each call: reset clears the earlier buttons and
     * handlers, and the new handlers read editingStatus when tapped, not when built.
     */
    private void configureActionBar(String title, int leftIcon, int leftIcon2, int rightIcon, String leftText, String rightText) {
        getActionBar().reset();
        getActionBar().setListener((FNActionBar.ActionBarListener) null, false);

        getActionBar().show();
        getActionBar().setTitle(title, null);

        getActionBar().setLeftButton(leftIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedAction();
            }
        });

        // Cancel drops pending edits by clearing dirty and reloading the item through
        // refreshUi(false). Only the pending fields are discarded; values the listeners wrote
        // straight into a drawing stay.
        getActionBar().setCancelButton(leftIcon2, leftText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editingStatus) {
                    case STATUS_VIDEO_EDITING:
                    case STATUS_TEXT:
                    case STATUS_IMAGE:
                    case STATUS_AUDIO:
                        dirty = false;
                        break;
                    case STATUS_DRAW_LINE:
                        dirty = false;
                        // An unconfirmed drawing is dropped by rebuilding the overlays from
                        // timelineItems, which never received it. The last saved drawing is then
                        // selected, or none when the list is empty since size - 1 is then -1.
                        if (newDrawLine) {
                            drawView.removeAllViews();
                            drawView.clearItems();
                            for (int i = 0; i < timelineItems.size(); i++) {
                                EditingItem timelineItem = timelineItems.get(i);
                                if (timelineItem != null) {
                                    if (timelineItem instanceof TextItem) {
                                        drawView.addItem((TextItem) timelineItem);
                                    } else if (timelineItem instanceof ImageItem) {
                                        drawView.addItem((ImageItem) timelineItem);
                                    } else if (timelineItem instanceof DrawLineItem) {
                                        drawView.addItem((DrawLineItem) timelineItem);
                                    }
                                }
                            }
                            selectedIndex = drawLineItems.size() - 1;
                        }

                        newDrawLine = false;
                        break;
                    default:
                        return;
                }

                refreshUi(false);
            }
        });
        // Confirm writes the pending fields into the selected item of the current mode; in the two
        // home modes the same button opens the save dialog instead.
        getActionBar().setRightButton(rightIcon, rightText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (editingStatus) {
                    case STATUS_PREVIEW:
                        // Ignored while an export is running.
                        if (saving) {
                            return;
                        }

                        showSaveDialog();
                        break;
                    case STATUS_VIDEO_EDITING:
                        dirty = false;

                        // The clip's new trim may shorten the project, so overlays are trimmed to
                        // the new total; totalDuration itself waits for the next forced refresh.
                        selectedVideoClip.setStartTime(startTime);
                        selectedVideoClip.setEndTime(endTime);
                        selectedVideoClip.setXPosition(trackIndex);
                        selectedVideoClip.setMute(muted);

                        trimTimelineItems();
                        refreshUi(false);
                        CustomToast.makeText(requireContext(), getString(StringRes.fn_toast_editing_video), 1000).show();

                        break;
                    case STATUS_PHOTO_EDITING:
                        // Photo projects save from their home panel the same way a video project
                        // saves from preview.
                        if (saving) {
                            return;
                        }

                        showSaveDialog();
                        break;
                    case STATUS_TEXT:
                        dirty = false;

                        // Text, color and typeface come from the pending fields, which the dialog,
                        // the color bar and the picker changed.
                        selectedTextItem.setText(textContent);
                        selectedTextItem.setColor(textColor);
                        selectedTextItem.setTypeface(textTypeface);

                        selectedTextItem.setStartTime(startTime);
                        selectedTextItem.setEndTime(endTime);
                        selectedTextItem.setXPosition(trackIndex);
                        selectedTextItem.setX(offsetX);
                        selectedTextItem.setY(offsetY);
                        selectedTextItem.setRotation(rotation);
                        selectedTextItem.setScale(scale);

                        refreshUi(false);
                        CustomToast.makeText(requireContext(), getString(StringRes.fn_toast_text), 1000).show();

                        break;
                    case STATUS_IMAGE:
                        dirty = false;

                        // Same write-back for images, without text values.
                        selectedImageItem.setStartTime(startTime);
                        selectedImageItem.setEndTime(endTime);
                        selectedImageItem.setXPosition(trackIndex);
                        selectedImageItem.setX(offsetX);
                        selectedImageItem.setY(offsetY);
                        selectedImageItem.setRotation(rotation);
                        selectedImageItem.setScale(scale);

                        refreshUi(false);
                        CustomToast.makeText(requireContext(), getString(StringRes.fn_toast_image), 1000).show();

                        break;
                    case STATUS_DRAW_LINE:
                        dirty = false;
                        // Color and thickness come from drawColor and drawThickness, which the
                        // color and thickness listeners keep in step with the live drawing.
                        selectedDrawLineItem.setStartTime(startTime);
                        selectedDrawLineItem.setEndTime(endTime);
                        selectedDrawLineItem.setXPosition(trackIndex);
                        selectedDrawLineItem.setX(offsetX);
                        selectedDrawLineItem.setY(offsetY);
                        selectedDrawLineItem.setColor(drawColor);
                        selectedDrawLineItem.setThickness(drawThickness);

                        // A new drawing enters the lists only if something was drawn; an empty one
                        // is discarded. Either way the overlays are rebuilt from timelineItems and
                        // the last saved drawing is selected.
                        if (newDrawLine) {
                            if (selectedDrawLineItem.hasPath()) {
                                drawLineItems.add(selectedDrawLineItem);

                                timelineItems.add(selectedDrawLineItem);
                            }

                            drawView.removeAllViews();
                            drawView.clearItems();
                            for (int i = 0; i < timelineItems.size(); i++) {
                                EditingItem timelineItem = timelineItems.get(i);
                                if (timelineItem != null) {
                                    if (timelineItem instanceof TextItem) {
                                        drawView.addItem((TextItem) timelineItem);
                                    } else if (timelineItem instanceof ImageItem) {
                                        drawView.addItem((ImageItem) timelineItem);
                                    } else if (timelineItem instanceof DrawLineItem) {
                                        drawView.addItem((DrawLineItem) timelineItem);
                                    }
                                }
                            }

                            selectedIndex = drawLineItems.size() - 1;
                        }

                        newDrawLine = false;
                        refreshUi(false);
                        CustomToast.makeText(requireContext(), getString(StringRes.fn_toast_draw_line), 1000).show();

                        break;
                    case STATUS_AUDIO:
                        dirty = false;

                        // Music keeps only its range and track position.
                        selectedMusicItem.setStartTime(startTime);
                        selectedMusicItem.setEndTime(endTime);
                        selectedMusicItem.setXPosition(trackIndex);

                        refreshUi(false);
                        CustomToast.makeText(requireContext(), getString(StringRes.fn_toast_music), 1000).show();

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Giving up empties every static list, so the next open() starts from nothing, and then opens
     * the folder launcher.
     */
    private void showGiveUpDialog() {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_give_up_operation_title));
        dialog.setMessage(getString(StringRes.fn_dialog_give_up_operation_message));
        dialog.setCancelable(false);

        dialog.setPositiveButton(getString(StringRes.fn_dialog_give_up_operation_btn_ok),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        videoClips.clear();
                        audioClipList.clear();
                        textItems.clear();
                        imageItems.clear();
                        drawLineItems.clear();
                        musicItems.clear();
                        timelineItems.clear();
                        FolderLaunchFragment.open(requireContext(), false, true);
                    }
                }, true);

        dialog.setNegativeButton(getString(StringRes.fn_dialog_give_up_operation_btn_cancel)
                , null, true);

        dialog.show();
    }

    /**
     * Adds a text item or changes the pending text of the selected one. A new item takes the
     * default string when the input is blank after trimming, starts at 0, ends at the shorter of
     * totalDuration and the scrollable time, and sits at 200, 200 in yellow monospace. It joins
     * textItems, timelineItems and the overlay together and becomes the selection without raising
     * dirty.
     */
    private void showTextDialog(String text, final boolean isNewText) {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(getString(isNewText ? StringRes.fn_dialog_text_add_title : StringRes.fn_dialog_text_change_title));
        dialog.setCancelable(false);

        View view = LayoutInflater.from(requireActivity()).inflate(LayoutRes.mc_dialog_editing_text, null);
        final EditText input = view.findViewById(IdRes.ed_text);
        input.setText(isNewText ? null : text);

        dialog.setView(view);

        dialog.setPositiveButton(getString(StringRes.fn_dialog_text_add_change_btn_ok),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        if (isNewText) {
                            TextItem item = new TextItem("".equals(input.getText().toString().trim()) ?
                                    getString(StringRes.fn_dialog_text_default) : input.getText().toString(), 0,
                                    (int) (totalDuration <= rangeSeekBar.getScrollableTime() ? totalDuration : rangeSeekBar.getScrollableTime()),
                                    requireContext().getResources().getDimensionPixelOffset(DimenRes.mc_editing_add_text), Color.YELLOW,
                                    Typeface.MONOSPACE, 200, 200);

                            textItems.add(item);
                            timelineItems.add(item);
                            drawView.addItem(item);
                            selectedIndex = textItems.size() - 1;
                            refreshUi(false);
                        } else {
                            // A change is recorded only when the text differs; it updates the
                            // overlay and the pending text, and the item gets it on confirm.
                            if (!textContent.equals(input.getText().toString())) {
                                textContent = input.getText().toString();
                                drawView.setText(textContent);

                                dirty = true;
                                updateActionBar();
                            }
                        }
                    }
                }, true);

        dialog.setNegativeButton(getString(StringRes.fn_dialog_text_add_change_btn_cancel)
                , null, true);

        dialog.show();
    }

    /**
     * Shown instead of deleting when only one clip remains.
     */
    private void showDeleteVideoWarning() {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(StringRes.fn_dialog_delete_video_warning_title);
        dialog.setMessage(StringRes.fn_dialog_delete_video_warning_message);
        dialog.setNeutralButton(getString(StringRes.fn_dialog_delete_video_warning_btn_ok),
                null, true);

        dialog.show();
    }

    /**
     * Clearing wipes the drawing through clear(); both buttons then restore the paint tool and
     * hide the eraser mask.
     */
    private void showClearDrawLineDialog() {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_draw_line_clear_title));
        dialog.setMessage(getString(StringRes.fn_dialog_draw_line_clear_message));

        dialog.setPositiveButton(getString(StringRes.fn_dialog_draw_line_clear_btn_clear),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        selectedDrawLineItem.clear();

                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint_pressed);
                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser);
                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear);

                        maskView.setVisibility(View.GONE);

                        selectedDrawLineItem.usePaint();
                    }
                }, true);

        dialog.setNegativeButton(getString(StringRes.fn_dialog_draw_line_clear_btn_cancel),
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_paint).setImgRes(DrawableRes.mc_editing_function_draw_line_paint_pressed);
                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_eraser).setImgRes(DrawableRes.mc_editing_function_draw_line_eraser);
                        functionBar.getFunctionItem(IdRes.mc_function_draw_line_clear).setImgRes(DrawableRes.mc_editing_function_draw_line_clear);

                        maskView.setVisibility(View.GONE);

                        selectedDrawLineItem.usePaint();
                    }
                }, true);

        dialog.show();
    }

    /**
     * Offers the manager's supported resolutions and starts export on a new thread, passing the
     * timeline, the chosen index and the editing area size. startEditing's return value becomes
     * outputPath; progress and the final result come back through editingListener.
     */
    private void showSaveDialog() {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_save_title));
        dialog.setCancelable(false);

        // The current choice is preselected and each tap only records the index; nothing starts
        // until the positive button.
        dialog.setSingleChoiceItems(getResolutionNames(editingManager.getResolutionSupportList()), selectedResolution,
                new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        selectedResolution = index;
                    }
                }, false);

        dialog.setPositiveButton(getString(StringRes.fn_dialog_save_btn_ok)
                , new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The editing width and height are the size the overlay
                                // coordinates were last scaled to by the layout-change listeners.
                                outputPath = editingManager.startEditing(editingType, timelineItems, selectedResolution, AppContext.outputDirectory, AppContext.editingWidth, AppContext.editingHeight);
                            }
                        }).start();
                    }
                }, true);

        dialog.setNegativeButton(getString(StringRes.fn_dialog_save_btn_cancel)
                , null, true);

        dialog.show();
    }

    /**
     * Shares the exported file through FileManager; the other button only closes the dialog.
     */
    private void showShareDialog() {
        MessageDialog dialog = new MessageDialog(requireActivity());
        dialog.setTitle(getString(StringRes.fn_dialog_share_title));
        dialog.setMessage(getString(StringRes.fn_dialog_share_message));
        dialog.setCancelable(false);

        dialog.setPositiveButton(getString(StringRes.fn_dialog_share_btn_share)
                , new MessageDialog.DialogButtonListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int index) {
                        FileInfo info = new FileInfo(new File(outputPath));
                        FileManager.getInstance().shareFiles(requireActivity(), info);
                    }
                }, true);

        dialog.setNegativeButton(getString(StringRes.fn_dialog_share_btn_ok)
                , null, true);

        dialog.show();
    }

    /**
     * Single-button information dialog, used for the export failure message.
     */
    private void showMessageDialog(String title, String message) {
        MessageDialog messageDialog = new MessageDialog(requireActivity());
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setCancelable(false);

        messageDialog.setNeutralButton(getString(StringRes.fn_dialog_save_btn_ok),
                null, true);
        messageDialog.show();
    }

    /**
     * Builds the action bar for the current mode. Edit modes show cancel and confirm only while
     * dirty, the photo home shows confirm while dirty and save otherwise, and the video home shows
     * save in every case. It is called after each pending change so the buttons follow dirty.
     */
    private void updateActionBar() {
        String title, leftText = null, rightText = null;

        int leftIcon = 0, rightIcon = 0, leftIcon2 = 0;
        switch (editingStatus) {
            case STATUS_PREVIEW:
                title = getString(StringRes.fn_action_bar_preview_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                rightIcon = DrawableRes.mc_editing_btn_actionbar_save;

                leftIcon2 = 0;
                leftText = null;
                rightText = getString(StringRes.fn_action_bar_save);
                break;
            case STATUS_VIDEO_EDITING:
                title = getString(StringRes.fn_action_bar_video_editing_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : 0;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : null;
                break;
            case STATUS_PHOTO_EDITING:
                title = getString(StringRes.fn_action_bar_photo_editing_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : DrawableRes.mc_editing_btn_actionbar_save;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : getString(StringRes.fn_action_bar_save);
                break;
            case STATUS_TEXT:
                title = getString(StringRes.fn_action_bar_text_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : 0;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : null;
                break;
            case STATUS_IMAGE:
                title = getString(StringRes.fn_action_bar_image_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : 0;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : null;
                break;
            case STATUS_DRAW_LINE:
                title = getString(StringRes.fn_action_bar_draw_line_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : 0;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : null;
                break;
            case STATUS_AUDIO:
                title = getString(StringRes.fn_action_bar_music_title);
                leftIcon = DrawableRes.mc_editing_btn_actionbar_back;
                leftIcon2 = dirty ? DrawableRes.mc_editing_btn_actionbar_cancel : 0;
                rightIcon = dirty ? DrawableRes.mc_editing_btn_actionbar_determine : 0;

                leftText = dirty ? getString(StringRes.fn_action_bar_cancel) : null;
                rightText = dirty ? getString(StringRes.fn_action_bar_success) : null;
                break;
            default:
                return;
        }

        configureActionBar(title, leftIcon, leftIcon2, rightIcon, leftText, rightText);
    }

    /**
     * Reloads the player and overlays from timelineItems in order and sums the clips' trimmed
     * durations: clips trimmed to 8000 and 12000 give a totalDuration of 20000. Music goes to the
     * player alongside the clips, and pending edits are dropped.
     */
    private void refreshVideoItems() {
        videoView.removeAllViews();
        drawView.removeAllViews();
        videoView.clearItems();
        drawView.clearItems();
        dirty = false;

        totalDuration = 0;
        for (int i = 0; i < timelineItems.size(); i++) {
            if (timelineItems.get(i) instanceof VideoItem) {
                videoView.addItem((VideoItem) timelineItems.get(i));
                totalDuration += ((VideoItem) timelineItems.get(i)).getTrimmedDuration();
            } else if (timelineItems.get(i) instanceof TextItem) {
                drawView.addItem((TextItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof ImageItem) {
                drawView.addItem((ImageItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                drawView.addItem((DrawLineItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof MusicItem) {
                videoView.addItem((MusicItem) timelineItems.get(i));
            }
        }
    }

    /**
     * Photo counterpart: the photo view gets the PhotoItem entries and the overlay the rest; there
     * is no total duration here.
     */
    private void refreshPhotoItems() {
        photoView.removeAllViews();
        drawView.removeAllViews();
        drawView.clearItems();
        dirty = false;

        for (int i = 0; i < timelineItems.size(); i++) {
            if (timelineItems.get(i) instanceof PhotoItem) {
                photoView.addItem((PhotoItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof TextItem) {
                drawView.addItem((TextItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof ImageItem) {
                drawView.addItem((ImageItem) timelineItems.get(i));
            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                drawView.addItem((DrawLineItem) timelineItems.get(i));
            }
        }
    }

    // Drops overlays starting after the total video length and clips the rest to it
    private void trimTimelineItems() {
        // The total is recomputed from videoClips, so it reflects a trim or delete that
        // totalDuration does not yet include.
        int total = 0;
        for (int i = 0; i < videoClips.size(); i++) {
            total += videoClips.get(i).getTrimmedDuration();
        }

        // With a total of 20000, a text at 21000 to 25000 is removed from both lists, with i
        // stepped back so the next item is not skipped; an image at 15000 to 25000 keeps its start
        // and is cut to end at 20000; one at 5000 to 10000 is untouched. An item starting exactly
        // at 20000 is kept. Clips and music are skipped.
        for (int i = 0; i < timelineItems.size(); i++) {
            if (timelineItems.get(i) instanceof TextItem) {
                if (timelineItems.get(i).getStartTime() > total) {
                    textItems.remove(timelineItems.get(i));
                    timelineItems.remove(timelineItems.get(i));
                    i--;
                    continue;
                } else if (timelineItems.get(i).getEndTime() <= total) {
                    continue;
                }
            } else if (timelineItems.get(i) instanceof ImageItem) {
                if (timelineItems.get(i).getStartTime() > total) {
                    imageItems.remove(timelineItems.get(i));
                    timelineItems.remove(timelineItems.get(i));
                    i--;
                    continue;
                } else if (timelineItems.get(i).getEndTime() <= total) {
                    continue;
                }
            } else if (timelineItems.get(i) instanceof DrawLineItem) {
                if (timelineItems.get(i).getStartTime() > total) {
                    drawLineItems.remove(timelineItems.get(i));
                    timelineItems.remove(timelineItems.get(i));
                    i--;
                    continue;
                } else if (timelineItems.get(i).getEndTime() <= total) {
                    continue;
                }
            } else {
                continue;
            }

            // Only items that cross the total reach here; their end is cut to it and their track
            // position reset to 0.
            timelineItems.get(i).setXPosition(0);
            timelineItems.get(i).setEndTime(total);
        }
    }

    /**
     * Maps the manager's resolution keys to display strings in list order, so dialog index i means
     * resolution i. A key other than high, medium or low leaves a null entry, and a null list
     * returns null.
     */
    private String[] getResolutionNames(ArrayList<String> resolutionList) {
        String[] resolutions = null;
        if (resolutionList != null) {
            resolutions = new String[resolutionList.size()];

            for (int i = 0; i < resolutionList.size(); i++) {
                String resolution = resolutionList.get(i);

                if (resolution.equals("high")) {
                    resolutions[i] = requireContext().getString(StringRes.fn_editing_item_resolution_high);
                } else if (resolution.equals("medium")) {
                    resolutions[i] = requireContext().getString(StringRes.fn_editing_item_resolution_medium);
                } else if (resolution.equals("low")) {
                    resolutions[i] = requireContext().getString(StringRes.fn_editing_item_resolution_low);
                }
            }
        }
        return resolutions;
    }

    /**
     * Replaces every pending field at once; callers pass either the selected item's values or
     * neutral defaults such as scale 1 and a zero range.
     */
    private void setState(boolean muted, String textContent, int textColor, Typeface textTypeface,
                          int drawColor, int drawThickness, int startTime, int endTime, int trackIndex,
                          float offsetX, float offsetY, float rotation, float scale) {
        this.muted = muted;
        this.textContent = textContent;
        this.textColor = textColor;
        this.textTypeface = textTypeface;
        this.drawColor = drawColor;
        this.drawThickness = drawThickness;
        this.startTime = startTime;
        this.endTime = endTime;
        this.trackIndex = trackIndex;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.rotation = rotation;
        this.scale = scale;
    }

    /**
     * Creates what onCreateView needs: the view scaler with its 1080 by 1920 design size, the
     * export manager with its listener, and adapters over the static lists. The overlay adapters
     * take editingType, so open() must have set it before this runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewScaler = new ViewScaler(requireActivity(), 1080, 1920, 0);

        editingManager = new FNEditingManager();
        editingManager.setOnEditingProcessListener(editingListener);

        videoAdapter = new VideoAdapter(requireActivity(), videoClips);
        textAdapter = new TextAdapter(requireActivity(), textItems, editingType);
        imageAdapter = new ImageAdapter(requireActivity(), imageItems, editingType);
        drawLineAdapter = new DrawLineAdapter(requireActivity(), drawLineItems, editingType);
        musicAdapter = new MusicAdapter(requireActivity(), musicItems);
    }

    /**
     * In a home mode the back action offers to give up the project. Elsewhere it drops pending
     * edits and the selection and returns to the home mode with a forced refresh, which reloads
     * the full timeline that the clip trimming and music panels emptied. Other editing types
     * ignore it.
     */
    @Override
    public void onBackPressedAction() {
        EditingStatus homeStatus;
        if (editingType == EditingType.VIDEO_EDITING) {
            homeStatus = EditingStatus.STATUS_PREVIEW;
            if (editingStatus == homeStatus) {
                showGiveUpDialog();
                return;
            }
        } else if (editingType == EditingType.PHOTO_EDITING) {
            homeStatus = EditingStatus.STATUS_PHOTO_EDITING;
            if (editingStatus == homeStatus) {
                showGiveUpDialog();
                return;
            }
        } else {
            return;
        }

        dirty = false;
        selectedIndex = -1;
        editingStatus = homeStatus;
        refreshUi(true);
    }
}
