package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity: a plain Activity, as the
 * player view stand-in needs no service of its own.
 */
public class YouTubeBaseActivity extends Activity {
}
