/*
 * Lets the user pick one highlight color for one or more Bible verse positions passed in the
 * intent. setup fills the header from the first position: the book color, the short title split
 * into book and chapter lines, the verse text and a "+N more" count. loadHighlight then fetches
 * the stored highlight for that first position, or creates a colorless one, and checks the
 * matching color button. Each checked change writes a color number into the shared _highlight and
 * repaints the preview. hasContentChanges and saveContentChanges report changes and save them for
 * the UserContentEditorActivity base class, applying that color to every position.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.view.SingleCheckedGroup;
import com.jalrafen.audiobible.widget.CircleView;

import java.util.ArrayList;

public class HighlightPickerActivity extends UserContentEditorActivity implements SingleCheckedGroup.OnCheckedChangeListener {

    /**
     * Intent extra key for the ArrayList of parcelable BiblePosition values being edited.
     */
    public final static String POSITIONS = "positions";

    private ArrayList<BiblePosition> _positions;
    private Highlight _highlight;
    private SingleCheckedGroup _highlightGroup;
    /**
     * Color number as loaded or as last saved; it is compared with _highlight.color to detect
     * unsaved changes.
     */
    private int _originalColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity, and in that case the layout
        // and the intent are left untouched.
        if (!isFinishing()) {
            setContentView(R.layout.activity_highlight_picker);
            setTitle(R.string.highlight);
            setup(getIntent());
        }
    }

    @Override
    protected boolean hasContentChanges() {
        // Only the color number is compared, using the values 0 to 7 from the button mapping; 0
        // means no highlight.
        return (_highlight.color != _originalColor);
    }

    @Override
    protected boolean saveContentChanges() {
        // The first position reuses the loaded _highlight object, the same one passed to
        // setUserContent. Each later position gets a new Highlight with a copied position and the
        // same color. Saving stops at the first failed setHighlight, which leaves earlier
        // positions written and _originalColor unchanged, so hasContentChanges still reports
        // changes.
        for (BiblePosition position : _positions) {
            Highlight updatedHighlight;
            
            // A reference comparison with the list's first element identifies the first iteration.
            if (position == _positions.get(0)) {
                updatedHighlight = _highlight;
            }
            else {
                updatedHighlight = new Highlight();
                updatedHighlight.position = position.copy();
                updatedHighlight.color = _highlight.color;
            }

            if (!Managers.get(UserContentManager.class).setHighlight(updatedHighlight, false)) {
                return false;
            }
        }
        
        _originalColor = _highlight.color;
        
        return true;
    }

    @Override
    public void onCheckedChanged(SingleCheckedGroup checkedGroup, int checkedButtonID) {
        // The color is stored directly on _highlight, and this is the value hasContentChanges
        // later compares with _originalColor.
        _highlight.color = highlightForButtonID(checkedButtonID);
        updateVerseHighlight();
    }

    private void updateVerseHighlight() {
        TextView versePreview = findViewById(R.id.highlight_picker_verse_text_view);

        if (versePreview != null) {
            // Highlight the verse text with the new color
            SpannableString text = new SpannableString(versePreview.getText().toString());
            int color = getResources().getColor(Highlight.getHighlightColorResID(_highlight.color), null);

            text.setSpan(new BackgroundColorSpan(color), 0, text.length(), 0);
            versePreview.setText(text);
        }

        // Tags are offered only for a single position with a real color; choosing none, or editing
        // several verses, disables them.
        setTagsEnabled((_positions.size() == 1) && (_highlight.color != 0));
    }

    /**
     * Expects a non-empty list; setup calls it only after checking that.
     */
    private void loadHighlight(ArrayList<BiblePosition> positions) {
        BiblePosition firstPosition = positions.get(0);
        _positions = positions;

        UserContentManager userContentManager = Managers.get(UserContentManager.class);

        _highlight = userContentManager.getHighlight(firstPosition);

        // With no stored highlight, the editor starts from color 0, so leaving the none button
        // checked is not reported as a change.
        if (_highlight == null) {
            _highlight = new Highlight();
            _highlight.color = 0;
            _highlight.position = firstPosition.copy();
        }

        _originalColor = _highlight.color;

        setUserContent(_highlight);
        setInitialColor();
        updateVerseHighlight();
    }

    private void setInitialColor() {
        int buttonID = buttonIDForHighlight(_highlight.color);
        _highlightGroup.check(buttonID);
    }

    private void setup(Intent intent) {
        ArrayList<BiblePosition> positions = intent.getParcelableArrayListExtra(POSITIONS);

        if ((positions != null) && (positions.size() > 0)) {
            Library library = Managers.get(Library.class);
            Bible currentBible = library.getCurrentBible();
            BiblePosition firstPosition = positions.get(0);
            CircleView circleView = findViewById(R.id.highlight_picker_verse_position_indicator);

            if (circleView != null) {
                circleView.setBackgroundColor(currentBible.getBook(firstPosition).getColor());
            }

            TextView positionTextView = findViewById(R.id.highlight_picker_verse_position_text_view);

            if (positionTextView != null) {
                String positionTitle = currentBible.getPositionTitle(firstPosition, Bible.PositionTitleFormat.SHORT);
                // Splits the short title at its last space. For example, "Gen 1" gives
                // chapterString " 1" with its leading space kept, and after the replace and
                // uppercasing the first line becomes "GEN".
                String chapterString = positionTitle.substring(positionTitle.lastIndexOf(' '));

                positionTitle = positionTitle.replace(chapterString, "");
                positionTitle = positionTitle.toUpperCase();

                positionTextView.setText(positionTitle + "\n" + chapterString);
            }

            TextView versePreview = findViewById(R.id.highlight_picker_verse_text_view);

            if (versePreview != null) {
                Verse verse = currentBible.getVerse(firstPosition);

                if (verse != null) {
                    versePreview.setText(verse.getPlainText());
                }
            }

            TextView additionalCountTextView = findViewById(R.id.highlight_picker_additional_count_text_view);

            if (additionalCountTextView != null) {
                if (positions.size() > 1) {
                    additionalCountTextView.setVisibility(View.VISIBLE);
                    // Counts the positions beyond the first; for example, three positions show "+2
                    // more".
                    additionalCountTextView.setText("+" + (positions.size()-1) + " more");
                }
                else {
                    additionalCountTextView.setVisibility(View.GONE);
                }
            }

            _highlightGroup = findViewById(R.id.highlight_picker_button_group);

            if (_highlightGroup != null) {
                // The listener is attached before loadHighlight checks the initial button.
                _highlightGroup.setOnCheckedChangeListener(this);
            }

            loadHighlight(positions);
        }
    }

    /**
     * Maps stored color numbers 1 to 7 to their buttons and 0 to the none button. Any other number
     * returns 0, which is not a valid resource ID.
     */
    private int buttonIDForHighlight(int color) {
        switch (color) {
            case 0:
                return R.id.highlight_color_button_none;
            case 1:
                return R.id.highlight_color_button_yellow;
            case 2:
                return R.id.highlight_color_button_orange;
            case 3:
                return R.id.highlight_color_button_blue;
            case 4:
                return R.id.highlight_color_button_green;
            case 5:
                return R.id.highlight_color_button_red;
            case 6:
                return R.id.highlight_color_button_purple;
            case 7:
                return R.id.highlight_color_button_pink;
        }

        return 0;
    }

    /**
     * Inverse of buttonIDForHighlight, so the red button round-trips as 5, for example. The none
     * button and any unknown ID both map to 0.
     */
    private int highlightForButtonID(int buttonID) {
        if (buttonID == R.id.highlight_color_button_yellow) {
            return 1;
        }
        else if (buttonID == R.id.highlight_color_button_orange) {
            return 2;
        }
        else if (buttonID == R.id.highlight_color_button_blue) {
            return 3;
        }
        else if (buttonID == R.id.highlight_color_button_green) {
            return 4;
        }
        else if (buttonID == R.id.highlight_color_button_red) {
            return 5;
        }
        else if (buttonID == R.id.highlight_color_button_purple) {
            return 6;
        }
        else if (buttonID == R.id.highlight_color_button_pink) {
            return 7;
        }
        else {
            return 0;
        }
    }
}
