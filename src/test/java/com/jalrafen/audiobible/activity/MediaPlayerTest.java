/*
 * Checks MediaPlayerActivity, MediaCastControllerActivity and YouTubeActivity against the served
 * feed host. Feed items reach the player either as a parcelled MediaItem or as a videoURL extra,
 * and each plays in the ExoPlayer instance that the activity's service holds. A stream the server
 * refuses ends in the playback-error dialog, and leaving during a pre-roll keeps the video's saved
 * start at zero. YouTube links go out as an ACTION_VIEW intent. Each test calls
 * MediaScreens.startApp before opening a screen, and reads the player only through player(), which
 * first waits until the service has a current media item. Anything that depends on time is driven
 * by MediaScreens.pass inside waitFor, which advances the main looper's clock in steps.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.MediaScreens.FEEDS;
import static com.jalrafen.audiobible.activity.MediaScreens.intent;
import static com.jalrafen.audiobible.activity.MediaScreens.open;
import static com.jalrafen.audiobible.activity.MediaScreens.started;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The stream media player, the Cast controller and the YouTube hand-off. */
@RunWith(AppTestRunner.class)
public class MediaPlayerTest
{
    /**
     * Waits until the service, its player and the player's current item all exist. The && chain
     * stops at the first null, so polling before the service binds cannot throw, and the returned
     * player always has an item for assertions to read.
     */
    private static ExoPlayer player(MediaPlayerActivity screen)
    {
        waitFor("the player", () -> screen.getService() != null && screen.getService().getExoPlayerInstance() != null
                && screen.getService().getExoPlayerInstance().getCurrentMediaItem() != null);
        return screen.getService().getExoPlayerInstance();
    }

    /**
     * Casts the view with this id to TextView, so the id must name a text view on that screen.
     */
    private static String text(android.app.Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void feedAudioItemPlaysInThePlayerService()
    {
        MediaScreens.startApp();
        MediaItem item = new MediaItem();
        item.setName("Psalm 23: The Lord Is My Shepherd");
        item.setSummary("A short talk on Psalm 23.");
        item.setType(MediaItem.MediaType.AUDIO);
        // Only the path matters here, because the test server answers the FEEDS host by path.
        item.setURL(FEEDS + "/mediaserver/audio/feeds/psalm-23.mp3");
        // The startTimeKey extra names the saved-position entry; the pre-roll test reads it back
        // as "__MPMediaKey:<name>__".
        MediaPlayerActivity screen = open(intent(MediaPlayerActivity.class)
                .putExtra("mediaItem", item).putExtra("startTimeKey", item.getName()));

        assertEquals("Psalm 23: The Lord Is My Shepherd", text(screen, R.id.media_player_title_text_view));
        assertEquals("A short talk on Psalm 23.", text(screen, R.id.audio_description));
        ExoPlayer player = player(screen);
        // The player holds the item's own URL, unchanged.
        assertEquals(item.getURL(), player.getCurrentMediaItem().localConfiguration.uri.toString());
        // getPlayWhenReady only shows that playback was requested; it does not need the stream to
        // have loaded.
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void feedVideoPlaysInThePlayerService()
    {
        MediaScreens.startApp();
        MediaItem item = new MediaItem();
        item.setName("The Good Samaritan");
        item.setType(MediaItem.MediaType.VIDEO);
        item.setURL(FEEDS + "/feeds/video/samaritan.m3u8");
        MediaPlayerActivity screen = open(intent(MediaPlayerActivity.class)
                .putExtra("mediaItem", item).putExtra("startTimeKey", item.getName()));

        ExoPlayer player = player(screen);
        // the HLS playlist is read as one, with its segment's address filled in; time is let pass for the player
        waitFor("the video to play", () -> {
            // Each poll advances the main looper by 100 ms, so the loop lasts as long as the
            // player needs to load the playlist and buffer.
            MediaScreens.pass(100);
            // isPlaying turns true only once the player is ready and actually playing, unlike
            // getPlayWhenReady in the audio test.
            return player.isPlaying();
        });
        assertEquals(item.getURL(), player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void feedVideoTheServerDoesNotHaveEndsInThePlaybackError()
    {
        MediaScreens.startApp();
        MediaItem item = new MediaItem();
        item.setName("The Lost Sheep");
        item.setType(MediaItem.MediaType.VIDEO);
        item.setURL(FEEDS + "/feeds/video/lost-sheep.m3u8");
        MediaPlayerActivity screen = open(intent(MediaPlayerActivity.class)
                .putExtra("mediaItem", item).putExtra("startTimeKey", item.getName()));

        // the server answers 404 each time: after a few tries (time let pass for them) the player says it cannot play it
        waitFor("the playback error", () -> {
            MediaScreens.pass(200);
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        // The latest alert dialog is the one raised after the retries.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        // The title is compared with the string resource, so the check holds in any locale.
        assertEquals(screen.getString(R.string.playback_error), shadowOf(error).getTitle().toString());
    }

    @Test
    public void leavingDuringThePreRollKeepsTheVideosPlace()
    {
        MediaScreens.startApp();
        MediaItem item = new MediaItem();
        item.setName("In the Beginning");
        item.setType(MediaItem.MediaType.VIDEO);
        item.setURL(FEEDS + "/feeds/video/creation.m3u8");
        item.setPrerollURL(FEEDS + "/mediaserver/audio/feeds/preroll.mp3");
        // The controller is built directly instead of through open(), because the test must drive
        // pause, stop and destroy itself later.
        ActivityController<MediaPlayerActivity> controller = Robolectric.buildActivity(MediaPlayerActivity.class,
                intent(MediaPlayerActivity.class).putExtra("mediaItem", item).putExtra("startTimeKey", item.getName())).setup().visible();
        // open() normally calls Host.serve after building the screen, so it is called here by
        // hand.
        Host.serve();

        // the user leaves a second into the pre-roll: the video itself is still to start at its beginning
        ExoPlayer player = player(controller.get());
        // The pre-roll URL is the first item the player loads, before the video.
        assertEquals(item.getPrerollURL(), player.getCurrentMediaItem().localConfiguration.uri.toString());
        waitFor("the pre-roll to play on", () -> {
            MediaScreens.pass(100);
            // A position of 1000 ms or more means one second of the pre-roll has played.
            return player.getCurrentPosition() >= 1000;
        });
        controller.get().finish();
        // The screen is taken down through its full lifecycle, so any save on leaving has run
        // before the check below.
        controller.pause().stop().destroy();
        // With a default of 0, this passes whether nothing was saved or 0 was saved; what it rules
        // out is the pre-roll's own position being stored for the video.
        assertEquals(0, UserSettings.getLong("__MPMediaKey:In the Beginning__", 0));
    }

    @Test
    public void videoUrlWithTimesStartsThereAndCastControllerWaitsForADevice()
    {
        MediaScreens.startApp();
        Intent video = intent(MediaPlayerActivity.class).putExtra("videoURL", "videos://30,90/feeds.example/feeds/video/creation.m3u8")
                .putExtra("mediaTitle", "In the Beginning").putExtra("startTimeKey", "In the Beginning");
        MediaPlayerActivity screen = open(video);
        ExoPlayer player = player(screen);
        assertEquals(FEEDS + "/feeds/video/creation.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The duration is unknown until the playlist loads, so the start position is read only
        // after that.
        waitFor("the playlist's length", () -> player.getDuration() > 0);
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("In the Beginning", text(screen, R.id.media_player_title_text_view));

        // the Cast controller is opened with the player's own intent; with no Cast device here it waits
        MediaCastControllerActivity cast = open(new Intent(video).setClass(screen, MediaCastControllerActivity.class));
        assertFalse(cast.isFinishing());
        assertEquals("In the Beginning", text(cast, R.id.media_player_title_text_view));
        assertFalse(cast.findViewById(R.id.media_player_cast_button).isShown());
        // Without a device the Cast button stays hidden and the loading indicator shows.
        assertTrue(cast.findViewById(R.id.media_player_loading_indicator).isShown());

        // neither screen opens without a media URL
        assertTrue(open(intent(MediaCastControllerActivity.class).putExtra("mediaTitle", "Nothing")).isFinishing());
        // Neither intent carries a videoURL or a mediaItem, so each screen finishes right after it
        // is created.
        assertTrue(open(intent(MediaPlayerActivity.class).putExtra("mediaTitle", "Nothing")).isFinishing());
    }

    @Test
    public void youTubeVideosAreHandedOff()
    {
        MediaScreens.startApp();
        String url = "https://www.youtube.com/watch?v=Xy12ab34Cd5";
        MediaPlayerActivity screen = open(intent(MediaPlayerActivity.class).putExtra("videoURL", url).putExtra("mediaTitle", "Sermon"));
        // started() checks the screen first and falls back to the application for the intent that
        // was launched.
        Intent view = started(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        // After handing the link off, the player screen closes itself.
        assertTrue(screen.isFinishing());

        // the YouTube screen: without the YouTube app it says so; without a video it closes
        YouTubeActivity youtube = open(intent(YouTubeActivity.class).putExtra(YouTubeActivity.URL, url));
        assertFalse(youtube.isFinishing());
        // There is no YouTube app in the test environment, so a dialog is shown while the screen
        // stays open.
        Dialog missing = ShadowDialog.getLatestDialog();
        assertNotNull(missing);
        assertTrue(missing.isShowing());
        // A URL that is not a YouTube video closes the screen at once.
        assertTrue(open(intent(YouTubeActivity.class).putExtra(YouTubeActivity.URL, "https://example.com/page")).isFinishing());
    }
}
