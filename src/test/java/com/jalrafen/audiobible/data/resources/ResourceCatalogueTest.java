/*
 * Checks the catalogue that ResourceManager loads after the app starts, and the billing products
 * that BillingManager offers for the catalogue's SKUs. The single test starts the app and waits
 * until exactly four resources are known. It then queries them by category, type, author and
 * filter, and inspects single resources fetched with byId. Last, it checks that each SKU exists as
 * a product that is neither owned nor rented.
 */
package com.jalrafen.audiobible.data.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The resource store's provider: the media catalogue of the server replacement, read at start. */
@RunWith(AppTestRunner.class)
public class ResourceCatalogueTest
{
    private static List<String> names(ExternalResource[] resources)
    {
        List<String> names = new ArrayList<>();
        for (ExternalResource resource : resources)
            names.add(resource.getName());
        return names;
    }

    /**
     * Scans getAllResources linearly. An unknown id fails the test with an AssertionError naming
     * that id instead of returning null.
     */
    private static ExternalResource byId(String id)
    {
        for (ExternalResource resource : ResourceManager.manager().getAllResources())
            if (resource.getId().equals(id))
                return resource;
        throw new AssertionError("no resource " + id);
    }

    @Test
    public void catalogueGivesTypedPricedResourcesHidesUnpublishedAndOwnsNothing()
    {
        AppStart.start(60000);
        ResourceManager resources = ResourceManager.manager();
        // The condition needs exactly four resources, so a catalogue with more than four also
        // times out and fails here.
        assertTrue(AppStart.runUntil(() -> resources.getAllResources().length == 4, 15000));

        List<String> categories = new ArrayList<>();
        for (Category category : resources.getResourceCategories())
            categories.add(category.getName());
        // Category names are expected in exactly this alphabetical order.
        assertEquals(List.of("Audio Teaching", "eBooks", "Gospels", "Video"), categories);
        assertEquals(List.of("Psalms for Morning Prayer"), names(resources.getResourcesForCategory("Audio Teaching")));
        assertEquals(List.of("The Life of Jesus", "The Parables"), names(resources.getResourcesForType("Video")));
        // Every one of the four resources carries this author string.
        assertEquals(4, resources.getResourcesForAuthor("audio bible").length);
        assertEquals(List.of("The Parables"), names(resources.getResourcesForFilter("FAMILIES")));

        ExternalResource psalms = byId("psalms_morning");
        assertEquals("Audio", psalms.getResourceType());
        assertTrue(psalms.isFree());
        assertEquals("audio/mpeg", psalms.getContent().getMimeType());
        // The content size is compared exactly: 47955.
        assertEquals(47955, psalms.getContent().getSize());

        ExternalResource film = byId("life_of_jesus");
        assertTrue(film.isPurchaseable());
        assertFalse(film.isFree());
        assertEquals("life_of_jesus_buy", film.getPurchaseSku());
        assertTrue(film.getPreview().getStreamingLink().endsWith("/feeds/video/samaritan.m3u8"));
        assertTrue(film.getBanner().getDownloadLink().endsWith("/images/res-life-of-jesus-banner.png"));

        ExternalResource parables = byId("parables");
        assertTrue(parables.isRentable());
        assertEquals("parables_buy", parables.getPurchaseSku());
        // The parables resource is both purchasable and rentable, so it carries two separate SKUs.
        assertEquals("parables_rent", parables.getRentalSku());
        // This 48-hour watch period belongs to the resource. The 30-day rental period checked
        // below belongs to the billing product, and the two are separate values.
        assertEquals(48, parables.getRentalWatchPeriodHours());
        assertEquals("eBook", byId("study_guide").getResourceType());

        // each SKU is a billing product, none of them owned or rented
        Product buy = BillingManager.manager().getItem("life_of_jesus_buy");
        assertTrue(buy.isExternalResource());
        assertFalse(buy.isOwned());
        Product rent = BillingManager.manager().getItem("parables_rent");
        assertTrue(rent.isRentable());
        assertEquals(30, rent.getRentalPeriodDays());
        assertFalse(rent.isRented());
        // This isOwned overload takes the resource itself rather than a SKU string.
        assertFalse(BillingManager.manager().isOwned(film));
        assertFalse(BillingManager.manager().isOwned(parables));
    }
}
