package com.zenlavik.fnmulticam.fragment.editing.player;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Records the microphone into an AAC file (MPEG-4 container) at the given path.
 */
public class AudioRecorder {
    private String path;
    private MediaRecorder recorder;

    public AudioRecorder(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void start() {
        new File(path).getParentFile().mkdirs();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            throw new IllegalStateException("Could not start audio recording", e);
        }
    }

    public void stop() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stopped before any sound came in: the file holds nothing
            }
            recorder.release();
            recorder = null;
        }
    }

    /** The loudest level since the last call, 0..32767. */
    public int getAmplitude() {
        return recorder != null ? recorder.getMaxAmplitude() : 0;
    }
}
