// Stand-in for the maker's editing engine (not served), written from its callers. A video edit joins the chosen
// clips in timeline order, each cut to its [start, end] (from the sync frame at or before the start) and with its
// sound replaced by silence when muted, using isoparser, and writes an MP4. A photo edit draws the text, image and
// drawing items onto the photo and writes a JPEG. Left out, as it would outgrow its callers: burning the overlays
// into video frames, mixing the background music into the sound, and re-encoding to the chosen resolution (the
// video keeps its source resolution).
package com.fusionnextinc.fnediting;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.coremedia.iso.boxes.Container;
import com.fusionnextinc.fnediting.item.DrawLineItem;
import com.fusionnextinc.fnediting.item.EditingItem;
import com.fusionnextinc.fnediting.item.ImageItem;
import com.fusionnextinc.fnediting.item.PhotoItem;
import com.fusionnextinc.fnediting.item.TextItem;
import com.fusionnextinc.fnediting.item.VideoItem;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.SilenceTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FNEditingManager {
    private OnEditingProcessListener listener;

    public static String[] getVideoSupportFileType() {
        return new String[]{".mp4", ".mov"};
    }

    public static String[] getImageSupportFileType() {
        return new String[]{".jpg", ".jpeg", ".png"};
    }

    public static String[] getMusicSupportFileType() {
        return new String[]{".mp3", ".m4a", ".aac", ".wav"};
    }

    public void setOnEditingProcessListener(OnEditingProcessListener listener) {
        this.listener = listener;
    }

    public ArrayList<String> getResolutionSupportList() {
        return new ArrayList<>(Arrays.asList("high", "medium", "low"));
    }

    /**
     * Blocking: reports start, progress 0..100, then success or failure. Returns the output file's path, or null.
     */
    public String startEditing(EditingType type, ArrayList<EditingItem> timeline, int resolution, String outputDirectory,
                               int canvasWidth, int canvasHeight) {
        if (listener != null) {
            listener.onEditingStart();
        }
        String path;
        try {
            File directory = new File(outputDirectory);
            directory.mkdirs();
            path = type == EditingType.PHOTO_EDITING ? editPhoto(timeline, directory, canvasWidth)
                    : editVideo(timeline, directory);
        } catch (Exception e) {
            e.printStackTrace();
            path = null;
        }
        if (listener != null) {
            if (path != null) {
                listener.onEditingSuccess();
            } else {
                listener.onEditingFail();
            }
        }
        return path;
    }

    private void progress(float progress) {
        if (listener != null) {
            listener.onEditingProgress(progress);
        }
    }

    private String editVideo(List<EditingItem> timeline, File directory) throws Exception {
        ArrayList<VideoItem> clips = new ArrayList<>();
        for (EditingItem item : timeline) {
            if (item instanceof VideoItem) {
                clips.add((VideoItem) item);
            }
        }
        if (clips.isEmpty()) {
            return null;
        }
        // handler ("vide", "soun") -> the cut of that track from each clip
        Map<String, List<Track>> parts = new LinkedHashMap<>();
        for (int i = 0; i < clips.size(); i++) {
            VideoItem clip = clips.get(i);
            Movie movie = MovieCreator.build(clip.getPath());
            double start = clip.getStartTime() / 1000.0;
            double end = clip.getEndTime() / 1000.0;
            for (Track track : movie.getTracks()) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = syncTimeBefore(track, start);
                }
            }
            for (Track track : movie.getTracks()) {
                String handler = track.getHandler();
                if (!"vide".equals(handler) && !"soun".equals(handler)) {
                    continue;
                }
                Track cut = crop(track, start, end);
                if ("soun".equals(handler) && clip.isMute()) {
                    cut = new SilenceTrackImpl(cut, cut.getDuration() * 1000 / cut.getTrackMetaData().getTimescale());
                }
                if (!parts.containsKey(handler)) {
                    parts.put(handler, new ArrayList<Track>());
                }
                parts.get(handler).add(cut);
            }
            progress(80f * (i + 1) / clips.size());
        }
        Movie output = new Movie();
        for (List<Track> tracks : parts.values()) {
            // a kind of track that some clip lacks cannot be joined end to end
            if (tracks.size() == clips.size()) {
                output.addTrack(new AppendTrack(tracks.toArray(new Track[0])));
            }
        }
        if (output.getTracks().isEmpty()) {
            return null;
        }
        Container container = new DefaultMp4Builder().build(output);
        File file = new File(directory, "VID_EDIT_" + System.currentTimeMillis() + ".mp4");
        FileOutputStream out = new FileOutputStream(file);
        try {
            container.writeContainer(out.getChannel());
        } finally {
            out.close();
        }
        progress(100);
        return file.getAbsolutePath();
    }

    private static double syncTimeBefore(Track track, double time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        double result = 0;
        double current = 0;
        int sync = 0;
        for (int i = 0; i < durations.length && sync < syncSamples.length; i++) {
            if (syncSamples[sync] == i + 1) {
                if (current > time) {
                    break;
                }
                result = current;
                sync++;
            }
            current += durations[i] / timescale;
        }
        return result;
    }

    /** The samples that start in [start, end) seconds. */
    private static Track crop(Track track, double start, double end) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long from = -1;
        long to = durations.length;
        double current = 0;
        for (int i = 0; i < durations.length; i++) {
            if (from < 0 && current >= start - 0.0005) {
                from = i;
            }
            if (current >= end - 0.0005) {
                to = i;
                break;
            }
            current += durations[i] / timescale;
        }
        return new CroppedTrack(track, from < 0 ? to : from, to);
    }

    private String editPhoto(List<EditingItem> timeline, File directory, int canvasWidth) throws Exception {
        PhotoItem photo = null;
        for (EditingItem item : timeline) {
            if (item instanceof PhotoItem) {
                photo = (PhotoItem) item;
                break;
            }
        }
        Bitmap source = photo == null ? null : BitmapFactory.decodeFile(photo.getPath());
        if (source == null) {
            return null;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        progress(30);
        Canvas canvas = new Canvas(result);
        // overlay coordinates refer to the editing canvas, which showed the photo canvasWidth pixels wide
        float ratio = canvasWidth > 0 ? (float) result.getWidth() / canvasWidth : 1f;
        canvas.scale(ratio, ratio);
        for (EditingItem item : timeline) {
            if (item instanceof TextItem) {
                TextItem text = (TextItem) item;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(text.getColor());
                paint.setTypeface(text.getTypeface());
                paint.setTextSize(text.getTextSize());
                float width = paint.measureText(text.getText());
                float height = paint.descent() - paint.ascent();
                place(canvas, text.getX(), text.getY(), width, height, text.getRotation(), text.getScale());
                canvas.drawText(text.getText(), 0, -paint.ascent(), paint);
                canvas.restore();
            } else if (item instanceof ImageItem) {
                ImageItem image = (ImageItem) item;
                Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
                if (bitmap != null) {
                    place(canvas, image.getX(), image.getY(), image.getWidth(), image.getHeight(), image.getRotation(), image.getScale());
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                            new RectF(0, 0, image.getWidth(), image.getHeight()), null);
                    canvas.restore();
                }
            } else if (item instanceof DrawLineItem) {
                DrawLineItem line = (DrawLineItem) item;
                line.draw(canvas, line.getWidth(), line.getHeight());
            }
        }
        progress(70);
        File file = new File(directory, "IMG_EDIT_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            out.close();
        }
        progress(100);
        return file.getAbsolutePath();
    }

    /** Saves the canvas and moves it to a box at (x, y), turned and scaled about the box centre. */
    private static void place(Canvas canvas, float x, float y, float width, float height, float rotation, float scale) {
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate(rotation, width / 2, height / 2);
        canvas.scale(scale, scale, width / 2, height / 2);
    }
}
