/*
 * Loads OnDemandCatalog in the running app and checks its rows, series, billing registration,
 * episodes and search. The load helper registers a local receiver for ON_DEMAND_CATALOG_LOADED
 * before calling load, so a broadcast sent while loading is still caught, and then waits for it.
 * Episode and search results come back through callbacks that the tests wait on in the same way.
 */
package com.jalrafen.audiobible.data.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.data.billing.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The on-demand catalogue as the app reads it from the On-Demand API of the server replacement. */
@RunWith(AppTestRunner.class)
public class OnDemandCatalogTest
{
    /**
     * The single shared catalogue instance, loaded again by each test.
     */
    private static final OnDemandCatalog CATALOG = OnDemandCatalog.INSTANCE;

    /** Starts the app and loads the catalogue, as the start does when the app uses it. */
    public static void load()
    {
        AppStart.start(60000);
        // A one-element array lets the anonymous receiver set a flag that the runUntil lambda
        // reads, since locals captured by either must be effectively final.
        boolean[] loaded = new boolean[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                loaded[0] = true;
            }
        }, new IntentFilter(OnDemandCatalog.ON_DEMAND_CATALOG_LOADED));
        CATALOG.load();
        assertTrue(AppStart.runUntil(() -> loaded[0], 15000));
    }

    @Test
    public void categoriesSeriesPricesAndAdsAndNothingIsOwned()
    {
        load();
        // Rows mix categories and an ad, so they are typed as Object and cast by position: three
        // categories, then the ad.
        List<Object> rows = new ArrayList<>(CATALOG.getCatalog());
        assertEquals(4, rows.size());
        assertEquals("Featured", ((OnDemandCategory) rows.get(0)).getTitle());
        assertEquals("Teaching", ((OnDemandCategory) rows.get(1)).getTitle());
        assertEquals("Live", ((OnDemandCategory) rows.get(2)).getTitle());
        assertTrue(((OnDemandAd) rows.get(3)).getImageUrl().toString().endsWith("/images/ondemand-ad.png"));

        // a series listed twice is one object; free sources are free
        OnDemandSeries stories = CATALOG.getSeries(101);
        assertSame(stories, ((OnDemandCategory) rows.get(1)).getSeriesAvailable().get(0));
        assertTrue(stories.isFree());
        assertNull(stories.getId());
        assertSame(stories, CATALOG.getSeries("stories"));
        assertTrue(CATALOG.getSeries(102).getAudioOnly());
        assertTrue(CATALOG.getSeries(104).isLive());

        // a catalogue series is sold or rented under its SKUs, registered with billing, and not owned
        OnDemandSeries letters = CATALOG.getSeries(103);
        assertEquals("epistles_course", letters.getId());
        assertEquals("epistles_course_buy", letters.getPurchaseSku());
        assertTrue(letters.isRentable());
        assertFalse(letters.isFree());
        assertEquals(30, letters.getRentalPeriodDays());
        assertTrue(CATALOG.wasPurchasable(letters));
        assertSame(letters, BillingManager.manager().getItem("epistles_course_buy"));
        assertFalse(CATALOG.isOwned(letters));
        assertFalse(CATALOG.isRented(letters));
        // getSeriesForPurchase keeps only the sellable series of the category, here 103, leaving
        // out the free 101.
        assertEquals(List.of(letters), ((OnDemandCategory) rows.get(1)).getSeriesForPurchase());
    }

    @Test
    public void episodesAndSearch()
    {
        load();
        List<List<OnDemandEpisode>> episodes = new ArrayList<>();
        // Episodes arrive through a callback; the lambda returns null because the callback type
        // returns a value.
        CATALOG.getEpisode(CATALOG.getSeries(103), list -> {
            episodes.add(list);
            return null;
        });
        assertTrue(AppStart.runUntil(() -> !episodes.isEmpty(), 15000));
        OnDemandEpisode romans = episodes.get(0).get(0);
        assertEquals("Romans", romans.getName());
        // Each episode takes its series's purchase SKU and records series 103 as its parent.
        assertEquals("epistles_course_buy", romans.getPurchaseSku());
        assertEquals(7, romans.getSourceId());
        assertEquals(103, romans.getParentSeriesId());
        assertEquals(1711965600000L, romans.getPubDate().getTime());
        assertFalse(romans.isOwned());

        List<List<OnDemandSeries>> results = new ArrayList<>();
        // Search calls back with the query and the matching series, and "letters" matches only
        // series 103.
        CATALOG.search("letters", (query, found) -> {
            results.add(found);
            return null;
        });
        assertTrue(AppStart.runUntil(() -> !results.isEmpty(), 15000));
        assertEquals(List.of(CATALOG.getSeries(103)), results.get(0));
    }
}
