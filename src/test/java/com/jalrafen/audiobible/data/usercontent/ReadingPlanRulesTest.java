/*
 * Checks the plan store's listing and import rules against a started app. The first test adds
 * plans with different attributes, compares what getPlaylists lists with what getAllPlaylists
 * holds, and reloads the store to check a saved order. The second imports a serialized plan whose
 * uuid is already stored, answers the replace-or-keep dialog three ways, then imports broken text.
 * plan builds each test plan from XML, and answer presses a dialog button and drains the main
 * looper.
 */
package com.jalrafen.audiobible.data.usercontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules of the reading plan store: which plans are kept and listed, their order, and importing one already there. */
@RunWith(AppTestRunner.class)
public class ReadingPlanRulesTest
{

    @Test
    public void onlyAllowedPlansOfTheBiblesLanguageAreListedInTheUsersOrder() throws Exception
    {
        AppStart.start(60000);
        UserContentManager plans = UserContentManager.manager();
        // The test expects this uuid to be refused, and a plan whose expiration lies in the past
        // is refused as well; addPlaylist signals refusal by returning false.
        assertFalse("a withdrawn plan is refused", plans.addPlaylist(plan("Fast", "A6B91291-9EE0-4307-9511-38A951DDB71A", "")));
        assertFalse("an expired plan is refused", plans.addPlaylist(plan("Lent", "e1", "<expirationDateTime type=\"absolute\">2000-01-01T00:00:00</expirationDateTime>")));
        assertTrue(plans.addPlaylist(plan("Any", "a1", "")));
        assertTrue(plans.addPlaylist(plan("English", "a2", "<language>EN</language>")));
        assertTrue(plans.addPlaylist(plan("British", "a3", "<language>en-GB</language>")));
        assertTrue(plans.addPlaylist(plan("German", "a4", "<language>de</language>")));
        assertTrue(plans.addPlaylist(plan("Hidden", "a5", "<hidden>1</hidden>")));
        assertTrue(plans.addPlaylist(plan("Later", "a6", "<visibleFromDateTime type=\"absolute\">2999-01-01T00:00:00</visibleFromDateTime>")));
        // "A1" collides with the stored "a1", so uuids are compared without case.
        assertFalse("a second plan with the same id is not added", plans.addPlaylist(plan("Again", "A1", "")));

        // Of the six stored plans only Any (no language) and English ("EN") are listed, so the
        // language match ignores case, while the en-GB, de, hidden and not-yet-visible plans are
        // kept but left out.
        assertEquals("[Any, English]", names(plans.getPlaylists()));
        assertEquals(6, plans.getAllPlaylists().size());

        // The order is given as plan objects; shutdown followed by initialize reloads the store,
        // so the check shows that the order was saved.
        plans.setPlaylistsOrder(List.of(plans.getPlaylist("a2"), plans.getPlaylist("a1")));
        plans.shutdown();
        plans.initialize();
        assertEquals("the order is kept when the plans are loaded again", "[English, Any]", names(plans.getPlaylists()));
    }

    @Test
    public void importingAPlanAlreadyThereAsksToReplaceItOrKeepBoth() throws Exception
    {
        Activity main = AppStart.start(60000).screen;
        UserContentManager plans = UserContentManager.manager();
        // plan() puts the extra section before its own Day 1 section, so section 0 here is Day 2,
        // and that is the one marked completed.
        Playlist mine = plan("Weekly", "w1", "<section><name>Day 2</name><v><text>John 2</text></v></section>");
        mine.getSection(0).setCompleted(true);
        assertTrue(plans.addPlaylist(mine));
        String xml = plan("Weekly (new)", "w1", "<section><name>Day 2</name><v><text>John 2</text></v></section>").serialize();

        AtomicReference<String> imported = new AtomicReference<>();
        ManagerHelper.CallbackUIWithResult<String> callback = new ManagerHelper.CallbackUIWithResult<String>()
        {
            public void onSuccess(String uuid) { imported.set(uuid); }
            public void onError(int code, String message) { imported.set("error"); }
        };
        plans.importPlaylist(main, xml, callback);
        // Neutral keeps both: the import gets a fresh uuid and a name ending in " **", and the
        // stored plan w1 is left as it was.
        answer(AlertDialog.BUTTON_NEUTRAL);
        assertNotNull("keep both", imported.get());
        Playlist copy = plans.getPlaylist(imported.get());
        assertFalse("the copy gets an id of its own", "w1".equals(copy.getUUID()));
        assertEquals("Weekly (new) **", copy.getName());
        assertEquals("Weekly", plans.getPlaylist("w1").getName());

        plans.importPlaylist(main, xml, callback);
        // Positive replaces w1 in place: the filename stays the same, section 0 keeps its
        // completed flag and section 1 stays not completed.
        answer(AlertDialog.BUTTON_POSITIVE);
        Playlist replaced = plans.getPlaylist("w1");
        assertEquals("Weekly (new)", replaced.getName());
        assertEquals("it takes the place and file of the old one", mine.getFilename(), replaced.getFilename());
        assertTrue("and its progress", replaced.getSection(0).getCompleted());
        assertFalse(replaced.getSection(1).getCompleted());

        plans.importPlaylist(main, xml, callback);
        // Negative drops the import, so the store still holds only w1 and the copy.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, plans.getAllPlaylists().size());

        // With a screen given and no callback, text that is not a plan leaves the store unchanged
        // and shows a dialog.
        plans.importPlaylist(main, "<playlist><name>broken", null);
        assertEquals(2, plans.getAllPlaylists().size());
        assertTrue("a file that is no plan is reported", ShadowDialog.getLatestDialog().isShowing());
    }

    private static void answer(int button)
    {
        // Takes the most recently shown dialog, clicks the button, idles the main looper so the
        // click's callback runs, then resets the dialog record so the next answer cannot pick up
        // this dialog again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.reset();
    }

    private static Playlist plan(String name, String uuid, String extra) throws Exception
    {
        // The extra XML goes after the uuid and before the single Day 1 section with John 1, so it
        // can add attributes or extra sections.
        return new Playlist("<?xml version=\"1.0\" encoding=\"UTF-8\"?><playlist><version>1</version><name>" + name
                + "</name><uuid>" + uuid + "</uuid>" + extra
                + "<section><name>Day 1</name><v><text>John 1</text></v></section></playlist>");
    }

    private static String names(List<Playlist> list)
    {
        List<String> names = new ArrayList<>();
        for (Playlist p : list)
            names.add(p.getName());
        // List.toString gives the "[A, B]" form that the assertions compare against.
        return names.toString();
    }
}
