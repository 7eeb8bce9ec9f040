/*
 * Plays one source path through a MediaPlayer that play creates and prepares synchronously when
 * none exists; otherwise play starts the existing player again. Completion and any failure release
 * the player before the listener is told, and stop releases it too. The next play therefore always
 * reopens the file. setSource stops the current player first, so a new path takes effect at the
 * next play.
 */
package com.zenlavik.fnmulticam.fragment.editing.player;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one sound file from its start.
 */
public class AudioPlayer {

    public interface AudioPlayerListener {
        void onAudioCompletion();

        void onAudioPlaying();

        void onAudioPause();

        void onAudioError();
    }

    private Context context;
    private AudioPlayerListener listener;
    private String source;
    private MediaPlayer player;

    public AudioPlayer(Context context, AudioPlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setSource(String source) {
        stop();
        this.source = source;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void play() {
        try {
            // Only a missing player is built, so the prepared file is reused until stop,
            // completion or an error releases it.
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(source);
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Released before the listener runs, so isPlaying is already false inside
                        // onAudioCompletion.
                        stop();
                        listener.onAudioCompletion();
                    }
                });
                // Blocks the calling thread until the file is ready.
                player.prepare();
            }
            player.start();
            listener.onAudioPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            listener.onAudioError();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            // Cleared so that the next play builds a fresh player from the current source.
            player = null;
        }
    }
}
