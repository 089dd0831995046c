/*
 * Covers the TV media screens: home rows that play audio and video, a video the server does not
 * have, a publisher menu made only of direct-media rows, the collections grid and the program
 * guide. It also covers the purchase screen for unlicensed Bible audio, the resource store, the
 * web browser and how the guide lays out programs. Each screen is built with open from the intent
 * that started takes off the previous screen's queue. open calls Host.serve once the screen is up.
 * Playback is checked through the player in a private field, read by reflection, and through the
 * resource ids of the button drawables. Most tests end by asserting that AppTestRunner recorded no
 * crash.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.TvScreens.cards;
import static com.jalrafen.audiobible.activity.TvScreens.press;
import static com.jalrafen.audiobible.activity.TvScreens.pressCard;
import static com.jalrafen.audiobible.activity.TvScreens.text;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static com.jalrafen.audiobible.activity.TvScreens.waitForFrames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;

import com.google.android.exoplayer2.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvMediaScreensTest
{
    /**
     * Builds the activity class named in the intent's component, sets it up, shows it and then
     * calls Host.serve. The unchecked cast takes the caller's target type on trust, so a mismatch
     * surfaces as a ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Intent intent)
    {
        try
        {
            T screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().visible().get();
            Host.serve();
            return screen;
        }
        catch (ClassNotFoundException e)
        {
            // A class that cannot be loaded ends the test, with the cause wrapped in the
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the next intent the activity started, and fails the test when it started nothing. Each
     * call uses up one launch.
     */
    private static Intent started(Activity from)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", intent != null);
        return intent;
    }

    /**
     * Reads a private field by reflection. getDeclaredField looks only at the object's own class,
     * so a field declared in a superclass is not found and the call fails with
     * IllegalStateException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name)
    {
        try
        {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the resource id the button's drawable was created from, which tells the play icon
     * from the pause icon.
     */
    private static int drawn(ImageButton button)
    {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeRowsPlayAudioAndVideo()
    {
        TvMainActivity main = TvScreens.openHome();
        pressCard(main, "Psalm 23: The Lord Is My Shepherd");
        Intent play = started(main);
        // The audio card passes its title as startTimeKey.
        assertEquals("Psalm 23: The Lord Is My Shepherd", play.getStringExtra("startTimeKey"));
        TvAudioPlaybackActivity audio = open(play);
        assertEquals("Psalm 23: The Lord Is My Shepherd", text(audio, R.id.tv_audio_playback_title_text_view));
        ImageButton playButton = audio.findViewById(R.id.tv_audio_playback_play_button);
        // the player's clock is the platform's: it moves only as time is let pass
        waitForFrames("the audio to play", () -> drawn(playButton) == R.drawable.ic_media_pause);
        // Playback counts as started once the button shows the pause icon. The time text then
        // reads as elapsed and total time joined by " / ".
        assertTrue(text(audio, R.id.tv_audio_playback_time_text_view).contains(" / "));
        // A click on the pause icon pauses the audio, and the icon goes back to play.
        playButton.performClick();
        waitForFrames("the audio to pause", () -> drawn(playButton) == R.drawable.ic_media_play);

        pressCard(main, "The Good Samaritan");
        Intent watch = started(main);
        TvVideoPlaybackActivity video = open(watch);
        // The player is private to the activity, so it is read through field to check that it is
        // playing.
        ExoPlayer player = field(video, "_player");
        // the HLS playlist is read as one, with its segment's address filled in
        waitForFrames("the video to play", player::isPlaying);
        MediaItem item = watch.getParcelableExtra("mediaItem");
        assertTrue(item.getURL().endsWith("/feeds/video/samaritan.m3u8"));
        // The player is loaded with the same address that the intent's media item carries.
        assertEquals(item.getURL(), player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void videoTheServerDoesNotHaveEndsInThePlaybackError()
    {
        TvScreens.startTv();
        MediaItem item = new MediaItem();
        item.setName("The Lost Sheep");
        item.setType(MediaItem.MediaType.VIDEO);
        item.setURL(MediaScreens.FEEDS + "/feeds/video/lost-sheep.m3u8");
        // The video is opened directly with an item built here, so no menu or feed is involved.
        TvVideoPlaybackActivity video = open(new Intent(RuntimeEnvironment.getApplication(), TvVideoPlaybackActivity.class)
                .putExtra(TvVideoPlaybackActivity.MEDIA_ITEM, item));

        // the server answers 404 each time: after a few tries (time let pass for them) the player says it cannot play it
        String error = video.getString(R.string.playback_error);
        // Each poll first lets 200 ms pass, so that the player's retries can run. The wait ends
        // once any TextView shows the playback error text.
        waitFor("the playback error", () -> {
            MediaScreens.pass(200);
            return !MediaScreens.views(video.getWindow().getDecorView(),
                    v -> v instanceof TextView && error.equals(((TextView) v).getText().toString())).isEmpty();
        });
    }

    @Test
    public void homeOfOnlyDirectMediaRowsShowsThem()
    {
        TvMainActivity main = TvScreens.startTv();
        // Both waits let the resource store and the server's default menu finish loading before
        // the menu is replaced below.
        waitFor("the resource store", () -> ResourceManager.manager().getAllResources().length > 0);
        waitFor("the server's default menu", () -> OrganizationSettings.getOrganizationDefaultTimestamp() != null
                && !"00000000".equals(OrganizationSettings.getOrganizationDefaultTimestamp()));
        // the publisher's menu has only rows that play their media at once, with no feed to read
        OrganizationSettings.setOrganizationDefaultDynamicMenu("{\"layout\": \"default\", \"sections\": [{\"title\": \"Live\", \"buttons\": ["
                + "{\"title\": \"Live Radio\", \"action\": \"audio-live\", \"value\": \"https://content.example/mediaserver/audio/feeds/psalm-23.mp3\", \"image\": \"https://content.example/images/psalm-23.png\"},"
                + "{\"title\": \"Evening Service\", \"action\": \"video\", \"value\": \"https://content.example/feeds/video/samaritan.m3u8\", \"image\": \"https://content.example/images/video-feed.png\"}]}]}");
        try
        {
            TvScreens.signInOnAccountTab(main);
            press(main, R.id.tv_main_home_button);
            List<String> rows = List.of("Live Radio", "Evening Service");
            // runUntil returns early once the rows match. The assertion after it then reports the
            // rows that were actually shown if they never matched.
            AppStart.runUntil(() -> TvScreens.rows(main).equals(rows), 15000);
            assertEquals("the menu's rows are laid out", rows, TvScreens.rows(main));
            pressCard(main, "Evening Service");
            // A row whose action is video starts video playback directly when its card is pressed.
            assertEquals(TvVideoPlaybackActivity.class.getName(), started(main).getComponent().getClassName());
            assertEquals("[]", AppTestRunner.crashes.toString());
        }
        finally
        {
            // the menu held in memory goes with the process: the next test starts with the app's own
            OrganizationSettings.revertToEmbeddedDefaultOrg();
            OrganizationSettings.resetToDefaultOrg();
        }
    }

    @Test
    public void collectionsAndScheduleRowsOpenGridAndGuide()
    {
        TvMainActivity main = TvScreens.openHome();
        // The home rows appear in the order the sample menu lists them.
        assertEquals(List.of("Audio Teaching", "Videos", "Collections", "TV Schedule"), TvScreens.rows(main));
        // showRow brings the row into view so that its cards can be pressed.
        TvScreens.showRow(main, "Collections");
        pressCard(main, "Bible Videos");
        TvCategoryActivity grid = open(started(main));
        waitFor("the category grid", () -> !cards(grid).isEmpty());
        assertEquals(List.of("Bible Videos", "News Videos"), cards(grid));
        pressCard(grid, "Bible Videos");
        Intent sub = started(grid);
        assertEquals(TvCategoryActivity.class.getName(), sub.getComponent().getClassName());
        // The sub-grid learns from the categoryType extra that its items are video media.
        assertEquals(FeedType.MEDIA_VIDEO, sub.getSerializableExtra("categoryType"));
        TvCategoryActivity videos = open(sub);
        waitFor("the videos", () -> cards(videos).contains("In the Beginning"));
        pressCard(videos, "In the Beginning");
        assertEquals(TvVideoPlaybackActivity.class.getName(), started(videos).getComponent().getClassName());

        TvScreens.showRow(main, "TV Schedule");
        pressCard(main, "Main Channel");
        Intent guide = started(main);
        assertEquals(TvScheduleActivity.class.getName(), guide.getComponent().getClassName());
        TvScheduleActivity schedule = open(guide);
        // The guide is ready once its main content is shown, and the details pane starts on the
        // first program.
        waitFor("the program guide", () -> schedule.findViewById(R.id.tv_program_schedule_main_content).isShown());
        assertEquals("Morning Psalms", text(schedule, R.id.tv_schedule_details_title_text_view));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void unlicensedBibleAudioOpensThePurchaseScreen()
    {
        TvMainActivity main = TvScreens.startTv();
        press(main, R.id.tv_main_bible_button);
        waitFor("the verses", () -> !MediaScreens.texts(main, R.id.tv_bible_verse_text_view).isEmpty());
        AudioDownloadTest.installSecondEdition();
        // With the second edition installed, pressing play starts the purchase screen in audio
        // mode instead of playing.
        press(main, R.id.tv_bible_play_button);
        Intent purchase = started(main);
        assertEquals(TvBiblePurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("audio", purchase.getStringExtra("mode"));
        TvBiblePurchaseActivity screen = open(purchase);
        assertEquals(List.of("Sample Bible Old Testament", "Sample Bible Complete Audio", "Sample Bible New Testament"), MediaScreens.texts(screen, R.id.purchase_item_title_text_view));
        // The play button still shows the play icon, which shows that playback never started.
        assertEquals("the audio did not play", R.drawable.ic_media_play, drawn(main.findViewById(R.id.tv_bible_play_button)));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void resourceStoreShowsCategoriesItemsAndAnUnpaidBuy()
    {
        TvScreens.startTv();
        waitFor("the resource store", () -> ResourceManager.manager().getAllResources().length > 0);
        TvResourceStoreActivity store = open(new Intent(RuntimeEnvironment.getApplication(), TvResourceStoreActivity.class).putExtra("category", "Store"));
        waitFor("the store rows", () -> !cards(store).isEmpty());
        // My purchases comes first, ahead of the store's categories.
        assertEquals(List.of(store.getString(R.string.my_purchases_title), "Audio Teaching", "Gospels", "Video"), TvScreens.rows(store));
        TvScreens.showRow(store, "Gospels");
        pressCard(store, "The Life of Jesus");
        TvResourceDetailsActivity details = open(started(store));
        assertEquals("The Life of Jesus", text(details, R.id.tv_resource_details_title_text_view));
        assertEquals(details.getString(R.string.purchase_buy_now), text(details, R.id.tv_resource_details_action_button));
        press(details, R.id.tv_resource_details_action_button);
        // Runs the loop for 500 ms to give any purchase result time to arrive before the button is
        // checked again.
        AppStart.runUntil(() -> false, 500);
        assertEquals("unpaid: still for sale", details.getString(R.string.purchase_buy_now), text(details, R.id.tv_resource_details_action_button));

        TvResourceCategoryActivity gospels = open(new Intent(store, TvResourceCategoryActivity.class).putExtra("category", "Gospels"));
        waitFor("the category's items", () -> !cards(gospels).isEmpty());
        assertEquals(List.of("The Life of Jesus", "The Parables"), cards(gospels));
        pressCard(gospels, "The Parables");
        Intent parables = started(gospels);
        assertEquals(TvResourceDetailsActivity.class.getName(), parables.getComponent().getClassName());
        // My purchases is opened as a category, under the same title string the store uses for its
        // row.
        TvResourceCategoryActivity purchases = open(new Intent(store, TvResourceCategoryActivity.class).putExtra("category", store.getString(R.string.my_purchases_title)));
        AppStart.runUntil(() -> false, 300);
        assertEquals("the free item counts as owned, the priced ones not", List.of("Psalms for Morning Prayer"), cards(purchases));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void webBrowserShowsTheNewsPage()
    {
        // Only the app's managers are started. No main screen is built first.
        StartedApp.managers();
        TvWebBrowserActivity web = open(new Intent(RuntimeEnvironment.getApplication(), TvWebBrowserActivity.class).putExtra("url", "https://pages.example/pages/about.html"));
        WebView view = web.findViewById(R.id.tv_web_browser_web_view);
        assertEquals("https://pages.example/pages/about.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void programGuideShowsThreeDaysWithProgramsSizedByLength()
    {
        StartedApp.managers();
        CategoryItem channel = new CategoryItem();
        channel.setName("Main Channel");
        channel.setURL("https://api.example/live/channels/main/schedule.json");
        // The channel is a category built here, pointing at the schedule feed.
        TvScheduleActivity schedule = open(new Intent(RuntimeEnvironment.getApplication(), TvScheduleActivity.class).putExtra("scheduleCategory", channel));
        waitFor("the program guide", () -> schedule.findViewById(R.id.tv_program_schedule_main_content).isShown());

        ViewGroup guide = schedule.findViewById(R.id.tv_program_schedule_view);
        // The guide's children alternate between a day heading and a row of programs, so the rows
        // sit at indices 1, 3 and 5.
        assertEquals("three days, each a heading and a row", 6, guide.getChildCount());
        List<String> day1 = programs(guide, 1), day2 = programs(guide, 3);
        assertEquals(List.of("Morning Psalms", "The Gospel Hour", "Bible Stories", "Night Prayer"), day1);
        assertEquals("a day begins with the program running into it", List.of("Night Prayer", "Morning Psalms", "The Gospel Hour", "Bible Stories", "Night Prayer"), day2);

        // The cells of the first day's row.
        ViewGroup row = (ViewGroup) ((ViewGroup) guide.getChildAt(1)).getChildAt(0);
        float perMinute = schedule.getResources().getDimension(R.dimen.tv_program_schedule_width_per_minute);
        // A cell's width is its length in minutes times the per-minute dimension, rounded. The
        // first program runs 30 minutes and the second runs 60.
        assertEquals(Math.round(30 * perMinute), row.getChildAt(0).getLayoutParams().width);
        assertEquals(Math.round(60 * perMinute), row.getChildAt(1).getLayoutParams().width);

        assertEquals("Morning Psalms", text(schedule, R.id.tv_schedule_details_title_text_view));
        // Clicking a cell shows that program in the details pane.
        row.getChildAt(1).performClick();
        assertEquals("The Gospel Hour", text(schedule, R.id.tv_schedule_details_title_text_view));
        assertEquals("The Sermon on the Mount", text(schedule, R.id.tv_schedule_details_subtitle_text_view));
        assertTrue(text(schedule, R.id.tv_schedule_details_body_text_view).endsWith("Matthew 5 to 7."));
    }

    /**
     * Lists the program titles in the guide child at rowIndex, whose cells sit in one inner
     * container at child 0. A day's row is an odd index, because a heading comes before each row.
     */
    private static List<String> programs(ViewGroup guide, int rowIndex)
    {
        ViewGroup row = (ViewGroup) ((ViewGroup) guide.getChildAt(rowIndex)).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
            names.add(((TextView) row.getChildAt(i).findViewById(R.id.tv_program_schedule_item_title_text_view)).getText().toString());
        return names;
    }
}
