package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerView, a renderer that can't be had
 * here: a plain view (its background shows where the video would play) whose player keeps the
 * playlist loaded and whether it plays. No video is fetched or drawn, so it never goes full screen.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

    public static class Player implements YouTubePlayer {
        private String playlistId;
        private boolean playing;

        public void loadPlaylist(String playlistId) {
            this.playlistId = playlistId;
        }

        public void play() {
            playing = playlistId != null;
        }

        public void pause() {
            playing = false;
        }

        public void setFullscreenControlFlags(int flags) {
        }

        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }

        public String getPlaylistId() {
            return playlistId;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    private final Player player = new Player();

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, player, false);
    }

    public Player getPlayer() {
        return player;
    }
}
