/*
 * Drives the feed screens the way the home menu opens them, and checks what they show and which
 * screen a tap starts. Screens are opened through the MediaScreens helpers against feeds under
 * FEEDS. Each test polls with waitFor, because feed content arrives after the screen is set up.
 * ItemsListActivity adds one fragment per pushed list, so the helpers here look only at the last
 * fragment and find category cards by the CategoryItem in their view tag. The tests cover audio
 * items, nested categories, playlist import (including a list left before its fetch returns),
 * daily readings and the schedules tab.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.MediaScreens.FEEDS;
import static com.jalrafen.audiobible.activity.MediaScreens.click;
import static com.jalrafen.audiobible.activity.MediaScreens.intent;
import static com.jalrafen.audiobible.activity.MediaScreens.open;
import static com.jalrafen.audiobible.activity.MediaScreens.started;
import static com.jalrafen.audiobible.activity.MediaScreens.texts;
import static com.jalrafen.audiobible.activity.MediaScreens.views;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Feed item lists, category lists, daily readings and schedules, opened as the menu opens them. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FeedsTest
{
    /** The list screen of a menu feed action, with the extras the home menu passes. */
    private static ItemsListActivity openFeed(String feed, String title, FeedType type)
    {
        // The extras copy what the home menu passes: feed address, title, feed type, no style and
        // readability off. The null style is cast so that the String overload of putExtra is
        // chosen.
        return open(intent(ItemsListActivity.class).putExtra("feed", feed).putExtra("title", title)
                .putExtra("type", type).putExtra("style", (String) null).putExtra("readability", false));
    }

    /** The list on top: each pushed list is added over the ones below it. */
    private static View top(ItemsListActivity list)
    {
        // The last fragment is taken as the list on top, which relies on each pushed list being
        // added after the lists below it.
        List<Fragment> fragments = list.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).requireView();
    }

    private static int categories(ItemsListActivity list)
    {
        // Counts category cards on the top list only, so cards on the lists underneath don't add
        // to the count after a push.
        return views(top(list), v -> v.getTag() instanceof CategoryItem).size();
    }

    private static View category(View root, String name)
    {
        // Fails, naming the category, unless exactly one card has that name, so a missing or
        // duplicate card is reported instead of the wrong card being clicked.
        List<View> cards = views(root, v -> v.getTag() instanceof CategoryItem && name.equals(((CategoryItem) v.getTag()).getName()));
        assertEquals("category cards \"" + name + "\"", 1, cards.size());
        return cards.get(0);
    }

    @Test
    public void audioFeedListsItemsAndPlaysTheTappedOne()
    {
        MediaScreens.startApp();
        ItemsListActivity list = openFeed(FEEDS + "/feeds/audio.xml", "Audio Teaching", FeedType.MEDIA_AUDIO);
        assertEquals("Audio Teaching", list.getTitle().toString());
        // Items are bound after setup, so the test polls until all three titles exist before
        // reading them.
        waitFor("the feed items", () -> texts(list, R.id.items_list_item_card_title_text_view).size() == 3);
        assertEquals(List.of("Psalm 23: The Lord Is My Shepherd", "Psalm 121: Help From the Hills", "Psalm 1: Two Ways"),
                texts(list, R.id.items_list_item_card_title_text_view));
        assertTrue(texts(list, R.id.items_list_item_card_description_text_view).contains("A short talk on Psalm 121."));

        // The player must receive the tapped item parceled under "mediaItem" and its title as
        // "startTimeKey"; the item's audio URL lies under the feed server's mediaserver path.
        click(MediaScreens.text(list, "Psalm 121: Help From the Hills"));
        Intent play = started(list);
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        MediaItem item = IntentCompat.getParcelableExtra(play, "mediaItem", MediaItem.class);
        assertEquals("Psalm 121: Help From the Hills", item.getName());
        assertEquals(MediaItem.MediaType.AUDIO, item.getType());
        assertEquals(FEEDS + "/mediaserver/audio/feeds/psalm-121.mp3", item.getURL());
        assertEquals("Psalm 121: Help From the Hills", play.getStringExtra("startTimeKey"));
    }

    @Test
    public void categoriesPushTheirFeedsAndOpenPlaylists()
    {
        MediaScreens.startApp();
        ItemsListActivity list = openFeed(FEEDS + "/feeds/category.xml", "Collections", FeedType.SUB_CATEGORIES);
        // The root category feed holds four cards. Because counting looks at the top list only,
        // each push changes the count to that of the new list.
        waitFor("the categories", () -> categories(list) == 4);

        // a news category pushes its news feeds, a news feed its items; a news item opens as a web page
        click(category(top(list), "News"));
        // "News" pushes a list holding one card, the publisher's news feed, which in turn pushes
        // its two items.
        waitFor("the news feeds", () -> categories(list) == 1);
        click(category(top(list), "Publisher News"));
        waitFor("the news list", () -> texts(top(list), R.id.items_list_item_card_title_text_view).size() == 2);
        assertEquals(List.of("New Bible translation available", "Reading plans for summer"), texts(top(list), R.id.items_list_item_card_title_text_view));
        click(MediaScreens.text(top(list), "Reading plans for summer"));
        Intent web = started(list);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // A news item opens WebActivity with its page URL and title, not the media player.
        assertEquals(FEEDS + "/pages/news-plans.html", web.getStringExtra("url"));
        assertEquals("Reading plans for summer", web.getStringExtra("title"));

        // back to the categories: a playlist category is fetched, imported and opened in the player
        list.onBackPressed();
        list.onBackPressed();
        // Two backs have popped the news item list and the news feed list, so the four root
        // categories must be on top again.
        waitFor("the categories again", () -> categories(list) == 4);
        click(category(top(list), "Gospel of John in 21 Days"));
        // The started intent is captured through a one-element array, because a lambda can only
        // assign through an effectively final reference; the playlist is fetched before anything
        // starts, hence the polling.
        Intent[] player = new Intent[1];
        waitFor("the playlist to open", () -> (player[0] = started(list)) != null);
        assertEquals(MainActivity.class.getName(), player[0].getComponent().getClassName());
        assertEquals("newPlaylist", player[0].getAction());
        // The playlist is imported into UserContentManager and then opened in MainActivity by UUID
        // with the newPlaylist action; a count of 21 sections shows the whole plan was imported.
        assertEquals("7E0C6A52-5B0B-4F4A-9F53-2C4C3E5B1A11", player[0].getStringExtra("playlistUUID"));
        assertEquals(21, UserContentManager.manager().getPlaylist("7E0C6A52-5B0B-4F4A-9F53-2C4C3E5B1A11").getSectionCount());
    }

    @Test
    public void aPlaylistFetchedAfterTheListIsLeftIsImportedWithoutOpening()
    {
        MediaScreens.startApp();
        // Built through a controller rather than open, so that the test can drive this activity's
        // lifecycle down to destroy.
        ActivityController<ItemsListActivity> controller = Robolectric.buildActivity(ItemsListActivity.class, intent(ItemsListActivity.class)
                .putExtra("feed", FEEDS + "/feeds/category.xml").putExtra("title", "Collections")
                .putExtra("type", FeedType.SUB_CATEGORIES).putExtra("style", (String) null).putExtra("readability", false)).setup().visible();
        ItemsListActivity list = controller.get();
        waitFor("the categories", () -> categories(list) == 4);

        // the user taps the playlist and leaves the list before its fetch comes back
        click(category(top(list), "Gospel of John in 21 Days"));
        // The list is left right after the tap, before the playlist fetch can return, so the fetch
        // completes after the activity is destroyed.
        list.finish();
        controller.pause().stop().destroy();
        // The import must still happen even though nothing opens, and the runner's crash list must
        // stay empty, so a callback that fails on the destroyed list fails the test.
        waitFor("the playlist to be imported", () -> UserContentManager.manager().getPlaylist("7E0C6A52-5B0B-4F4A-9F53-2C4C3E5B1A11") != null);
        assertNull("nothing opens from the left list", started(list));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void dailyReadingsShowDaysAndOpenTheTappedOneInThePlayer()
    {
        MediaScreens.startApp();
        DailyReadingsActivity readings = open(intent(DailyReadingsActivity.class));
        assertEquals("Daily readings", readings.getTitle().toString());
        View root = readings.getWindow().getDecorView();
        // Polls until at least one day's go button is laid out, because reading days are loaded
        // after the screen opens.
        waitFor("the reading days", () -> !views(root, v -> v.getId() == R.id.daily_reading_card_go_button).isEmpty());
        List<String> feasts = texts(readings, R.id.daily_reading_card_description_text_view);
        // Every day's description is its feast label, and here each must be either "Weekday" or
        // "Sunday"; the full list is printed on failure.
        assertTrue(feasts.toString(), feasts.stream().allMatch(f -> f.equals("Weekday") || f.equals("Sunday")));

        View go = views(root, v -> v.getId() == R.id.daily_reading_card_go_button).get(0);
        // Each go button carries its PlaylistSection as its tag, and the section name is kept to
        // check that the started section is the same day.
        String day = ((PlaylistSection) go.getTag()).getName();
        click(go);
        Intent player = started(readings);
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("newPlaylist", player.getAction());
        assertEquals("F6C707DF-8E05-4C7E-A391-05D3702C896E", player.getStringExtra("playlistUUID"));
        // With -1 as the default, a missing extra is never mistaken for section 0; the section at
        // the passed index in the daily readings playlist must have the tapped day's name.
        int section = player.getIntExtra("playlistSection", -1);
        assertTrue(UserContentManager.manager().getPlaylist("F6C707DF-8E05-4C7E-A391-05D3702C896E")
                .getSection(section).getName().equals(day));
    }

    @Test
    public void schedulesTabListsChannelsAndAChannelShowsItsWeek()
    {
        MainActivity main = MediaScreens.startApp();
        main.findViewById(R.id.main_tab_schedules).performClick();
        View root = main.getWindow().getDecorView();
        // The schedules tab lists two channel cards, found anywhere in the main window by their
        // CategoryItem tags.
        waitFor("the channels", () -> views(root, v -> v.getTag() instanceof CategoryItem).size() == 2);
        click(category(root, "Family Channel"));
        Intent schedule = started(main);
        assertEquals(ScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("Family Channel", schedule.getStringExtra("scheduleFeedName"));

        ScheduleActivity week = open(schedule);
        assertEquals("Family Channel", week.getTitle().toString());
        ListView rows = week.findViewById(R.id.schedule_list_view);
        // Polls until the adapter holds the whole week, 7 * 5 = 35 rows.
        waitFor("the programs", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 7 * 5);
        // Row 1 must be one of this channel's own programs, not one from the other channel.
        assertTrue("the channel's own programs", String.valueOf(rows.getAdapter().getItem(1)).endsWith("Kids' Bible Club – Noah's Ark"));

        // Clicking row 2 with a null view must show a details dialog, which is read back as
        // Robolectric's latest dialog.
        rows.performItemClick(null, 2, 0);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(details);
        assertTrue(details.isShowing());
    }
}
