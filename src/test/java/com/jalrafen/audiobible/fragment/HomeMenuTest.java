/*
 * Exercises the home tab's dynamic menu against the organization service: the default menu's
 * buttons and banner, redeeming codes, and changing organization once signed in. startMain waits
 * for the menu and drops the activities started at launch, so nextStarted and waitForStarted see
 * only intents caused by the test's clicks. menuItem and holderAt find grid rows by forcing the
 * RecyclerView through layout, and startSignedIn adds sign-up and login on top.
 * OrganizationSettings keeps static state, so newProcess resets it before each test.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ExportActivity;
import com.jalrafen.audiobible.activity.FSLoginOrgPickerActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.TrackersActivity;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.sync.ContentSyncTest;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.BannerRotatorView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The home tab's menu, from the organization service, and what its buttons and banners do. */
@RunWith(AppTestRunner.class)
public class HomeMenuTest
{
    /** What the first use of OrganizationSettings does in a new process (its statics outlive a test here). */
    @Before
    public void newProcess()
    {
        // The revert to the embedded default comes first and the reset follows, so each test
        // starts under the organization id "default" that the tests check.
        OrganizationSettings.revertToEmbeddedDefaultOrg();
        OrganizationSettings.resetToDefaultOrg();
    }

    @Test
    public void defaultMenuFromServerShowsAndItsButtonsAndBannerAct()
    {
        Activity main = startMain();
        assertNotNull("the server's default menu replaces the built-in one", menuItem(main, "Reading Trackers"));

        menuItem(main, "Reading Trackers").performClick();
        assertEquals(TrackersActivity.class.getName(), nextStarted().getComponent().getClassName());

        menuItem(main, "Export My Content").performClick();
        Intent export = nextStarted();
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // The export page URL reaches the intent extra with the [LANGUAGE] placeholder still in
        // it.
        assertTrue(export.getStringExtra(ExportActivity.EXPORT_PAGE_URL).endsWith("/pages/about.html?lang=[LANGUAGE]"));

        RecyclerView grid = main.findViewById(R.id.dynamic_menu_recycler_view);
        // Position 0 of the grid is the banner row, which holds one banner here.
        BannerRotatorView banners = holderAt(grid, 0).itemView.findViewById(R.id.dynamic_menu_banner_rotator);
        assertNotNull("the banner row comes first", banners);
        assertEquals(1, banners.getBannerCount());
        banners.getChildAt(0).performClick();
        // the banner's playlist is not on the device: it is fetched from its fallback URL, then shown
        AppStart.runUntil(() -> UserContentManager.manager().getPlaylist("3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A") != null, 10000);
        Intent show = waitForStarted(5000);
        assertEquals(MainActivity.ACTION_NEW_PLAYLIST, show.getAction());
        assertEquals("3B8F4C1D-2E6A-4C7B-9A0D-5F1E2D3C4B5A", show.getStringExtra(MainActivity.PLAYLIST_UUID));

        menuItem(main, "Join Hope Fellowship").performClick();
        AlertDialog loginFirst = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.login_required_to_change_org_title), shadowOf(loginFirst).getTitle().toString());
        // Signed out, joining another organization first asks the user to log in; accepting starts
        // LoginActivity and the organization stays default.
        loginFirst.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("default", OrganizationSettings.getOrganizationID());

        menuItem(main, "Language").performClick();
        Intent picker = nextStarted();
        assertEquals(LanguageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // Handing back a German locale as the picker's result stores "de" as the preferred
        // language and restarts through InitActivity.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(LanguageSelectorActivity.SELECTED_LANGUAGE, Locale.GERMAN));
        assertEquals("de", UserSettings.getPreferredLocale().getLanguage());
        assertEquals("the app restarts in the new language", InitActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void signedInUserRedeemsCode() throws Exception
    {
        Activity main = startSignedIn();
        enterCode(main, "NO-SUCH-CODE");
        // runUntil polls until the latest dialog is titled "Error processing code" or the time
        // runs out, and the assertion needs it to get there.
        assertTrue("an unknown code is reported", AppStart.runUntil(() -> "Error processing code".equals(String.valueOf(
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 10000));
        assertEquals("default", OrganizationSettings.getOrganizationID());

        enterCode(main, "grace2024");
        // A valid code switches the organization to grace-church; the wait needs both the new id
        // and a menu item of that organization.
        assertTrue("the code's organization and its menu are stored and shown",
                AppStart.runUntil(() -> "grace-church".equals(OrganizationSettings.getOrganizationID()) && menuItem(main, "Sunday Sermons") != null, 10000));
        assertTrue(OrganizationSettings.getOrganizationDynamicMenu().contains("Church Website"));
        assertEquals("Grace Church", OrganizationSettings.getOrganizationName());
        // the reading plans its assets link to are its own
        String plans = FileUtils.read(NetworkUtils.createUrlConnection(OrganizationSettings.getOrganizationPlaylistLink(), "AudioBible Android").getInputStream());
        // The organization's playlist link is read whole, its text must name Grace Church's plan,
        // and that text is the failure message.
        assertTrue(plans, plans.contains("Grace Church's plan"));
    }

    private static void enterCode(Activity main, String code)
    {
        menuItem(main, "Enter a Code").performClick();
        // The code goes into the dialog's EditText with id edit_text, and the positive button then
        // submits it.
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.edit_text)).setText(code);
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signedInUserChangesOrganization()
    {
        Activity main = startSignedIn();
        menuItem(main, "Join Hope Fellowship").performClick();
        // Signed in, the same join button changes the organization at once, and "Enter a Code" no
        // longer appears in Hope Fellowship's menu.
        assertTrue("change-org registers the organization and shows its menu",
                AppStart.runUntil(() -> "hope-fellowship".equals(OrganizationSettings.getOrganizationID()) && menuItem(main, "Weekly Videos") != null, 10000));
        assertEquals(null, menuItem(main, "Enter a Code"));

        menuItem(main, "Choose Your Church").performClick();
        Intent picker = nextStarted();
        assertEquals(FSLoginOrgPickerActivity.class.getName(), picker.getComponent().getClassName());
        // The orgFilter extra asks the picker for the sub-organizations of the current
        // organization.
        assertEquals("getsubs:hope-fellowship", picker.getStringExtra("orgFilter"));
        // The picker is built from the same intent so that it runs with that filter; its list
        // fills later, hence the wait for an adapter.
        ListView orgs = Robolectric.buildActivity(FSLoginOrgPickerActivity.class, picker).setup().get().findViewById(R.id.orgListView);
        assertTrue(AppStart.runUntil(() -> orgs.getAdapter() != null, 10000));
        assertEquals("the pinned default, then Hope Fellowship's sub-organizations alone", List.of("default", "grace-church"), orgIDs(orgs));
        // The picker's result is handed back as if the user had chosen grace-church.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("orgID", "grace-church"));
        assertTrue("the picked organization is registered and its menu shown",
                AppStart.runUntil(() -> "grace-church".equals(OrganizationSettings.getOrganizationID()) && menuItem(main, "Sunday Sermons") != null, 10000));
    }

    private static List<String> orgIDs(ListView list)
    {
        List<String> ids = new ArrayList<>();
        // Only JSONObject items count, so adapter rows of other types are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof JSONObject)
                ids.add(((JSONObject) list.getAdapter().getItem(i)).optString("orgID"));
        return ids;
    }

    private static Activity startSignedIn()
    {
        Activity main = startMain();
        ContentSyncTest.signUpAndLogIn();
        // Sign-in counts as done once the organization is default and "Enter a Code" shows in the
        // menu.
        assertTrue(AppStart.runUntil(() -> "default".equals(OrganizationSettings.getOrganizationID()) && menuItem(main, "Enter a Code") != null, 10000));
        return main;
    }

    private static Activity startMain()
    {
        AppStart start = AppStart.start(60000);
        assertEquals(MainActivity.class, start.screen.getClass());
        Activity main = start.screen;
        // The outcome of this wait is not checked here; the tests look for the item themselves.
        AppStart.runUntil(() -> menuItem(main, "Reading Trackers") != null, 10000);
        // Pops every intent already started during launch, so later nextStarted calls see only
        // those caused by the test's clicks.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
        {
            // drop what the start opened besides the main screen
        }
        return main;
    }

    /** The grid item with this title, scrolled into view; null when the menu has none. */
    static View menuItem(Activity main, String title)
    {
        RecyclerView grid = main.findViewById(R.id.dynamic_menu_recycler_view);
        RecyclerView.Adapter<?> adapter = grid.getAdapter();
        if (adapter == null)
            return null;
        // Each position is scrolled into view and laid out before its title is read, since rows
        // off screen have no holder; the first row whose title matches exactly is returned.
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            RecyclerView.ViewHolder holder = holderAt(grid, i);
            TextView text = holder != null ? holder.itemView.findViewById(R.id.dynamic_menu_item_title_text_view) : null;
            if (text != null && title.contentEquals(text.getText()))
                return holder.itemView;
        }
        return null;
    }

    static RecyclerView.ViewHolder holderAt(RecyclerView list, int position)
    {
        // findViewHolderForAdapterPosition finds only children that have been laid out, so the
        // scroll is followed by a forced 480 by 800 measure and layout; the result can still be
        // null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static Intent nextStarted()
    {
        // Pops the application's next recorded activity start, or gives null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent waitForStarted(long timeout)
    {
        AtomicReference<Intent> started = new AtomicReference<>();
        // Each poll pops one intent and stops at the first that is not null; on timeout the result
        // is null.
        AppStart.runUntil(() -> {
            started.set(nextStarted());
            return started.get() != null;
        }, timeout);
        return started.get();
    }
}
