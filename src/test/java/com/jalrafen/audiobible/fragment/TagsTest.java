/*
 * Drives tags through the main screen: a tag is made in the bookmark editor, then used by the list
 * filter, counted and opened on the tags list, renamed and deleted. Data is also written straight
 * through UserContentManager, and the store is read back to check what the screens did. The second
 * test checks that after a delete the card that moves up opens its own tag, not the removed one.
 * The dialog helpers act on the latest AlertDialog shown, so each step works on the dialog that
 * the previous tap opened.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.BookmarkEditorActivity;
import com.jalrafen.audiobible.activity.BookmarksActivity;
import com.jalrafen.audiobible.activity.HighlightsActivity;
import com.jalrafen.audiobible.activity.UserNotesActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(AppTestRunner.class)
public class TagsTest
{
    /**
     * Zero-based book, chapter, verse: (0,0,0) is Genesis 1:1 and (2,0,0) is John 1:1.
     */
    private static final BiblePosition GENESIS_1_1 = new BiblePosition(0, 0, 0);
    private static final BiblePosition JOHN_1_1 = new BiblePosition(2, 0, 0);

    @Test
    public void tagInEditorFilterListRenameAndDelete() throws InterruptedException
    {
        MainActivity main = Screen.startMain();
        UserContentManager store = UserContentManager.manager();
        // Genesis is added last; the first card, which is edited next, turns out to be Genesis
        // 1:1, as the store check below shows.
        add(JOHN_1_1);
        add(GENESIS_1_1);

        // in the bookmark editor: Tags, New tag "Faith" (ticked at once), Done, Save
        View bookmarks = Screen.openMyContent(main, "Bookmarks").requireView();
        Screen.cardAction(bookmarks, R.id.bookmark_card_expand_button, R.id.bookmark_card_edit_button);
        BookmarkEditorActivity editor = Screen.openedForResult(BookmarkEditorActivity.class);
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_tags);
        // The neutral button of the tags dialog opens the new-tag dialog; its positive button
        // stores the tag and returns to the tag list.
        button(DialogInterface.BUTTON_NEUTRAL);
        ((EditText) latest().findViewById(R.id.edit_text)).setText("Faith");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(latest().getListView().isItemChecked(0));
        // This positive button closes the tags dialog with "Faith" ticked; the tag reaches the
        // bookmark only on Save.
        button(DialogInterface.BUTTON_POSITIVE);
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_save);
        Screen.back(editor);
        // The tag named "Faith" is found with the lower-case key "faith".
        Tag faith = store.getTag("faith");
        assertEquals(List.of(faith), store.getUserContentTags(store.getBookmark(GENESIS_1_1)));

        // the list's filter keeps the bookmarks with a ticked tag
        Screen.menu(main, R.id.action_filter);
        // Index 0 is the only tag, "Faith"; after OK, John 1:1, which has no tag, drops out of the
        // list.
        Screen.choose(0);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Genesis 1:1"), Screen.texts(bookmarks, R.id.bookmark_card_title_text_view));

        // the tags list counts per kind and opens the tag's bookmarks, highlights and notes
        Highlight highlight = new Highlight();
        highlight.position = JOHN_1_1;
        highlight.color = 2;
        store.setHighlight(highlight, false);
        store.setUserContentTags(List.of(faith), highlight, false);
        UserNote note = new UserNote();
        note.position = JOHN_1_1;
        note.text = "Light";
        store.setUserNote(note, false);
        store.setUserContentTags(List.of(faith), note, false);
        // Back leaves the bookmark list for the "my content" rows, where "Tags" can be tapped.
        main.getOnBackPressedDispatcher().onBackPressed();
        Screen.wait(500);
        View tags = Screen.openMyContent(main, "Tags").requireView();
        assertEquals(List.of("Faith"), Screen.texts(tags, R.id.tag_card_title_text_view));
        // Both counts are 1: the bookmark from the editor and the highlight written above.
        assertEquals(List.of("1"), Screen.texts(tags, R.id.tag_card_bookmarks_count_text_view));
        assertEquals(List.of("1"), Screen.texts(tags, R.id.tag_card_highlights_count_text_view));
        assertEquals(List.of("Genesis 1:1"), taggedList(main, tags, R.id.tag_card_bookmarks_button, BookmarksActivity.class, R.id.bookmark_card_title_text_view));
        assertEquals(List.of("John 1:1"), taggedList(main, tags, R.id.tag_card_highlights_button, HighlightsActivity.class, R.id.highlight_card_title_text_view));
        assertEquals(List.of("John 1:1"), taggedList(main, tags, R.id.tag_card_user_notes_button, UserNotesActivity.class, R.id.user_note_card_title_text_view));

        // rename: a name taken in another case is refused, a new one is stored
        Screen.cardAction(tags, R.id.tag_card_expand_button, R.id.tag_card_rename_button);
        EditText name = latest().findViewById(R.id.edit_text);
        // "faith " differs from "Faith" only in case and a trailing space, yet it is refused: the
        // field shows an error and the dialog stays open.
        name.setText("faith ");
        button(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(name.getError());
        assertTrue(latest().isShowing());
        name.setText("Hope");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Hope"), Screen.texts(tags, R.id.tag_card_title_text_view));
        assertEquals("Hope", store.getTag("hope").name);

        // delete: once the message goes, the tag and its links leave the store
        Screen.cardAction(tags, R.id.tag_card_expand_button, R.id.tag_card_delete_button);
        // Deleting first shows a message; 5000 ms lets it time out, and only then does the store
        // lose the tag.
        Screen.visibleText(main, "Tag removed");
        Screen.wait(5000);
        assertEquals(0, store.getTags().size());
        // The bookmark itself stays; only its link to the deleted tag is gone.
        assertEquals(0, store.getUserContentTags(store.getBookmark(GENESIS_1_1)).size());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void aCardMovedUpByADeleteOpensItsOwnTag()
    {
        MainActivity main = Screen.startMain();
        UserContentManager store = UserContentManager.manager();
        for (String name : List.of("Faith", "Hope"))
        {
            Tag tag = new Tag();
            tag.name = name;
            // setTag reports whether the tag was stored.
            assertTrue(store.setTag(tag));
        }
        View tags = Screen.openMyContent(main, "Tags").requireView();
        assertEquals(List.of("Faith", "Hope"), Screen.texts(tags, R.id.tag_card_title_text_view));

        // "Faith" goes, "Hope" moves up into the first row and its bookmarks button opens "Hope"
        Screen.cardAction(tags, R.id.tag_card_expand_button, R.id.tag_card_delete_button);
        // 500 ms is enough for the rows to update, and shorter than the removal message's timeout.
        Screen.wait(500);
        assertEquals(List.of("Hope"), Screen.texts(tags, R.id.tag_card_title_text_view));
        Screen.click(Screen.views(tags, v -> v.getId() == R.id.tag_card_bookmarks_button).get(0));
        // The opened list gets the tag by name in the "tag" extra.
        assertEquals("Hope", shadowOf(main).getNextStartedActivity().getStringExtra("tag"));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static void add(BiblePosition position) throws InterruptedException
    {
        Bookmark bookmark = new Bookmark();
        bookmark.position = position;
        // The bookmark text is set to an empty string, not left null.
        bookmark.text = "";
        assertTrue(UserContentManager.manager().setBookmark(bookmark, false));
        // The 5 ms pause keeps the two adds from being stored at the same instant.
        Thread.sleep(5);
    }

    /** Taps a kind on the tag's card and returns the card titles of the list it opens. */
    private static List<String> taggedList(MainActivity main, View tags, int buttonId, Class<? extends Activity> cls, int titleId)
    {
        Screen.click(Screen.views(tags, v -> v.getId() == buttonId).get(0));
        // getNextStartedActivity takes the intent off the queue, so each call reads the list
        // opened by its own tap.
        Intent tagged = shadowOf(main).getNextStartedActivity();
        assertEquals("Faith", tagged.getStringExtra("tag"));
        // visible() attaches the window, so the cards are laid out and texts can find their
        // titles.
        Activity list = Robolectric.buildActivity(cls, tagged).setup().visible().get();
        Screen.wait(500);
        return Screen.texts(list.getWindow().getDecorView(), titleId);
    }

    private static AlertDialog latest()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void button(int which)
    {
        // Idling after the click lets the dialog's reaction, such as a new dialog or a closing
        // one, take place before the next check.
        latest().getButton(which).performClick();
        Screen.idle();
    }
}
