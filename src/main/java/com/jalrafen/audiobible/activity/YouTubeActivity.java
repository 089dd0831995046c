/*
 * Launches the YouTube standalone player for one video and then finishes. The video id comes from
 * the VIDEO_ID extra, or else is cut out of the URL extra with a regular expression; with no id
 * the activity just finishes. The start offset comes from a saved setting named by
 * VIDEO_START_TIME_KEY, or else from VIDEO_START. If building the player intent throws, the URL is
 * opened in a browser instead.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeActivity extends Activity {
    /**
     * Only the player's request code is checked in onActivityResult.
     */
    private final static int REQ_START_STANDALONE_PLAYER = 1;
    private final static int REQ_RESOLVE_SERVICE_MISSING = 2;

    public static final String VIDEO_ID = "video_id";
    public static final String URL = "url";
    public static final String VIDEO_START_TIME_KEY = "video_start_time_key";
    public static final String VIDEO_START = "video_start";
    public static final String VIDEO_END = "video_end";

    public static boolean isYouTubeVideo(String url) {
        // Case-insensitive test for "youtube"; null gives false, and so does a short link like
        // youtu.be/abc, which lacks that word.
        return (url != null && url.toLowerCase().contains("youtube"));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_player);

        Intent intent = getIntent();
        String videoId = intent.getStringExtra(VIDEO_ID);
        long startSeconds = 0;

        String startTimeKey = intent.getStringExtra(VIDEO_START_TIME_KEY);

        if (startTimeKey != null) {
            startSeconds = UserSettings.getLong(startTimeKey, 0);
        }

        // A stored value of 0 counts as unset, so VIDEO_START is used instead.
        if (startSeconds == 0) {
            startSeconds = intent.getLongExtra(VIDEO_START, 0);
        }

        if (videoId == null || videoId.isEmpty()) {
            String url = intent.getStringExtra(URL);

            if (url != null) {
                // Looks behind for one of several link prefixes, then takes characters up to #, &,
                // ? or a newline, e.g. watch?v=abc123&t=5 yields abc123.
                String pattern = "(?<=watch\\?v=|/videos/|embed/|youtu.be/|/v/|/e/|watch\\?v%3D|watch\\?feature=player_embedded&v=|%2Fvideos%2F|embed%\u200C\u200B2F|youtu.be%2F|%2Fv%2F)[^#&?\\n]*";

                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher matcher = compiledPattern.matcher(url);

                if (matcher.find()) {
                    videoId = matcher.group();
                }
            }
        }

        if (videoId == null || videoId.isEmpty()) {
            finish();
            return;
        }

        String key = "";
        try {
            // Launch standalone player
            Intent videoIntent = YouTubeStandalonePlayer.createVideoIntent(this, key, videoId, (int)startSeconds, true, false);
            // A null intent is shown as the SERVICE_MISSING error dialog, and the activity stays
            // open.
            if (videoIntent != null) {
                startActivityForResult(videoIntent, REQ_START_STANDALONE_PLAYER);
            } else {
                // Offer to download YouTube Android API
                YouTubeInitializationResult errorReason = YouTubeInitializationResult.SERVICE_MISSING;
                errorReason.getErrorDialog(this, REQ_RESOLVE_SERVICE_MISSING).show();
            }
        }
        catch(Exception ex) {
            // Use default web browser to view YouTube video (assumes video url is passed)
            String url = intent.getStringExtra(URL);

            if (url != null) {
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(shareIntent);
            }

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        try {
            // A non-OK result from the player shows a dialog when the error is user-recoverable;
            // errors while reading that result are ignored, and the activity then finishes.
            if (requestCode == REQ_START_STANDALONE_PLAYER && resultCode != RESULT_OK) {
                // Retrieve the error that occurred so that it can be handled appropriately
                YouTubeInitializationResult errorReason = YouTubeStandalonePlayer.getReturnedInitializationResult(intent);
                if (errorReason.isUserRecoverableError()) {
                    errorReason.getErrorDialog(this, 0).show();
                }
            }
        }
        catch(Exception ex) {
        }

        if (!isFinishing()) {
            finish();
        }
    }
}
