/*
 * Runs the highlights list under the main screen. Two highlights are stored and the list and its
 * colour indicator are checked. The John 1:4 highlight is recoloured and then cleared through
 * HighlightPickerActivity, and the last one is deleted until the empty state shows. edit opens the
 * picker from a card and save presses the save item and returns. colour and indicator compare the
 * colour drawn on a card with the colour resource for an index.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Checkable;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.HighlightPickerActivity;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class HighlightsTest
{
    /**
     * Verse indexes count from 0, so index 2 is the third verse.
     */
    private static final BiblePosition GENESIS_1_3 = new BiblePosition(0, 0, 2);
    private static final BiblePosition JOHN_1_4 = new BiblePosition(2, 0, 3);

    @Test
    public void listRecolourClearAndDelete() throws InterruptedException
    {
        MainActivity main = Screen.startMain();
        UserContentManager store = UserContentManager.manager();
        add(GENESIS_1_3, 1);
        add(JOHN_1_4, 3);

        View root = Screen.openMyContent(main, "Highlights").requireView();
        // John 1:4, added last, is listed first, and the first description carries that verse's
        // text.
        assertEquals(List.of("John 1:4", "Genesis 1:3"), Screen.texts(root, R.id.highlight_card_title_text_view));
        assertTrue(Screen.texts(root, R.id.highlight_card_description_text_view).get(0)
                .contains("In the Word was life"));
        assertEquals(colour(main, 3), indicator(root));

        // pink in the picker: stored, and the card takes the colour
        HighlightPickerActivity picker = edit(root);
        // The stored colour 3 shows in the picker as the blue button checked.
        assertTrue(((Checkable) picker.findViewById(R.id.highlight_color_button_blue)).isChecked());
        Screen.click(picker.findViewById(R.id.highlight_color_button_pink));
        save(picker);
        // Pink is stored as colour 7, and the card's indicator is redrawn in that colour.
        assertEquals(7, store.getHighlight(JOHN_1_4).color);
        assertEquals(colour(main, 7), indicator(root));

        // "none" clears the highlight, and its card goes
        picker = edit(root);
        Screen.click(picker.findViewById(R.id.highlight_color_button_none));
        save(picker);
        // The none button removes the highlight and does not store a colour, and its card leaves
        // the list.
        assertNull(store.getHighlight(JOHN_1_4));
        assertEquals(List.of("Genesis 1:3"), Screen.texts(root, R.id.highlight_card_title_text_view));

        // delete: once the message goes, the store is empty and the list says so
        Screen.cardAction(root, R.id.highlight_card_expand_button, R.id.highlight_card_delete_button);
        Screen.visibleText(main, "Highlight Genesis 1:3 removed");
        // After five seconds the removal message is gone and the store is empty.
        Screen.wait(5000);
        assertEquals(0, store.getHighlights().size());
        Screen.visibleText(root, main.getString(R.string.highlights_empty_title));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    private static void add(BiblePosition position, int colour) throws InterruptedException
    {
        Highlight highlight = new Highlight();
        highlight.position = position;
        highlight.color = colour;
        assertTrue(UserContentManager.manager().setHighlight(highlight, false));
        Thread.sleep(5);
    }

    private static HighlightPickerActivity edit(View list)
    {
        Screen.cardAction(list, R.id.highlight_card_expand_button, R.id.highlight_card_edit_button);
        HighlightPickerActivity picker = Screen.openedForResult(HighlightPickerActivity.class);
        // The picker must receive John 1:4 alone, so edit is only called while that highlight is
        // the card being edited.
        assertEquals(List.of(JOHN_1_4), picker.getIntent().getParcelableArrayListExtra(HighlightPickerActivity.POSITIONS));
        return picker;
    }

    private static void save(HighlightPickerActivity picker)
    {
        shadowOf(picker).clickMenuItem(R.id.action_user_content_editor_save);
        Screen.back(picker);
    }

    private static int colour(MainActivity main, int index)
    {
        return main.getColor(Highlight.getHighlightColorResID(index));
    }

    private static int indicator(View list)
    {
        // Takes the first view found with the indicator id, casts its background to ColorDrawable
        // and reads its colour.
        return ((ColorDrawable) Screen.views(list, v -> v.getId() == R.id.highlight_card_color_indicator).get(0).getBackground()).getColor();
    }
}
