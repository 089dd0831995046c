/*
 * Starts the app, replaces the default organization's dynamic menu with MENU, and checks item by
 * item what the home screen shows and what each tap starts. Activities the app starts are not run.
 * Each one's Intent is taken in order from the application shadow's queue through nextStarted, so
 * the queue is emptied before MENU goes in, and every later read belongs to one step. MENU reaches
 * the screen only after it is stored, the organization is reset and "UserOrgUpdatedNotification"
 * is broadcast, in that order.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.FeedbackActivity;
import com.jalrafen.audiobible.activity.LoginActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.widget.BannerRotatorView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rules of the home menu: which items and banners show, and what gates an action (login, purchase, date, enabled). */
@RunWith(AppTestRunner.class)
public class MenuRulesTest
{
    /** "promotion." skus are judged by ownership alone (any other counts as owned while the Bible needs no licence). */
    private static final String MENU = "{\"layout\": \"default\","
            + "\"banners\": [{\"image\": \"https://content.example/images/gold.png\", \"action\": \"feedback\", \"show-if-owned\": \"promotion.gold\"},"
            + "  {\"image\": \"https://content.example/images/all.png\", \"action\": \"feedback\"}],"
            + "\"autoActions\": [{\"autoActionId\": \"welcome\", \"title\": \"Welcome\", \"action\": \"web\", \"value\": \"https://content.example/pages/help.html\"}],"
            + "\"sections\": [{\"title\": \"Rules\", \"buttons\": ["
            + "  {\"title\": \"Gold only\", \"action\": \"feedback\", \"show-if-owned\": \"promotion.gold\"},"
            + "  {\"title\": \"Not for gold\", \"action\": \"feedback\", \"hide-if-owned\": \"promotion.gold\"},"
            + "  {\"title\": \"Members\", \"action\": \"feedback\", \"login-required\": true},"
            + "  {\"title\": \"Soon\", \"action\": \"feedback\", \"item_active_after_date\": \"2999-01-01T00:00:00\", \"item_active_after_date_msg\": \"Opens in 2999\"},"
            + "  {\"title\": \"Off\", \"action\": \"feedback\", \"enabled\": false},"
            + "  {\"title\": \"Paid\", \"action\": \"web\", \"requiredsku\": \"promotion.gold\", \"auth-success-action\": \"feedback\","
            + "   \"auth-fail-action\": \"web\", \"auth-fail-value\": \"https://content.example/pages/buy.html\"}]}]}";

    /** What the first use of OrganizationSettings does in a new process (its statics outlive a test here). */
    @Before
    public void newProcess()
    {
        OrganizationSettings.revertToEmbeddedDefaultOrg();
        OrganizationSettings.resetToDefaultOrg();
    }

    @Test
    public void itemsShowAndActAsTheirRulesSay()
    {
        Activity main = AppStart.start(60000).screen;
        // Waiting for an item of the stock menu means the first build is done before MENU is
        // installed.
        AppStart.runUntil(() -> HomeMenuTest.menuItem(main, "Reading Trackers") != null, 10000);
        // Empties the started-activity queue. The loop body is empty because nextStarted itself
        // removes each Intent it returns.
        while (nextStarted() != null)
        {
            // drop what the start opened besides the main screen
        }
        // MENU is stored first and the reset then applies it to the current organization; the
        // broadcast afterwards is what the screen reacts to.
        OrganizationSettings.setOrganizationDefaultDynamicMenu(MENU);
        OrganizationSettings.resetToDefaultOrg();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("UserOrgUpdatedNotification"));
        // "Members" exists only in MENU, so its appearance shows the screen was rebuilt from it.
        AppStart.runUntil(() -> HomeMenuTest.menuItem(main, "Members") != null, 5000);

        // The first Intent after the rebuild comes from the "welcome" auto action: it opens
        // WebActivity and carries the entry's title as the "title" extra.
        Intent welcome = nextStarted();
        assertEquals("the auto action runs once", WebActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("Welcome", welcome.getStringExtra("title"));
        // A second update broadcast, followed by 300 of idle running, must start nothing, so an
        // auto action that already ran is not run again.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("UserOrgUpdatedNotification"));
        AppStart.runUntil(() -> false, 300);
        assertNull(nextStarted());

        // With nothing owned, "Gold only" (show-if-owned) is absent and "Not for gold"
        // (hide-if-owned) is present.
        assertNull("nothing is owned: an item for owners is hidden", HomeMenuTest.menuItem(main, "Gold only"));
        assertNotNull(HomeMenuTest.menuItem(main, "Not for gold"));
        RecyclerView grid = main.findViewById(R.id.dynamic_menu_recycler_view);
        // Row 0 holds the banner rotator. Of the two banners only the one without show-if-owned is
        // kept, so the count is 1.
        assertEquals(1, ((BannerRotatorView) HomeMenuTest.holderAt(grid, 0).itemView.findViewById(R.id.dynamic_menu_banner_rotator)).getBannerCount());

        HomeMenuTest.menuItem(main, "Members").performClick();
        // The item's feedback action is not started; the only Intent queued is LoginActivity.
        assertEquals("a signed-out user signs in first", LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        HomeMenuTest.menuItem(main, "Soon").performClick();
        // Before item_active_after_date, a tap shows item_active_after_date_msg in a dialog and
        // starts nothing.
        assertEquals("Opens in 2999", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(nextStarted());

        View off = HomeMenuTest.menuItem(main, "Off");
        // An item with enabled set to false is drawn at 0.25 alpha, compared within 0.001.
        assertEquals(0.25f, off.getAlpha(), 0.001);
        assertTrue("a disabled item takes no tap", !off.hasOnClickListeners());

        HomeMenuTest.menuItem(main, "Paid").performClick();
        Intent fail = null;
        // The Paid item's Intent is not in the queue right after the tap. The loop runs the app in
        // steps of 50 and checks the queue until an Intent arrives or 5000 ms of wall-clock time
        // pass; on timeout, fail stays null and the next assertion fails.
        for (long end = System.currentTimeMillis() + 5000; fail == null && System.currentTimeMillis() < end; )
        {
            AppStart.runUntil(() -> false, 50);
            fail = nextStarted();
        }
        assertNotNull("an item not owned runs its auth-fail action", fail);
        assertEquals(WebActivity.class.getName(), fail.getComponent().getClassName());
        // Only the prefix of the "url" extra is checked, so text appended to auth-fail-value still
        // passes.
        assertTrue(fail.getStringExtra("url").startsWith("https://content.example/pages/buy.html"));

        ((BannerRotatorView) HomeMenuTest.holderAt(grid, 0).itemView.findViewById(R.id.dynamic_menu_banner_rotator)).getChildAt(0).performClick();
        // The kept banner's action is feedback, so tapping the rotator's first child starts
        // FeedbackActivity.
        assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static Intent nextStarted()
    {
        // Removes and returns the oldest Intent the application was asked to start, or null when
        // none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
