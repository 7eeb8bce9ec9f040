/*
 * Declares what a video surface offers its users. Callers pass in the video's size, sample aspect
 * ratio, rotation and scaling mode, and register RenderCallback listeners, which get a
 * SurfaceHolder as the surface is created, changed and destroyed.
 */
package player.view;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A view that a video is drawn into, sized to the video's picture.
 */
public interface RenderView {
    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    /** @param aspectRatio MeasureHelper.AR_ASPECT_FIT_PARENT or AR_MATCH_PARENT */
    void setAspectRatio(int aspectRatio);

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    interface SurfaceHolder {
        /**
         * The holder is what attaches the surface to an IMediaPlayer.
         */
        void bindToMediaPlayer(IMediaPlayer mp);

        RenderView getRenderView();
    }

    interface RenderCallback {
        void onSurfaceCreated(SurfaceHolder holder, int width, int height);

        void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(SurfaceHolder holder);
    }
}
