/*
 * Adds two notes straight to the store, opens the Notes list from the "my content" tab and checks
 * the cards. A note is then changed in its editor, emptied in a second pass, and the last one is
 * deleted from its card. Each editor is opened for a result from the main screen, and save hands
 * that result back before the list and the store are read.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.activity.UserNoteEditorActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class UserNotesTest
{
    /**
     * Zero-based book, chapter, verse: book 1 is Psalms, and (2,0,4) is John 1:5.
     */
    private static final BiblePosition PSALMS_1_1 = new BiblePosition(1, 0, 0);
    private static final BiblePosition JOHN_1_5 = new BiblePosition(2, 0, 4);

    @Test
    public void listEditEmptyAndDelete() throws InterruptedException
    {
        MainActivity main = Screen.startMain();
        UserContentManager store = UserContentManager.manager();
        add(PSALMS_1_1, "A happy start");
        add(JOHN_1_5, "Light wins");

        View root = Screen.openMyContent(main, "Notes").requireView();
        // The note added later, John 1:5, comes first in the list.
        assertEquals(List.of("John 1:5", "Psalms 1:1"), Screen.texts(root, R.id.user_note_card_title_text_view));
        assertEquals(List.of("Light wins", "A happy start"), Screen.texts(root, R.id.user_note_card_description_text_view));

        // the editor shows the verse; a new text is stored and shown on the card
        UserNoteEditorActivity editor = edit(root);
        // The editor shows the verse's Bible text above the note.
        assertTrue(((TextView) editor.findViewById(R.id.user_note_editor_verse_text_view)).getText().toString()
                .contains("The light shines in the darkness"));
        EditText text = editor.findViewById(R.id.user_note_editor_text_edit_text);
        assertEquals("Light wins", text.getText().toString());
        text.setText("The darkness has not overcome it");
        save(editor);
        assertEquals("The darkness has not overcome it", store.getUserNote(JOHN_1_5).text);
        assertEquals(List.of("The darkness has not overcome it", "A happy start"),
                Screen.texts(root, R.id.user_note_card_description_text_view));

        // an emptied note is removed
        editor = edit(root);
        ((EditText) editor.findViewById(R.id.user_note_editor_text_edit_text)).setText(" ");
        save(editor);
        assertNull(store.getUserNote(JOHN_1_5));
        assertEquals(List.of("Psalms 1:1"), Screen.texts(root, R.id.user_note_card_title_text_view));

        // delete: once the message goes, the note leaves the store
        Screen.cardAction(root, R.id.user_note_card_expand_button, R.id.user_note_card_delete_button);
        // The removal message names the note's verse; after the 5000 ms wait it is gone and the
        // store is empty.
        Screen.visibleText(main, "Note Psalms 1:1 removed");
        Screen.wait(5000);
        assertEquals(0, store.getUserNotes().size());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static void add(BiblePosition position, String text) throws InterruptedException
    {
        UserNote note = new UserNote();
        note.position = position;
        note.text = text;
        assertTrue(UserContentManager.manager().setUserNote(note, false));
        // The 5 ms pause keeps the two adds from being stored at the same instant.
        Thread.sleep(5);
    }

    private static UserNoteEditorActivity edit(View list)
    {
        // Edits the first card; both times here that is John 1:5.
        Screen.cardAction(list, R.id.user_note_card_expand_button, R.id.user_note_card_edit_button);
        return Screen.openedForResult(UserNoteEditorActivity.class);
    }

    private static void save(UserNoteEditorActivity editor)
    {
        shadowOf(editor).clickMenuItem(R.id.action_user_content_editor_save);
        // Back hands the editor's result to the main screen, so the list shows the change.
        Screen.back(editor);
    }
}
