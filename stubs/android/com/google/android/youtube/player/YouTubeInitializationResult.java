package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult.
 */
public enum YouTubeInitializationResult {
    SUCCESS
}
