/*
 * Decodes images into bitmaps and writes small thumbnails of photos and videos. decodeScaled first
 * reads only the bounds, then decodes with the power-of-two reduction chosen by sampleSize;
 * createPhotoThumbnail builds on it. createVideoThumbnail takes a video's first frame and scales
 * it itself. Both thumbnail methods save through write, report failure as null, and carry the full
 * source size in the result.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Bitmap loading and thumbnails. */
public final class ImageUtils {

    /** A decoded or written image: its bitmap, its full size, the written file and a video's duration (s). */
    public static class ThumbnailResult {
        public Bitmap bitmap;
        public int width;
        public int height;
        public File file;
        /**
         * -1 means no duration; only video thumbnails set it, in whole seconds.
         */
        public int duration = -1;
    }

    private ImageUtils() {
    }

    public static Bitmap decodeBitmap(Context context, int res) {
        return BitmapFactory.decodeResource(context.getResources(), res);
    }

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes the image at about the size asked (a power-of-two reduction); null if it cannot be read. */
    public static ThumbnailResult decodeScaled(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A bounds-only decode leaves these non-positive when the file cannot be read as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        ThumbnailResult result = new ThumbnailResult();
        result.width = options.outWidth;
        result.height = options.outHeight;
        options.inJustDecodeBounds = false;
        // Reuses the same options, now with bounds-only off, so the second decode returns pixels.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        result.bitmap = BitmapFactory.decodeFile(path, options);
        return result.bitmap != null ? result : null;
    }

    /**
     * Example: a 4000x3000 photo asked at 1000x700. Size 1 to 2 passes (2000>=1000, 1500>=700), 2
     * to 4 passes (1000>=1000, 750>=700), and 8 fails (500<1000), so 4 gives a 1000x750 bitmap.
     */
    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int size = 1;
        // Doubles while both halved sides still reach the request, so the bitmap is never smaller
        // than asked; a request larger than the image gives 1.
        while (width / (size * 2) >= reqWidth && height / (size * 2) >= reqHeight) {
            size *= 2;
        }
        return size;
    }

    /** Writes a thumbnail of the photo at src into out; the result has the photo's size. */
    public static ThumbnailResult createPhotoThumbnail(File out, String src, int width, int height, Bitmap.CompressFormat format, int quality) {
        ThumbnailResult result = decodeScaled(src, width, height);
        if (result == null || !write(result.bitmap, out, format, quality)) {
            return null;
        }
        result.file = out;
        return result;
    }

    /** Writes a thumbnail of the video's first frame into out; the result has the video's size and duration. */
    public static ThumbnailResult createVideoThumbnail(File out, String src, int width, int height, Bitmap.CompressFormat format, int quality) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(src);
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            ThumbnailResult result = new ThumbnailResult();
            result.width = frame.getWidth();
            result.height = frame.getHeight();
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // The metadata is in milliseconds; for example, "65432" becomes 65, truncated.
                result.duration = (int) (Long.parseLong(duration) / 1000);
            }
            // Only scales down. Example: a 1920x1080 frame with 320x320 asked gives min(1, 0.167,
            // 0.296) = 0.167, so 320x180; a smaller frame keeps its size.
            float scale = Math.min(1f, Math.min((float) width / result.width, (float) height / result.height));
            // max(1, ...) keeps each side at least one pixel for very thin frames.
            result.bitmap = Bitmap.createScaledBitmap(frame, Math.max(1, (int) (result.width * scale)), Math.max(1, (int) (result.height * scale)), true);
            if (!write(result.bitmap, out, format, quality)) {
                return null;
            }
            result.file = out;
            return result;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Errors while releasing are ignored, so they cannot replace the result already
                // chosen.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }

    private static boolean write(Bitmap bitmap, File out, Bitmap.CompressFormat format, int quality) {
        File dir = out.getParentFile();
        if (dir != null) {
            // The mkdirs result is ignored; if the folder cannot be made, opening the stream
            // throws and write returns false.
            dir.mkdirs();
        }
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // compress reports an encoding failure as false; try-with-resources closes the stream
            // either way.
            return bitmap.compress(format, quality, stream);
        } catch (IOException e) {
            return false;
        }
    }
}
