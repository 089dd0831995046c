/*
 * Stand-in for the YouTube Android Player API's YouTubeStandalonePlayer (the API jar is served by
 * no registry). Only the members the app calls. No YouTube app exists here, so no player intent is
 * made and the returned result is always SERVICE_MISSING, as when the YouTube app is not installed.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public final class YouTubeStandalonePlayer
{
    private YouTubeStandalonePlayer()
    {
    }

    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode)
    {
        return null;
    }

    public static YouTubeInitializationResult getReturnedInitializationResult(Intent intent)
    {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
