/*
 * Drives the Bible tab's PlayerFragment on a started MainActivity through stepping by verse,
 * chapter and book, the fast picker, the licence gate, the long-press verse actions and audio
 * playback. openBibleTab runs before each test: it taps the Bible tab, runs the main looper and
 * keeps the fragment's view in player, and close ends the process after each test. The helpers all
 * read from that view and run the main looper after each tap, so the screen has settled when a
 * test asserts. The playback tests swap in DeviceMediaPlayer and make every media source report
 * 3000 ms.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;
import java.util.List;

/** The Bible tab's reader and player. */
@RunWith(AppTestRunner.class)
public class PlayerFragmentTest
{
    @After
    public void close()
    {
        StartedApp.endProcess();
    }

    private MainActivity main;
    /**
     * The PlayerFragment's root view, found in openBibleTab. If no PlayerFragment is attached it
     * stays null and every helper fails.
     */
    private View player;

    @Before
    public void openBibleTab()
    {
        main = StartedApp.main(AppStart.launcherIntent());
        main.findViewById(R.id.main_tab_bible).performClick();
        // Runs the posted fragment work so the PlayerFragment is attached before the search below.
        ShadowLooper.idleMainLooper();
        // If several PlayerFragments were attached, the view of the last one in the list would be
        // kept.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PlayerFragment)
                player = f.requireView();
    }

    @Test
    public void showsTheChapterAndStepsThroughVersesChaptersAndBooks()
    {
        assertEquals("Genesis 1:1", position());
        // The test Bible's Genesis 1 has five verses, one row each; row 0 also carries the chapter
        // header.
        assertEquals(5, verses().getAdapter().getItemCount());
        assertEquals("In the beginning the heavens and the earth were made.", verseText(0));
        assertEquals("Genesis 1", rowText(0, R.id.player_verse_header_text_view));
        assertTrue(row(0).isSelected());

        tap(R.id.player_next_verse_button);
        assertEquals("Genesis 1:2", position());
        assertTrue(row(1).isSelected());
        // Positions are zero-based book, chapter and verse, so (0, 0, 1) is the "Genesis 1:2"
        // shown. The step is in UserSettings as soon as the tap's work has run.
        assertEquals(new BiblePosition(0, 0, 1), UserSettings.getObject("currentBiblePosition", BiblePosition.class));
        // Tapping row 4 moves to the fifth verse; the looper must run before the button text
        // changes.
        row(4).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Genesis 1:5", position());
        tap(R.id.player_next_verse_button);
        assertEquals("the last verse steps into the next chapter", "Genesis 2:1", position());
        tap(R.id.player_previous_verse_button);
        assertEquals("Genesis 1:5", position());

        // From Genesis 1:5 the first tap goes to Genesis 2:1 and the second to the next book's
        // first chapter, Psalms 1, which has six verses.
        tap(R.id.player_next_chapter_button);
        tap(R.id.player_next_chapter_button);
        assertEquals("Psalms 1:1", position());
        assertEquals(6, verses().getAdapter().getItemCount());
        tap(R.id.player_previous_chapter_button);
        assertEquals("Genesis 2:1", position());
        // Of two taps back from Genesis 2:1, the first reaches Genesis 1:1 and the second changes
        // nothing.
        tap(R.id.player_previous_chapter_button);
        tap(R.id.player_previous_chapter_button);
        assertEquals("nothing before the first chapter", "Genesis 1:1", position());
    }

    @Test
    public void fastPickerJumpsToTheChosenVerse()
    {
        player.findViewById(R.id.player_position_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FastPickerActivity.ACTION_JUMP_POSITION, pick.getAction());
        // The picker is started from the current position, Genesis 1:1.
        assertEquals(new BiblePosition(0, 0, 0), pick.getParcelableExtra(FastPickerActivity.POSITION_START));

        FastPickerActivity picker = StartedApp.open(FastPickerActivity.class, pick);
        // Book, then chapter, then verse; choosing the verse finishes the picker with RESULT_OK.
        tapText(picker, "Jn");
        tapText(picker, "2");
        tapText(picker, "3");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result Intent is handed back to main by hand through the shadow. Row 2 is
        // verse 3, since rows are zero-based.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("John 2:3", position());
        assertTrue(row(2).isSelected());
    }

    @Test
    public void aBibleThatNeedsALicenceOpensNeitherTextNorAudioWithoutOne()
    {
        // Marks the current Bible as needing a licence; none is held in this test.
        Library.manager().getCurrentBible().setRequiresLicense(true);

        player.findViewById(R.id.player_position_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The jump to (2, 1, 2) is refused with the licence dialog, and the reader keeps Genesis
        // 1:1.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(FastPickerActivity.POSITION_START, new BiblePosition(2, 1, 2)));
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.license_unavailable_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("the reader stays where it was", "Genesis 1:1", position());

        // Play is refused as well, showing the purchase prompt instead of starting playback.
        tap(R.id.player_play_button);
        assertEquals(main.getString(R.string.audio_purchase_required_generic_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse("nothing plays", Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void aLongPressBookmarksHighlightsAndAnnotatesVerses()
    {
        BiblePosition genesis11 = new BiblePosition(0, 0, 0);
        BiblePosition genesis12 = new BiblePosition(0, 0, 1);
        UserContentManager store = UserContentManager.manager();

        // A long press marks row 0 and shows the verse actions that verseAction looks up in main.
        row(0).performLongClick();
        // The bookmark editor is built from the started Intent, which carries the marked position.
        BookmarkEditorActivity bookmark = StartedApp.open(BookmarkEditorActivity.class, verseAction(R.id.action_player_verse_bookmark));
        assertEquals(genesis11, bookmark.getIntent().getParcelableExtra(BookmarkEditorActivity.POSITION));
        shadowOf(bookmark).clickMenuItem(R.id.action_user_content_editor_save);
        assertNotNull("saved without a note", store.getBookmark(genesis11));
        // The saved bookmark is listed under the Bookmarks content with its reference as its
        // title.
        assertEquals("Genesis 1:1", Screen.texts(Screen.openMyContent(main, "Bookmarks").requireView(), R.id.bookmark_card_title_text_view).get(0));
        // Back to the Bible tab so that row() reads the player again.
        Screen.tab(main, R.id.main_tab_bible);

        // two verses, one highlight: both rows take its colour
        row(0).performLongClick();
        // While verses are being chosen, a tap adds the row to the choice instead of moving the
        // reader.
        row(1).performClick();
        assertEquals("a tap while choosing keeps the mark", "Genesis 1:1", position());
        Intent highlight = verseAction(R.id.action_player_verse_highlight);
        // The highlight picker gets every chosen position, in the order chosen.
        assertEquals(List.of(genesis11, genesis12), highlight.getParcelableArrayListExtra(HighlightPickerActivity.POSITIONS));
        HighlightPickerActivity picker = StartedApp.open(HighlightPickerActivity.class, highlight);
        Screen.click(picker.findViewById(R.id.highlight_color_button_green));
        shadowOf(picker).clickMenuItem(R.id.action_user_content_editor_save);
        ShadowLooper.idleMainLooper();
        // The expected colour is resolved through the same Highlight mapping the app uses, then
        // compared with each row's background span.
        int green = main.getColor(Highlight.getHighlightColorResID(4));
        assertEquals(Integer.valueOf(green), highlightColour(0));
        assertEquals(Integer.valueOf(green), highlightColour(1));
        // Row 2 was not chosen, so its text has no background span.
        assertEquals(null, highlightColour(2));

        row(1).performLongClick();
        // A new long press on row 1 alone chooses only Genesis 1:2 for the note.
        UserNoteEditorActivity note = StartedApp.open(UserNoteEditorActivity.class, verseAction(R.id.action_player_verse_note));
        ((EditText) note.findViewById(R.id.user_note_editor_text_edit_text)).setText("Waters");
        shadowOf(note).clickMenuItem(R.id.action_user_content_editor_save);
        assertEquals("Waters", store.getUserNote(genesis12).text);
        // The runner recorded no crash during the whole sequence.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /** The host's part: a device's media player, which keeps playback parameters and plays any chapter for 3 s. */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer
    {
        /**
         * Starts as a fresh PlaybackParams, so getPlaybackParams never returns null, even before
         * the first set.
         */
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams()
        {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params)
        {
            // The stored object is what the next getPlaybackParams returns.
            this.params = params;
        }
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void playingMovesTheMarkAlongTheTimingMarks()
    {
        // Every data source reports 3000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tap(R.id.player_play_button);
        Host.serve();
        // The audio service is only looked for after Host.serve; the wait limit is 1000.
        AppStart.runUntil(() -> Host.service(AudioService.class) != null, 1000);
        // After 450 ms of playback the mark is on verse 2, and after 400 more, 850 in all, it is
        // on verse 3. This holds only if the chapter's timing marks put verse 3's start after 450
        // ms and no later than 850 ms.
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        assertEquals("Genesis 1:2", position());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals("Genesis 1:3", position());

        // A second tap on play pauses, and another second of looper time leaves the mark on verse
        // 3.
        tap(R.id.player_play_button);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("paused, the mark stays", "Genesis 1:3", position());
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void theEndOfTheLastChapterStopsThePlayer()
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        player.findViewById(R.id.player_position_button).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(FastPickerActivity.POSITION_START, new BiblePosition(3, 0, 3)));
        ShadowLooper.idleMainLooper();
        assertEquals("the Bible's last verse", "1 John 1:4", position());

        tap(R.id.player_play_button);
        Host.serve();
        AppStart.runUntil(() -> Host.service(AudioService.class) != null, 1000);
        // After 2500 ms, still inside the 3000 ms the chapter reports, playback has stopped and
        // the mark has neither moved nor restarted.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("1 John 1:4", position());
        assertFalse("the last verse does not play again", Host.service(AudioService.class).isPlaying());
    }

    private void tap(int id)
    {
        player.findViewById(id).performClick();
        // Running the looper after each click lets posted work finish before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    private String position()
    {
        // The position button's text is the reader's current reference, in the form "Book
        // chapter:verse".
        return ((Button) player.findViewById(R.id.player_position_button)).getText().toString();
    }

    private RecyclerView verses()
    {
        return player.findViewById(R.id.player_verses_recycler_view);
    }

    private View row(int index)
    {
        // Scrolling first and then running the looper makes the RecyclerView bind a holder for the
        // index even when that row was off screen. A row that is still unbound fails the
        // assertion.
        verses().scrollToPosition(index);
        ShadowLooper.idleMainLooper();
        RecyclerView.ViewHolder holder = verses().findViewHolderForAdapterPosition(index);
        assertNotNull("row " + index + " is not shown", holder);
        return holder.itemView;
    }

    /** Taps an action of the verses chosen by a long-press; returns the screen it starts. */
    private Intent verseAction(int id)
    {
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // Returns the next Intent that main started, or null; the activity itself is not launched.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The colour the verse text of a row is highlighted in, or null. */
    private Integer highlightColour(int index)
    {
        CharSequence text = ((TextView) row(index).findViewById(R.id.player_verse_text_view)).getText();
        // Text that is not Spanned has no spans and gives null; when there are several spans, only
        // the first counts.
        BackgroundColorSpan[] spans = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class) : new BackgroundColorSpan[0];
        return spans.length > 0 ? spans[0].getBackgroundColor() : null;
    }

    private String rowText(int index, int id)
    {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private String verseText(int index)
    {
        return rowText(index, R.id.player_verse_text_view);
    }

    private static void tapText(Activity activity, String text)
    {
        // Searches the whole window for TextViews whose text equals the label. Any count other
        // than one match fails, so a label shared by two cells cannot be tapped by mistake.
        List<View> found = Screen.views(activity.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertEquals("cells showing \"" + text + "\"", 1, found.size());
        Screen.click(found.get(0));
    }
}
