/*
 * Starts the managers and waits for BibleExtensionManager to gather extensions from a links
 * package and from the store, then checks which extensions each Bible position returns, how their
 * SKUs are set and that billing offers the package's SKU. Finally it sends the enteredForeground
 * local broadcast and checks that the manager looks again without adding copies or replacing the
 * installed extensions.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class BibleExtensionManagerTest
{
    /**
     * SKU of the sample links package, which package items with an empty SKU take over.
     */
    private static final String PACKAGE_SKU = "com.jalrafen.audiobible.samplelinks";

    @Test
    public void linksMatchVersesChaptersAndTestamentsAndItemsTakeThePackageSku()
    {
        StartedApp.managers();
        BibleExtensionManager manager = BibleExtensionManager.manager();
        // the package's two items and the two store items that have Bible links
        assertTrue(AppStart.runUntil(() -> manager.getAllExtensions().length == 4, 20000));

        // Links match at verse, chapter or testament level: (2, 0, 4) gets two extensions and book
        // 3 none, and at (0, 1, 2) all matches come from the single source Sample Study Links.
        assertEquals(List.of("The Life of Jesus", "The Word in John"), titles(new BiblePosition(2, 0, 4)));
        assertEquals(List.of(), titles(new BiblePosition(3, 0, 0)));
        assertFalse(manager.isContentAvailableForPosition(new BiblePosition(3, 0, 0)));
        assertEquals(List.of("Creation Lectures", "Psalms for Morning Prayer"), titles(new BiblePosition(1, 0, 3)));
        assertEquals(List.of("Sample Study Links"), new ArrayList<>(manager.getExtensionsForPositionGroupedBySource(new BiblePosition(0, 1, 2)).keySet()));

        // "free" leaves an item without a SKU (The Word in John, after the store's film at John 1:1),
        // an empty one takes the package's, which billing sells
        assertNull(manager.getExtensionsForPosition(new BiblePosition(2, 0, 0))[1].get_sku());
        assertEquals(PACKAGE_SKU, manager.getExtensionsForPosition(new BiblePosition(0, 0, 0))[0].get_sku());
        // Billing registers the package's product asynchronously, so the test waits for it before
        // checking that it is unowned, external and shown on the Bible purchase screen.
        assertTrue(AppStart.runUntil(() -> BillingManager.manager().getItem(PACKAGE_SKU) != null, 5000));
        Product product = BillingManager.manager().getItem(PACKAGE_SKU);
        assertFalse(product.isOwned());
        assertTrue(product.isExternalResource());
        assertTrue(product.isShowInBiblePurchaseActivity());

        // coming back to the foreground checks again; an installed version is not loaded twice
        int id = manager.getAllExtensions()[0].get_id();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("enteredForeground"));
        // The condition never holds, so the app runs the full time for the foreground check to
        // finish before counting.
        AppStart.runUntil(() -> false, 2000);
        assertEquals(4, manager.getAllExtensions().length);
        assertEquals(id, manager.getAllExtensions()[0].get_id());
    }

    private static List<String> titles(BiblePosition position)
    {
        List<String> titles = new ArrayList<>();
        for (BibleExtension e : BibleExtensionManager.manager().getExtensionsForPosition(position))
            titles.add(e.get_title());
        return titles;
    }
}
