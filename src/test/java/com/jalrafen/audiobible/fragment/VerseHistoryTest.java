package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(AppTestRunner.class)
public class VerseHistoryTest
{
    @Test
    public void jumpsAreListedAndReopened() throws Exception
    {
        // a reading plan entry left by an earlier run
        File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history/history.txt");
        history.getParentFile().mkdirs();
        Files.writeString(history.toPath(), "<entries><entry><biblePosition>0,0,0</biblePosition><playlist>plan-7</playlist>"
                + "<playlistSection>1</playlistSection><playlistVerse>2</playlistVerse></entry></entries>");
        MainActivity main = Screen.startMain();
        Screen.deliver(jump(new BiblePosition(2, 0, 2)));
        Screen.deliver(jump(new BiblePosition(1, 0, 1)));

        View list = Screen.openMyContent(main, "History").requireView();
        assertEquals(List.of("Psalms 1:2", "John 1:3", "Genesis 1:1"), Screen.texts(list, R.id.history_card_title_text_view));
        assertTrue(Screen.texts(list, R.id.history_card_description_text_view).get(1).contains("Through the Word all things were made."));
        assertEquals(List.of("", "", "plan-7"), Screen.texts(list, R.id.history_card_playlist_name_text_view));

        // an entry reopens the reader there, and becomes the newest
        Screen.click(Screen.visibleText(list, "John 1:3"));
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(new BiblePosition(2, 0, 2), again.getParcelableExtra(MainActivity.POSITION_START));
        Screen.deliver(again);
        Screen.visibleText(main, "John 1:3");
        assertTrue(Files.readString(history.toPath()).indexOf("2,0,2") < Files.readString(history.toPath()).indexOf("1,0,1"));

        // a reading plan entry reopens the plan at its section and verse
        Screen.tab(main, R.id.main_tab_user_content);
        Screen.click(Screen.visibleText(list, "Genesis 1:1"));
        Intent plan = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NEW_PLAYLIST, plan.getAction());
        assertEquals("plan-7", plan.getStringExtra(MainActivity.PLAYLIST_UUID));
        assertEquals(1, plan.getIntExtra(MainActivity.PLAYLIST_SECTION, -1));
        assertEquals(2, plan.getIntExtra(MainActivity.PLAYLIST_SECTION_ITEM, -1));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static Intent jump(BiblePosition position)
    {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra(MainActivity.POSITION_START, position);
    }
}
