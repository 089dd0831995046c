/*
 * Drives the general settings screen end to end under Robolectric. Setup marks every external
 * files directory as mounted, starts the app and adds a UserSettingsFragment over the main
 * screen's content view; teardown removes it and resets the night mode. Each test clicks a
 * preference, takes the intent the main screen recorded, builds that picker or dialog screen from
 * it, acts on it and closes it. It then reads both the stored value through UserSettings and what
 * the settings rows show. The helpers share the fields main and settings, which the dark-mode step
 * replaces with the recreated screen, so helpers called afterwards work on the new one.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.AppearancePickerActivity;
import com.jalrafen.audiobible.activity.ColorPickerActivity;
import com.jalrafen.audiobible.activity.FontPickerActivity;
import com.jalrafen.audiobible.activity.IndicatorStylePickerActivity;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * The general settings. Nothing in the app hosts UserSettingsFragment, so it is shown here on top
 * of the main screen; each picker opens from the intent the fragment starts.
 */
@RunWith(AppTestRunner.class)
public class UserSettingsFragmentTest
{
    /**
     * The screen the fragment sits on; reassigned when a night mode change recreates it, so no
     * local copy taken before that step stays valid.
     */
    private FragmentActivity main;
    private UserSettingsFragment settings;

    @Before
    public void showSettings() throws Exception
    {
        // Runs before the app starts, so a night mode change later in this test recreates only
        // this test's screens.
        forgetEarlierScreens();
        // a phone with a memory card beside its internal storage
        for (File dir : RuntimeEnvironment.getApplication().getExternalFilesDirs(null))
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        // Cast because adding the fragment needs the support fragment manager.
        main = (FragmentActivity) AppStart.start(60000).screen;
        settings = new UserSettingsFragment();
        // commitNow attaches the fragment synchronously, so its preferences can be found as soon
        // as setup returns; android.R.id.content places it over the main screen's own views.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        idle();
    }

    /**
     * Leaves nothing behind for later tests: the night mode is process-wide (the next start would
     * recreate these screens), and the settings screen would go on hearing settings changes.
     */
    @After
    public void closeSettings()
    {
        main.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // FOLLOW_SYSTEM is restored here because the dark-mode step sets MODE_NIGHT_YES and never
        // sets it back.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        idle();
    }

    @Test
    public void pickersSaveTheirChoiceAndSettingsShowIt()
    {
        // Default before any choice: size 16 and the sans-serif face, shown together in one
        // summary.
        assertEquals("16pt, " + main.getString(R.string.font_picker_sans_serif), summary("font"));
        // The size label is read straight after setProgress: progress 10 shows as text size 20,
        // the same 20 the summary later shows as 20pt.
        ActivityController<FontPickerActivity> font = open(FontPickerActivity.class, click("font"));
        ((SeekBar) font.get().findViewById(R.id.font_picker_size_seek_bar)).setProgress(10);
        assertEquals("Text size: 20", ((TextView) font.get().findViewById(R.id.font_picker_size_text_view)).getText().toString());
        Screen.visibleText(font.get().findViewById(R.id.font_picker_font_group), main.getString(R.string.font_picker_serif)).performClick();
        // The stored font and summary are checked only after close(), since the picker saves as it
        // closes.
        close(font);
        assertEquals("serif", UserSettings.getString("font"));
        assertEquals("20pt, " + main.getString(R.string.font_picker_serif), summary("font"));

        ActivityController<IndicatorStylePickerActivity> style = open(IndicatorStylePickerActivity.class, click("currentVerseIndicatorStyle"));
        style.get().findViewById(R.id.indicator_style_picker_underline_button).performClick();
        close(style);
        // The underline button stores the integer 2 under currentVerseIndicatorStyle, and the
        // summary shows the matching label.
        assertEquals(2, UserSettings.getInt("currentVerseIndicatorStyle"));
        assertEquals(main.getString(R.string.underline), summary("currentVerseIndicatorStyle"));

        // The colour picker learns which setting to write from COLOR_PROPERTY_KEY, and its title
        // comes from the text colour preference.
        Intent colorIntent = click("textColor");
        assertEquals("textColor", colorIntent.getStringExtra(ColorPickerActivity.COLOR_PROPERTY_KEY));
        ActivityController<ColorPickerActivity> color = open(ColorPickerActivity.class, colorIntent);
        assertEquals(main.getString(R.string.user_settings_text_category_text_color), color.get().getTitle().toString());
        color.get().findViewById(R.id.color_picker_color_button_blue).performClick();
        close(color);
        int blue = main.getColor(R.color.blue_color);
        assertEquals(blue, UserSettings.getInt("textColor"));
        // row() lays out the list so the swatch in this preference's row exists; its ColorDrawable
        // must carry the stored blue.
        assertEquals(blue, ((ColorDrawable) row("textColor").findViewById(R.id.preference_color_indicator).getBackground()).getColor());

        ActivityController<ColorPickerActivity> background = open(ColorPickerActivity.class, click("textBackgroundColor"));
        // For the background colour the standard palette is hidden, and the current cream value
        // starts checked.
        assertEquals(View.GONE, background.get().findViewById(R.id.color_picker_standard_color_container).getVisibility());
        assertTrue(((Checkable) background.get().findViewById(R.id.color_picker_color_button_cn_cream)).isChecked());
        background.get().findViewById(R.id.color_picker_color_button_cn_green).performClick();
        close(background);
        assertEquals(main.getColor(R.color.cn_green_color), UserSettings.getInt("textBackgroundColor"));

        // A one-element array lets the lambda hand the recreated screen out; the callback runs on
        // every resumed activity and keeps only those of main's class.
        FragmentActivity[] recreated = new FragmentActivity[1];
        main.getApplication().registerActivityLifecycleCallbacks(new ActivityResumed(a -> {
            if (a.getClass() == main.getClass())
                recreated[0] = (FragmentActivity) a;
        }));
        ActivityController<AppearancePickerActivity> appearance = open(AppearancePickerActivity.class, click("appearance"));
        appearance.get().findViewById(R.id.appearance_picker_dark_button).performClick();
        idle();
        close(appearance);
        // Choosing dark changes the night mode, which destroys main; the test then waits, within
        // runUntil's limit of 5000, for a live screen of the same class whose content fragment is
        // back.
        assertTrue("the app did not turn dark", main.isDestroyed());
        assertTrue(AppStart.runUntil(() -> recreated[0] != null && !recreated[0].isDestroyed()
                && recreated[0].getSupportFragmentManager().findFragmentById(android.R.id.content) != null, 5000));
        // From here every helper works on the recreated screen and its restored fragment, not the
        // one setup added.
        main = recreated[0];
        settings = (UserSettingsFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(AppearanceStyle.DARK, UserSettings.getObject("appearance", AppearanceStyle.class));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(main.getString(R.string.appearance_dark), summary("appearance"));
        // In dark mode the text colour preference is disabled.
        assertFalse("colours are fixed in dark mode", settings.findPreference("textColor").isEnabled());

        // After reset the font reads Sans-Serif, spelled differently from the serif value the
        // picker stored, and the appearance is SYSTEM again, which re-enables the colour
        // preference.
        settings.findPreference("resetTextSettings").performClick();
        idle();
        assertEquals("Sans-Serif", UserSettings.getString("font"));
        assertEquals(AppearanceStyle.SYSTEM, UserSettings.getObject("appearance", AppearanceStyle.class));
        assertTrue(settings.findPreference("textColor").isEnabled());
    }

    @Test
    public void leavingAColorPickerKeepsAColorOutsideItsPalette()
    {
        // the default text colour is none of the picker's colours; looking at them changes nothing
        int textColor = UserSettings.getInt("textColor");
        assertEquals(main.getColor(R.color.default_verse_text_color), textColor);
        // Opened and closed without a click; the save on close must leave a colour that is not in
        // the palette unchanged.
        close(open(ColorPickerActivity.class, click("textColor")));
        assertEquals(textColor, UserSettings.getInt("textColor"));
    }

    @Test
    public void chosenLanguageIsStoredAndTheAppRestarts()
    {
        Locale before = UserSettings.getPreferredLocale();
        // The language preference starts its selector for a result, so the intent is read from the
        // for-result queue rather than through click().
        settings.findPreference("preferredLanguage").performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity selector = open(LanguageSelectorActivity.class, request).get();
        RecyclerView languages = selector.findViewById(R.id.recycler_view);
        View english = null;
        // Scans the rows bound so far; English matches by the start of its English display name,
        // so a label with more text after it still counts.
        for (int i = 0; i < languages.getChildCount(); i++)
        {
            TextView label = languages.getChildAt(i).findViewById(R.id.text_view);
            if (label.getText().toString().startsWith(Locale.ENGLISH.getDisplayName(Locale.ENGLISH)))
                english = languages.getChildAt(i);
        }
        assertNotNull("English is not offered", english);
        english.performClick();
        selector.findViewById(R.id.select_button).performClick();
        idle();
        // Selecting asks for confirmation in an AppCompat dialog, not the framework AlertDialog
        // that press() casts to.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(selector.isFinishing());

        // The selector's result is handed to main by hand, with the code and data the selector set
        // when it finished.
        shadowOf(main).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle();
        assertEquals("en", UserSettings.getPreferredLocale().toLanguageTag());
        // The previous locale keeps the one in force before the change.
        assertEquals(before, UserSettings.getPreviousLocale());
        // The restart is read from the application's queue, not from main's.
        Intent restart = shadowOf(main.getApplication()).getNextStartedActivity();
        assertNotNull("the app did not restart", restart);
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void audioQualityChangeAsksThenDeletesDownloadedAudio() throws Exception
    {
        // Writes three bytes at the first chapter's audio path, so there is a downloaded file that
        // the quality change can delete.
        Chapter chapter = Library.manager().getCurrentBible().getTestaments().get(0).getBooks().get(0).getChapters().get(0);
        File audio = new File(chapter.getAudioFile());
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[] {1, 2, 3});
        CheckBoxPreference quality = settings.findPreference("useHighQualityAudio");
        // High quality starts ticked.
        assertTrue(quality.isChecked());

        // Unticking asks first; the negative button leaves the box, the setting and the file as
        // they were.
        quality.performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(quality.isChecked());
        assertTrue(UserSettings.getBoolean("useHighQualityAudio"));
        assertTrue(audio.exists());

        quality.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.standard_quality_prompt), shadowOf(ask).getMessage().toString());
        // Confirming turns the setting off and deletes the file; the test waits, within 10000, for
        // the box to untick rather than idling once.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppStart.runUntil(() -> !quality.isChecked(), 10000));
        assertFalse(UserSettings.getBoolean("useHighQualityAudio"));
        assertFalse(audio.exists());

        // Keeping the screen on shows up as FLAG_KEEP_SCREEN_ON on main's window.
        settings.findPreference("disableAutoScreenLock").performClick();
        idle();
        assertTrue(UserSettings.getBoolean("disableAutoScreenLock"));
        assertTrue("the screen is kept on", (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void storageMoveCopiesUserDataAndRestarts() throws Exception
    {
        ListPreference storage = settings.findPreference("storageLocation");
        // Present because setup mounted every external files directory, giving internal storage
        // and a memory card.
        assertNotNull("two storage locations offer a choice", storage);
        assertEquals(main.getString(R.string.storage_type_internal), storage.getSummary().toString());
        String internal = main.getFilesDir().getAbsolutePath();
        // A file under user_content in internal storage must arrive under the same relative path
        // at the new location.
        File note = new File(internal, "user_content/moved.txt");
        note.getParentFile().mkdirs();
        Files.writeString(note.toPath(), "kept");

        storage.performClick();
        idle();
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, the external location; its entry value is read later as
        // the expected new path.
        choice.getListView().performItemClick(null, 1, 1);
        idle();
        // Confirms the move, then waits for the app to restart into InitActivity.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue("the app did not restart",
                AppStart.runUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null, 10000));
        assertEquals(InitActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());

        String external = String.valueOf(storage.getEntryValues()[1]);
        assertEquals(external, UserSettings.getString("storageLocation"));
        assertEquals("kept", Files.readString(new File(external, "user_content/moved.txt").toPath()));
    }

    // ------------------------------------------------------------------ helpers

    private static void idle()
    {
        // Calls runUntil with a condition that is already true and a limit of 0, so it waits for
        // nothing; each step calls it so queued work gets its turn before the next check.
        AppStart.runUntil(() -> true, 0);
    }

    /**
     * AppCompat keeps the screens of earlier tests, which are never destroyed, in a process-wide
     * list, and a night mode change would recreate them with their finished application. On a
     * device they died with their process.
     */
    private static void forgetEarlierScreens() throws Exception
    {
        // Reads AppCompatDelegate's private static field by reflection; if the field is absent,
        // getDeclaredField throws NoSuchFieldException and setup fails.
        Field screens = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        screens.setAccessible(true);
        ((Collection<?>) screens.get(null)).clear();
    }

    /** Clicks the preference and returns the screen it started. */
    private Intent click(String key)
    {
        settings.findPreference(key).performClick();
        // getNextStartedActivity takes the intent off main's queue, so each intent is read once
        // and a later click sees only its own.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull(key + " opened nothing", started);
        return started;
    }

    private String summary(String key)
    {
        Preference preference = settings.findPreference(key);
        // String.valueOf turns a null summary into the text null instead of throwing.
        return String.valueOf(preference.getSummary());
    }

    /** The list row of the preference with this key. */
    private View row(String key)
    {
        RecyclerView list = settings.getListView();
        String title = String.valueOf(settings.findPreference(key).getTitle());
        // The list is measured and laid out at exactly 1080 by 20000, so rows far down are bound
        // too and can be searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        View row = Screen.visibleText(list, title);
        assertNotNull("no row " + title, row);
        // visibleText can return a view inside the row; climbing parents up to the list's direct
        // child gives the whole row.
        while (row.getParent() != list)
            row = (View) row.getParent();
        return row;
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent)
    {
        // setup() takes the screen through create, start, resume and visible before it is used.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller;
    }

    /** Leaves the screen as Back does; pickers save when they close. */
    private static void close(ActivityController<? extends Activity> controller)
    {
        // finish() comes before pause, so the picker knows it is finishing as it goes through
        // pause, stop and destroy, as it would after Back.
        controller.get().finish();
        controller.pause().stop().destroy();
        idle();
    }

    /**
     * Casts the latest dialog to the framework AlertDialog, so tests click AppCompat dialogs
     * directly instead.
     */
    private static void press(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * Lifecycle listener that passes only resumes to the consumer; every other callback does
     * nothing.
     */
    private static final class ActivityResumed implements Application.ActivityLifecycleCallbacks
    {
        private final Consumer<Activity> resumed;

        ActivityResumed(Consumer<Activity> resumed) { this.resumed = resumed; }
        public void onActivityCreated(Activity a, Bundle state) { }
        public void onActivityStarted(Activity a) { }
        public void onActivityResumed(Activity a) { resumed.accept(a); }
        public void onActivityPaused(Activity a) { }
        public void onActivityStopped(Activity a) { }
        public void onActivitySaveInstanceState(Activity a, Bundle state) { }
        public void onActivityDestroyed(Activity a) { }
    }
}
