/*
 * Connects one video page's FNPlayerView to the adapter. It resolves what to play and turns player
 * lifecycle events into spinner changes, swipe locking, control updates and PreviewListener calls.
 * Remote session commands go to the adapter's camera client on new threads. After a reset, pause
 * or stop it runs choosePlayerType again, so the player type follows whether the file is now on
 * the device. It reads the adapter's package-private fields directly and so shares their live
 * state.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.file.FileInfo;
import com.zenlavik.fnmulticam.app.ErrorMessages;
import com.zenlavik.fnmulticam.player.FNPlayerView;

class PlayerEventListener implements FNPlayerView.PlayerListener {
    final PreviewPagerAdapter adapter;
    final PreviewPagerAdapter.PreviewHolder holder;
    final FileInfo item;

    PlayerEventListener(PreviewPagerAdapter adapt, PreviewPagerAdapter.PreviewHolder h, FileInfo info) {
        adapter = adapt;
        holder = h;
        item = info;
    }

    /**
     * Resolves the source in order. A file on the device gives its absolute path. Otherwise a
     * dirty item with a camera gets the stream URL of its parent if it has one, else its own
     * stream URL unless it is cached in place, and a null URL becomes the empty string. Every
     * other case shows an error and returns null: -13 for an item that is not dirty, -103 for a
     * dirty item with no usable source.
     */
    @Override
    public String getPlayPath() {
        if (item.getFile().exists()) {
            return item.getFile().getAbsolutePath();
        }
        int errorCode = -13;
        if (item.dirty) {
            if (adapter.cameraClient != null && item.parent != null) {
                String url = adapter.cameraClient.getStreamUrl(item.parent.path, "http").url;
                return url == null ? "" : url;
            } else if (adapter.cameraClient != null && !item.isCachedInPlace()) {
                String url = adapter.cameraClient.getStreamUrl(item.path, "http").url;
                return url == null ? "" : url;
            } else {
                errorCode = -103;
            }
        }
        ErrorMessages.show(errorCode, 0); // failed to get right path
        return null;
    }

    /**
     * Reset, pause and stop end the same way: swiping is re-enabled, the spinner is hidden,
     * controls are shown, progress is reported as 0, and the player type is chosen again from
     * where the file now is.
     */
    @Override
    public void onPlayReset() {
        if (adapter.listener != null) {
            adapter.listener.onPlaybackReset();
        }
        adapter.viewPager.setCanSelect(true);
        adapter.setHolderActive(holder, false);
        if (adapter.listener != null) {
            adapter.listener.onShowControls();
            adapter.listener.onPlaybackProgress(holder.item, 0);
        }
        adapter.choosePlayerType(holder.item, holder.playerView);
    }

    @Override
    public void onPlayPrepare() {
        // The spinner stays up until onPlayStarted, or a reset, pause or stop, hides it.
        adapter.setHolderActive(holder, true);
    }

    @Override
    public void onPlayPaused() {
        if (adapter.listener != null) {
            adapter.listener.onPlaybackPaused();
        }
        adapter.viewPager.setCanSelect(true);
        adapter.setHolderActive(holder, false);
        if (adapter.listener != null) {
            adapter.listener.onShowControls();
            adapter.listener.onPlaybackProgress(holder.item, 0);
        }
        adapter.choosePlayerType(holder.item, holder.playerView);
    }

    @Override
    public void onPlayStop() {
        // A stop also pauses the remote session, on a new thread, before the shared tail runs.
        if (adapter.cameraClient != null) {
            new Thread(new RemoteResetTask(this)).start();
        }
        if (adapter.listener != null) {
            adapter.listener.onPlaybackStopped();
        }
        adapter.viewPager.setCanSelect(true);
        adapter.setHolderActive(holder, false);
        if (adapter.listener != null) {
            adapter.listener.onShowControls();
            adapter.listener.onPlaybackProgress(holder.item, 0);
        }
        adapter.choosePlayerType(holder.item, holder.playerView);
    }

    @Override
    public void onPlayError() {
        // An error only unlocks swiping and shows controls; the spinner and the player type are
        // left as they are.
        adapter.viewPager.setCanSelect(true);
        if (adapter.listener != null) {
            adapter.listener.onShowControls();
        }
    }

    @Override
    public void onPlayCancel() {
        if (adapter.listener != null) {
            adapter.listener.onPlaybackCancelled();
        }
    }

    /**
     * Only the current position reaches the listener; totalDuration is not forwarded.
     */
    @Override
    public void onPlayProgress(long currentPosition, long totalDuration) {
        if (adapter.listener != null) {
            adapter.listener.onPlaybackProgress(holder.item, currentPosition);
        }
    }

    @Override
    public void onPlayStarted() {
        // Swiping stays blocked while a video plays; the reset, pause, stop and error callbacks
        // unblock it.
        adapter.viewPager.setCanSelect(false);
        // The two 360 player types get a gesture listener here that sends taps to toggleControls
        // for this page.
        if (holder.playerView.getPlayerType() == FNPlayerView.PlayerType.PLAYER_360 ||
                holder.playerView.getPlayerType() == FNPlayerView.PlayerType.PLAYER_360_LOCAL) {
            holder.playerView.setVRListener(new PlayerTapListener(this));
        }
        if (adapter.listener != null) {
            adapter.listener.onShowControls();
        }
        // Playback has started, so the spinner shown by onPlayPrepare is hidden.
        adapter.setHolderActive(holder, false);
    }

    @Override
    public void onCommandSent() {
        if (adapter.listener != null) {
            adapter.listener.onVrStateChanged();
        }
    }

    @Override
    public void onResumeClicked() {
        if (adapter.listener != null) {
            adapter.listener.onPlaybackResumed();
        }
        // The spinner is shown while playback resumes.
        adapter.setHolderActive(holder, true);
    }

    @Override
    public void onPauseClicked() {
        if (adapter.cameraClient != null) {
            // RemotePlaybackStopTask calls stopSession on a worker thread.
            new Thread(new RemotePlaybackStopTask(this)).start();
        }
    }

    @Override
    public boolean hasPendingPlay() {
        // Only a remote camera can hold playback back, and then the answer is its busy state; any
        // other camera type, or no camera, gives false.
        if (adapter.cameraClient != null && adapter.cameraClient.type == CameraDevice.CameraType.CAMERA_REMOTE) {
            return adapter.cameraClient.isBusy();
        }
        return false;
    }

    @Override
    public void onPlayClicked() {
        if (adapter.cameraClient != null) {
            // RemotePlaybackStartTask calls startSession on a worker thread.
            new Thread(new RemotePlaybackStartTask(this)).start();
        }
    }

    @Override
    public void onControlsTimeout() {
        if (adapter.listener != null) {
            adapter.listener.onHideControls();
        }
    }
}
