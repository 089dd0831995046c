/*
 * Checks what the start screen does before anything else is shown: it builds the managers, loads
 * the current Bible, starts a stack of screens and then finishes. launch collects the started
 * intents so that each test can compare class names from bottom to top. On first run the language
 * is chosen through LanguageSelectorActivity, followed by a restart of InitActivity. A fixed build
 * setting, changed here through reflection on AppSettings, puts the login screen between main and
 * guide. StartedApp.endProcess runs after every test, before the next one launches.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.identity.IdentityLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The start screen builds the managers, then stacks main, login and guide as needed. */
@RunWith(AppTestRunner.class)
public class InitActivityTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    @Test
    public void firstInstallStacksGuideOverMainWithBibleLoaded()
    {
        // On a first install with the sample Bible, main is asked to run updates through
        // DO_UPDATES, and the guide is stacked over it.
        List<Intent> stack = launch(AppStart.launcherIntent());

        assertEquals(List.of(MainActivity.class.getName(), GuideActivity.class.getName()), classes(stack));
        assertTrue(stack.get(0).getBooleanExtra(MainActivity.DO_UPDATES, false));
        // The sample Bible has four books and is saved as the current Bible under "currentBible".
        assertEquals("sample", Library.manager().getCurrentBible().getIdentifier());
        assertEquals(4, Library.manager().getCurrentBible().getBooks().size());
        assertEquals("sample", UserSettings.getString("currentBible"));
    }

    @Test
    public void firstRunAsksForLanguageThenRestartsInIt()
    {
        // With no preferred language set, the start screen asks for one and waits for the result
        // instead of finishing.
        UserSettings.removeSetting("preferredLanguage");
        InitActivity init = Robolectric.buildActivity(InitActivity.class, AppStart.launcherIntent()).setup().get();
        Intent ask = shadowOf(init).getNextStartedActivityForResult().intent;
        assertEquals(LanguageSelectorActivity.class.getName(), ask.getComponent().getClassName());
        // With CAN_CANCEL false the selector can't be left: back does nothing, and select stays
        // disabled until a row is picked.
        assertFalse(ask.getBooleanExtra(LanguageSelectorActivity.CAN_CANCEL, true));
        assertFalse(init.isFinishing());

        LanguageSelectorActivity selector = Robolectric.buildActivity(LanguageSelectorActivity.class, ask).setup().get();
        assertFalse(selector.findViewById(R.id.select_button).isEnabled());
        selector.getOnBackPressedDispatcher().onBackPressed();
        assertFalse("no way out without a language", selector.isFinishing());

        RecyclerView languages = selector.findViewById(R.id.recycler_view);
        // Three languages are offered. Position 2 is picked and then confirmed in a dialog, after
        // which the selector finishes with RESULT_OK.
        assertEquals(3, languages.getAdapter().getItemCount());
        languages.findViewHolderForAdapterPosition(2).itemView.performClick();
        selector.findViewById(R.id.select_button).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());

        // Robolectric does not pass results between activities, so the selector's result is handed
        // to the start screen directly.
        shadowOf(init).receiveResult(ask, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        // The pick at position 2 set the preferred locale to English. The start screen then
        // restarts itself with "new_app_language" set to "en" and finishes.
        assertEquals(Locale.ENGLISH, UserSettings.getPreferredLocale());
        assertTrue(init.isFinishing());
        Intent restart = shadowOf(init).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("en", restart.getStringExtra("new_app_language"));

        // The restart runs the normal launch, and the language extra is passed on to main.
        List<Intent> stack = launch(restart);
        assertEquals(List.of(MainActivity.class.getName(), GuideActivity.class.getName()), classes(stack));
        assertEquals("en", stack.get(0).getStringExtra("new_app_language"));
    }

    @Test
    public void loginRequiredStacksLoginBetweenMainAndGuide() throws Exception
    {
        // Turns on the login requirement by writing into AppSettings's static map before the
        // launch reads it.
        appSettings().put("loginrequiretouseapp", true);

        List<Intent> stack = launch(AppStart.launcherIntent());

        assertEquals(List.of(MainActivity.class.getName(), IdentityLoginActivity.class.getName(), GuideActivity.class.getName()),
                classes(stack));
    }

    /** Starts InitActivity and returns the screens it stacks, bottom first. */
    private static List<Intent> launch(Intent intent)
    {
        // Drains intents left over from earlier starts, so that only this launch's intents are
        // collected.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
            ;
        InitActivity init = Robolectric.buildActivity(InitActivity.class, intent).setup().get();
        // Setup only begins the start work; the test polls for up to 60000 ms until the screen
        // finishes after starting its stack.
        assertTrue(AppStart.runUntil(init::isFinishing, 60000));
        List<Intent> stack = new ArrayList<>();
        // Each intent is put at the front, which reverses the order in which they are read, so the
        // list comes out bottom first as callers expect.
        for (Intent i = shadowOf(init).getNextStartedActivity(); i != null; i = shadowOf(init).getNextStartedActivity())
            stack.add(0, i);
        return stack;
    }

    private static List<String> classes(List<Intent> intents)
    {
        List<String> names = new ArrayList<>();
        for (Intent i : intents)
            names.add(i.getComponent().getClassName());
        return names;
    }

    /** The build's fixed settings; a test stands in for a build that requires login. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> appSettings() throws Exception
    {
        // AppSettings keeps its fixed settings in a private static "settings" field, which is read
        // through reflection with a null receiver.
        Field field = AppSettings.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(null);
    }
}
