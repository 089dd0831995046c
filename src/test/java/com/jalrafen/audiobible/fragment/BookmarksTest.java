/*
 * Runs the bookmarks list under the main screen from start to end. Two bookmarks are stored and
 * the list is sorted both ways. One card is deleted and restored with undo, then deleted for good.
 * The remaining note is edited in BookmarkEditorActivity, and a tap on its card sends an intent
 * that is handed to the main screen to show the verse. The Screen helpers open screens, press card
 * buttons, read text and wait.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.IntentCompat;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class BookmarksTest
{
    private static final BiblePosition GENESIS_1_1 = new BiblePosition(0, 0, 0);
    private static final BiblePosition JOHN_1_1 = new BiblePosition(2, 0, 0);

    @Test
    public void listDeleteWithUndoEditAndJump() throws InterruptedException
    {
        MainActivity main = Screen.startMain();
        add(GENESIS_1_1, "In the beginning");
        add(JOHN_1_1, "The Word");

        Fragment list = Screen.openMyContent(main, "Bookmarks");
        View root = list.requireView();
        // John 1:1, added last, is listed first; sort choice 2 puts Genesis first and choice 0
        // brings back this order.
        assertEquals(List.of("John 1:1", "Genesis 1:1"), Screen.texts(root, R.id.bookmark_card_title_text_view));
        Screen.menu(main, R.id.action_sort);
        Screen.choose(2);
        assertEquals(List.of("Genesis 1:1", "John 1:1"), Screen.texts(root, R.id.bookmark_card_title_text_view));
        Screen.menu(main, R.id.action_sort);
        Screen.choose(0);
        assertEquals(List.of("John 1:1", "Genesis 1:1"), Screen.texts(root, R.id.bookmark_card_title_text_view));

        // delete, then undo: the card comes back in its place and the store keeps the bookmark
        Screen.cardAction(root, R.id.bookmark_card_expand_button, R.id.bookmark_card_delete_button);
        assertEquals(List.of("Genesis 1:1"), Screen.texts(root, R.id.bookmark_card_title_text_view));
        Screen.visibleText(main, "Bookmark John 1:1 removed");
        Screen.click(Screen.visibleText(main, "Undo"));
        // A one second wait lets the undo take effect in the list before it is read.
        Screen.wait(1000);
        assertEquals(List.of("John 1:1", "Genesis 1:1"), Screen.texts(root, R.id.bookmark_card_title_text_view));
        assertEquals(2, UserContentManager.manager().getBookmarks().size());

        // delete and let the message go: the bookmark leaves the store
        Screen.cardAction(root, R.id.bookmark_card_expand_button, R.id.bookmark_card_delete_button);
        // After a five second wait the removal message has run out, and the deleted bookmark is
        // then gone from the store.
        Screen.wait(5000);
        assertEquals(List.of(GENESIS_1_1), positions(UserContentManager.manager().getBookmarks()));

        // edit the note of the remaining bookmark; the card shows the saved text
        Screen.cardAction(root, R.id.bookmark_card_expand_button, R.id.bookmark_card_edit_button);
        BookmarkEditorActivity editor = Screen.openedForResult(BookmarkEditorActivity.class);
        EditText text = editor.findViewById(R.id.bookmark_editor_text_edit_text);
        assertEquals("In the beginning", text.getText().toString());
        text.setText("Day one");
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_save);
        // The editor reports result code 1 on save, and Screen.back returns to the list, which
        // then shows the new note.
        assertEquals(1, shadowOf(editor).getResultCode());
        Screen.back(editor);
        assertEquals("Day one", UserContentManager.manager().getBookmark(GENESIS_1_1).text);
        assertEquals(List.of("Day one"), Screen.texts(root, R.id.bookmark_card_description_text_view));

        // a tap on the card opens the reader at the bookmark
        Screen.click(Screen.visibleText(root, "Genesis 1:1"));
        // The tap starts MainActivity with ACTION_NEW_POSITION and the bookmark's position;
        // deliver hands that intent to the running main screen, which then shows Genesis 1:1.
        Intent jump = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.ACTION_NEW_POSITION, jump.getAction());
        assertEquals(GENESIS_1_1, IntentCompat.getParcelableExtra(jump, MainActivity.POSITION_START, BiblePosition.class));
        Screen.deliver(jump);
        Screen.visibleText(main, "Genesis 1:1");
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static void add(BiblePosition position, String text) throws InterruptedException
    {
        Bookmark bookmark = new Bookmark();
        bookmark.position = position;
        bookmark.text = text;
        assertTrue(UserContentManager.manager().setBookmark(bookmark, false));
        // The 5 ms pause gives each bookmark its own creation time, so the one added last, John
        // 1:1, reliably comes first in the list.
        Thread.sleep(5);
    }

    private static List<BiblePosition> positions(List<Bookmark> bookmarks)
    {
        List<BiblePosition> positions = new ArrayList<>();
        for (Bookmark b : bookmarks)
            positions.add(b.position);
        return positions;
    }
}
