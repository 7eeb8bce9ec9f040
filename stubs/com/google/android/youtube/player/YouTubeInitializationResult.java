// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not served by Maven).
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
