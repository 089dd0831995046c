/*
 * Checks the resource store screens against a catalogue of four resources from ResourceManager.
 * Category rows, category lists, details, search, My Purchases and the store section for a verse
 * are all read through the views MediaScreens reports as shown, with items found by their
 * ExternalResource tag. Purchases never complete, so the action button keeps "Buy Now" and
 * BillingManager reports nothing owned, while a free item downloads, changes its button to "Play"
 * and appears under My Purchases. One test seeds catalogue files in the app's files directory
 * before start, to check that a product naming an unknown category is still listed. The tall
 * h3000dp qualifier lets every row lay out, so all of them are shown.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.MediaScreens.click;
import static com.jalrafen.audiobible.activity.MediaScreens.intent;
import static com.jalrafen.audiobible.activity.MediaScreens.open;
import static com.jalrafen.audiobible.activity.MediaScreens.started;
import static com.jalrafen.audiobible.activity.MediaScreens.texts;
import static com.jalrafen.audiobible.activity.MediaScreens.views;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.resourcelib.ExternalResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The resource store, its items, details, search and my purchases; buying stays unpaid. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ResourceStoreTest
{
    /** Starts the app and waits for the store's catalogue, as the store screens expect it. */
    private static void startWithCatalogue()
    {
        MediaScreens.startApp();
        // The store screens read the catalogue when they are built, so the test waits until all
        // four resources have loaded.
        waitFor("the catalogue", () -> ResourceManager.manager().getAllResources().length == 4);
    }

    private static View resource(View root, String name)
    {
        // Store items carry their ExternalResource as the view tag; the first shown item with that
        // name is returned.
        List<View> items = views(root, v -> v.getTag() instanceof ExternalResource && name.equals(((ExternalResource) v.getTag()).getName()));
        assertFalse("no item " + name, items.isEmpty());
        return items.get(0);
    }

    private static ResourceStoreItemDetailsActivity details(String resourceId)
    {
        return open(intent(ResourceStoreItemDetailsActivity.class).putExtra("resourceID", resourceId));
    }

    private static String action(ResourceStoreItemDetailsActivity details)
    {
        // The action button's label is how these tests read an item's state: "Buy Now", "Download"
        // or "Play".
        return ((Button) details.findViewById(R.id.resource_details_action_button)).getText().toString();
    }

    @Test
    public void storeShowsCategoriesAndBuyingGrantsNothing()
    {
        startWithCatalogue();
        // The cast picks the Parcelable overload of putExtra; a null position opens the whole
        // store instead of a verse section.
        ResourceStoreActivity store = open(intent(ResourceStoreActivity.class).putExtra("biblePosition", (Parcelable) null));
        assertEquals("Store", store.getTitle().toString());
        View root = store.getWindow().getDecorView();
        // "All" comes first, followed by each category of the catalogue in this order.
        assertEquals(List.of("All", "Audio Teaching", "eBooks", "Gospels", "Video"), texts(root, R.id.resource_category_title_text_view));
        List<String> shown = names(root);
        // No item whose name contains "coming soon" is shown.
        assertFalse(shown.toString(), shown.stream().anyMatch(name -> name.contains("coming soon")));

        // a category's more button lists all its items
        click(((View) MediaScreens.text(root, "Gospels").getParent()).findViewById(R.id.resource_category_more_button));
        Intent more = started(store);
        assertEquals("Gospels", more.getStringExtra("resourceCategory"));
        // The intent the click started is opened, so the category screen gets the same extras.
        ResourceStoreCategoryItemsActivity gospels = open(more);
        assertEquals("Gospels", gospels.getTitle().toString());
        assertEquals(List.of("The Life of Jesus", "The Parables"), texts(gospels, R.id.resource_item_title_text_view));
        assertEquals(List.of("Video", "Video"), texts(gospels, R.id.resource_item_type_text_view));

        // The item is clicked on the store screen opened above, not on the category screen.
        click(resource(root, "Bible Study Guide"));
        Intent open = started(store);
        assertEquals(ResourceStoreItemDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("study_guide", open.getStringExtra("resourceID"));

        ResourceStoreItemDetailsActivity guide = open(open);
        assertEquals("Bible Study Guide", guide.getTitle().toString());
        assertEquals("eBook", ((TextView) guide.findViewById(R.id.resource_details_type_text_view)).getText().toString());
        assertEquals("Buy Now", action(guide));
        click(guide.findViewById(R.id.resource_details_action_button));
        // After the click the label still reads "Buy Now" and the eBook is not owned.
        assertEquals("Buy Now", action(guide));
        assertFalse(BillingManager.manager().isOwned(ResourceManager.manager().getResourcesForCategory("eBooks")[0]));

        // a rental that can also be bought: Buy Now asks billing for the purchase, which refuses here
        ShadowLog.clear();
        ResourceStoreItemDetailsActivity parables = details("parables");
        click(parables.findViewById(R.id.resource_details_action_button));
        // The purchase reached billing, which logs that its client is not ready and so buys
        // nothing.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("purchase: billing client not ready")));
        assertEquals("Buy Now", action(parables));
        // parables_buy is the buy option of the rental; it stays unowned.
        assertFalse(BillingManager.manager().getItem("parables_buy").isOwned());

        // the store's search action
        shadowOf(store).clickMenuItem(R.id.action_search);
        assertEquals(ResourceStoreSearchActivity.class.getName(), started(store).getComponent().getClassName());

        // a purchase asked for on the purchase screen stays unpaid and the screen stays open
        PurchaseActivity purchase = open(intent(PurchaseActivity.class).putExtra("SKU", "life_of_jesus_buy"));
        // The first shown buy button belongs to the item whose SKU the intent passed.
        View first = views(purchase.getWindow().getDecorView(), v -> v.getId() == R.id.purchase_item_buy_button).get(0);
        assertEquals("The Life of Jesus", texts(purchase, R.id.purchase_item_title_text_view).get(0));
        click(first);
        assertFalse(purchase.isFinishing());
        assertFalse(BillingManager.manager().getItem("life_of_jesus_buy").isOwned());

        // a package id (as the home menu's display-purchase-ui action names it) maps to its store id, unpaid
        assertEquals("resource_library", BillingManager.manager().getStoreId("resources"));
        assertFalse(BillingManager.manager().getItem("resource_library").isOwned());
    }

    @Test
    public void storeSectionForAVerseListsTheItemsLinkedToItAndOpensThem()
    {
        startWithCatalogue();
        // The test pairs BiblePosition(1, 0, 0) with the heading "Psalms 1:1" and (2, 0, 0) with
        // "John 1:1"; each section lists only the items linked to that verse.
        assertEquals(List.of("Psalms for Morning Prayer"), names(verseSection(new BiblePosition(1, 0, 0), "Psalms 1:1")));
        View john = verseSection(new BiblePosition(2, 0, 0), "John 1:1");
        assertEquals(List.of("The Life of Jesus"), names(john));
        click(resource(john, "The Life of Jesus"));
        // The started intent is read from the application, not through started(), which checks the
        // screen first.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ResourceStoreItemDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("life_of_jesus", open.getStringExtra("resourceID"));
    }

    @Test
    public void aProductNamingACategoryTheCatalogueLacksStillShows() throws Exception
    {
        // the catalogue an earlier run kept, as current as the server's: its first product also
        // names a category that the catalogue does not list
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "resources");
        // Both files go in filesDir/resources before the app starts, so they are in place when the
        // catalogue loads.
        kept.mkdirs();
        String catalog = "\"catalog\": {\"uuid\": \"5d0c3f5e-7a51-4d8e-9a0b-2f1c6b7e8a90\", \"timestamp\": \"2024-06-01T00:00:00Z\"}";
        // The categories file lists only Gospels.
        Files.writeString(new File(kept, "categories.json").toPath(), "{" + catalog + ", \"values\": [{\"Name\": \"Gospels\"}]}");
        Files.writeString(new File(kept, "catalogitems.json").toPath(), "{" + catalog + ", \"values\": ["
                + product(1, "hymns", "Old Hymns", "\"Gospels\", \"Retired\"") + ", " + product(2, "sermons", "Sunday Sermons", "\"Gospels\"") + "]}");
        MediaScreens.startApp();
        // Both kept products load, so the count is 2, not the four of the served catalogue.
        waitFor("the catalogue", () -> ResourceManager.manager().getAllResources().length == 2);

        ResourceStoreActivity store = open(intent(ResourceStoreActivity.class).putExtra("biblePosition", (Parcelable) null));
        View root = store.getWindow().getDecorView();
        // Retired gets no heading; only "All" and the one listed category are shown.
        assertEquals(List.of("All", "Gospels"), texts(root, R.id.resource_category_title_text_view));
        // Each product is shown twice, once under All and once under Gospels, so Old Hymns is not
        // dropped for naming an unknown category.
        assertEquals(List.of("Old Hymns", "Sunday Sermons", "Old Hymns", "Sunday Sermons"), names(root));
    }

    private static String product(int id, String sku, String title, String categories)
    {
        // Builds one product entry with a single free purchase option whose media item points at
        // an audio download.
        return "{\"Id\": " + id + ", \"SKU\": \"" + sku + "\", \"Title\": \"" + title + "\", \"Type\": \"audio\", \"Published\": true, \"Categories\": [" + categories + "],"
                + " \"PurchaseOptions\": [{\"PurchaseType\": \"free\", \"SKU\": \"" + sku + "\", \"MediaItem\": {\"Format\": \"audio/mpeg\","
                + " \"DownloadLink\": \"https://content.example/mediaserver/audio/resources/psalms-morning.mp3\"}}]}";
    }

    /** The store opened at a verse, as the home menu opens it at the reader's verse: that verse's section. */
    private static View verseSection(BiblePosition verse, String title)
    {
        ResourceStoreActivity store = open(intent(ResourceStoreActivity.class).putExtra("biblePosition", verse));
        // The heading's grandparent is the whole verse section, so names() and resource() search
        // only that section.
        return (View) MediaScreens.text(store.getWindow().getDecorView(), title).getParent().getParent();
    }

    private static List<String> names(View root)
    {
        List<String> names = new ArrayList<>();
        // Names are collected in layout order, and only from shown views.
        for (View v : views(root, v -> v.getTag() instanceof ExternalResource))
            names.add(((ExternalResource) v.getTag()).getName());
        return names;
    }

    @Test
    public void freeItemDownloadsAndJoinsMyPurchasesPaidContentIsRefused() throws Exception
    {
        startWithCatalogue();
        ResourceStoreCategoriesActivity mine = open(intent(ResourceStoreCategoriesActivity.class));
        assertEquals("My Purchases", mine.getTitle().toString());
        // Nothing is owned yet, so My Purchases has no categories.
        assertTrue(texts(mine, R.id.resource_category_title_text_view).isEmpty());

        ResourceStoreItemDetailsActivity psalms = details("psalms_morning");
        assertEquals("Psalms for Morning Prayer", psalms.getTitle().toString());
        assertEquals("Download", action(psalms));
        click(psalms.findViewById(R.id.resource_details_action_button));
        // The free item's button reads "Download"; after the click the test waits until it reads
        // "Play", which marks the download as done.
        waitFor("the download", () -> "Play".equals(action(psalms)));
        assertTrue(psalms.findViewById(R.id.resource_details_delete_button).isShown());
        ExternalResource morning = ResourceManager.manager().getResourcesForType("Audio")[0];
        // The file on disk must have the full expected length of 47955 bytes.
        assertEquals(47955, new File(morning.getContent().getLocalFilePath()).length());

        mine = open(intent(ResourceStoreCategoriesActivity.class));
        View root = mine.getWindow().getDecorView();
        // The downloaded item now shows under All and under its category, so its title appears
        // twice.
        assertEquals(List.of("All", "Audio Teaching"), texts(root, R.id.resource_category_title_text_view));
        assertEquals(List.of("Psalms for Morning Prayer", "Psalms for Morning Prayer"), texts(root, R.id.resource_item_title_text_view));

        // content that is not free is not handed out unpaid
        ExternalResource film = ResourceManager.manager().getResourcesForCategory("Gospels")[0];
        // The one-element array lets the anonymous callback write its result. 0 means no callback
        // has run yet, -1 marks success, and any other value is the error code.
        int[] refused = new int[1];
        ResourceManager.manager().downloadResourceContent(film, new ManagerHelper.CallbackUIWithProgressAndResult<ExternalResource>()
        {
            @Override
            public void onStart(ExternalResource object)
            {
            }

            @Override
            public void onProgress(ExternalResource object, float progressPercent)
            {
            }

            @Override
            public void onSuccess(ExternalResource object)
            {
                refused[0] = -1;
            }

            @Override
            public void onError(int errorCode, String error)
            {
                refused[0] = errorCode;
            }
        });
        waitFor("the refusal", () -> refused[0] != 0);
        // The download must end in onError with code 2.
        assertEquals(2, refused[0]);
        assertFalse(film.getContent().isDownloaded());
        ResourceStoreItemDetailsActivity filmDetails = details(film.getId());
        // The refused item's button still offers the purchase.
        assertEquals("Buy Now", action(filmDetails));
    }

    @Test
    public void searchFindsAsYouTypeAndOpensDetails()
    {
        startWithCatalogue();
        ResourceStoreSearchActivity search = open(intent(ResourceStoreSearchActivity.class));
        EditText query = search.findViewById(R.id.resource_store_search_edit_text);
        ListView results = search.findViewById(R.id.resource_store_search_list_view);

        // An upper-case query still finds "The Parables", so matching ignores case. The adapter is
        // checked right after setText, with no wait, because the results update at once.
        query.setText("PARABLES");
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("The Parables", ((ExternalResource) results.getAdapter().getItem(0)).getName());

        query.setText("families");
        assertEquals(1, results.getAdapter().getCount());
        query.setText("audio bible");
        // "audio bible" matches all four resources.
        assertEquals(4, results.getAdapter().getCount());

        query.setText("zzz");
        assertEquals(0, results.getAdapter().getCount());
        // With no matches, the empty text view is shown.
        assertTrue(search.findViewById(R.id.resource_store_search_empty_text_view).isShown());

        query.setText("guide");
        // Clicks the first result for "guide", which opens the details of study_guide.
        results.performItemClick(null, 0, 0);
        Intent open = started(search);
        assertEquals(ResourceStoreItemDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("study_guide", open.getStringExtra("resourceID"));
    }
}
