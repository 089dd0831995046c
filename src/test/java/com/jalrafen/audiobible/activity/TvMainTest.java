/*
 * Tests the Bible tab of the TV main screen. It covers stepping by verse and chapter with the
 * on-screen buttons and the remote's media keys, leaving the app with back, and the fast picker
 * that jumps to a chosen verse. The shown position is compared as "Book chapter : verse" text. The
 * stored position is a BiblePosition of zero-based book, chapter and verse indices, so Genesis 1 :
 * 5 is (0, 0, 4).
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.TvScreens.press;
import static com.jalrafen.audiobible.activity.TvScreens.pressText;
import static com.jalrafen.audiobible.activity.TvScreens.text;
import static com.jalrafen.audiobible.activity.MediaScreens.texts;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;


import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;


@RunWith(AppTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvMainTest
{
    /**
     * Starts the TV app and switches to the Bible tab. It then waits until at least one verse is
     * shown, because the verses load asynchronously.
     */
    private static TvMainActivity openBible()
    {
        TvMainActivity main = TvScreens.startTv();
        press(main, R.id.tv_main_bible_button);
        waitFor("the verses", () -> !texts(main, R.id.tv_bible_verse_text_view).isEmpty());
        return main;
    }

    @Test
    public void bibleTabReadsAndStepsThroughTheCurrentBible()
    {
        TvMainActivity main = openBible();
        assertTrue(main.findViewById(R.id.tv_main_bible_button).isSelected());
        assertEquals("Genesis 1 : 1", text(main, R.id.tv_bible_position_button));
        assertTrue(texts(main, R.id.tv_bible_verse_text_view).get(0).contains("In the beginning"));

        // Next verse moves from 1 : 1 to 1 : 2. Next chapter then moves to verse 1 of the
        // following chapter.
        press(main, R.id.tv_bible_next_verse_button);
        assertEquals("Genesis 1 : 2", text(main, R.id.tv_bible_position_button));
        press(main, R.id.tv_bible_next_chapter_button);
        assertEquals("Genesis 2 : 1", text(main, R.id.tv_bible_position_button));
        press(main, R.id.tv_bible_previous_verse_button);
        // Stepping back one verse from 2 : 1 lands on verse 5, the last verse of chapter 1 in the
        // sample Bible.
        assertEquals("Genesis 1 : 5", text(main, R.id.tv_bible_position_button));
        // The position stored in user settings matches the one shown on screen.
        BiblePosition stored = UserSettings.getObject("currentBiblePosition", BiblePosition.class);
        assertEquals(new BiblePosition(0, 0, 4), stored);
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /**
     * Sends a full key press, down then up, to the activity. It then runs the loop for 100 ms so
     * that the key's handling can finish before the next check.
     */
    private static void key(TvMainActivity main, int code)
    {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppStart.runUntil(() -> false, 100);
    }

    @Test
    public void remoteMediaKeysStepVersesAndBackLeavesFromTheTabs()
    {
        TvMainActivity main = openBible();
        key(main, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(main, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        // Two fast-forwards from 1 : 1 move two verses on, and one rewind moves one verse back.
        assertEquals("Genesis 1 : 3", text(main, R.id.tv_bible_position_button));
        key(main, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("Genesis 1 : 2", text(main, R.id.tv_bible_position_button));

        // Focus rests on the Bible tab button, and from there back closes the main screen.
        assertTrue(main.findViewById(R.id.tv_main_bible_button).isFocused());
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void fastPickerJumpsTheReader()
    {
        TvMainActivity main = openBible();
        press(main, R.id.tv_bible_position_button);
        // The picker is started for a result. peek keeps the request queued, so receiveResult can
        // match it later.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(TvFastPickerActivity.class.getName(), pick.getComponent().getClassName());

        TvFastPickerActivity picker = Robolectric.buildActivity(TvFastPickerActivity.class, pick).setup().visible().get();
        assertEquals("Sample Bible", text(picker, R.id.tv_fast_picker_title_text_view));
        // A pick goes book, then chapter, then verse, and the title follows each choice.
        pressText(picker, "Jn");
        assertEquals("John", text(picker, R.id.tv_fast_picker_title_text_view));
        pressText(picker, "2");
        assertEquals("John 2", text(picker, R.id.tv_fast_picker_title_text_view));
        pressText(picker, "3");
        // Choosing the verse completes the pick, and the picker finishes with RESULT_OK.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // In the sample Bible, John is book index 2, and chapter 2, verse 3 are indices 1 and 2.
        assertEquals(new BiblePosition(2, 1, 2), result.getParcelableExtra("positionStart"));

        // Hands the picker's result back to the main screen, as the system would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, result);
        waitFor("the picked verse", () -> text(main, R.id.tv_bible_position_button).equals("John 2 : 3"));
        assertEquals("On the third day there was a wedding in the town.", texts(main, R.id.tv_bible_verse_text_view).get(0));
    }
}
