/*
 * Loads the note at the given verse position, or builds an unsaved new one with a copy of the
 * position and empty text, and shows the position title and verse text above an edit field. The
 * base editor decides when to ask and when to save; this class answers through hasContentChanges
 * and saveContentChanges. hasContentChanges compares the field with the text last loaded or saved.
 * saveContentChanges writes the note, removes it, or stores nothing.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Writes or edits the note at one verse (extra "position"), showing the verse above the note. A
 * saved change closes the editor with result code 1. Emptying an existing note removes it.
 */
public class UserNoteEditorActivity extends UserContentEditorActivity {
    public static final String POSITION = "position";

    private UserNote _note;
    private boolean _isNew;
    private String _originalText;
    private EditText _textEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips setup when the base onCreate has already begun finishing the activity.
        if (!isFinishing()) {
            BiblePosition position = getIntent().getParcelableExtra(POSITION);
            if (position == null) {
                finish();
                return;
            }

            setContentView(R.layout.activity_user_note_editor);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.user_note_editor_title);

            Bible bible = Managers.get(Library.class).getCurrentBible();
            ((TextView) findViewById(R.id.user_note_editor_position_text_view))
                    .setText(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));
            Verse verse = bible.getVerse(position);
            ((TextView) findViewById(R.id.user_note_editor_verse_text_view))
                    .setText(verse != null ? verse.getPlainText() : "");

            _note = Managers.get(UserContentManager.class).getUserNote(position);
            _isNew = (_note == null);
            if (_isNew) {
                _note = new UserNote();
                _note.position = position.copy();
                _note.text = "";
            }
            // Null note text becomes the empty string, so the later comparison never meets null.
            _originalText = _note.text != null ? _note.text : "";

            _textEditText = findViewById(R.id.user_note_editor_text_edit_text);
            _textEditText.setText(_originalText);
            _textEditText.setSelection(_originalText.length());

            // setUserContent also resets any tags chosen in the base editor, so this runs once the
            // note exists.
            setUserContent(_note);
            setTagsEnabled(true);
        }
    }

    @Override
    protected boolean hasContentChanges() {
        return !_originalText.equals(_textEditText.getText().toString());
    }

    @Override
    protected boolean saveContentChanges() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        String text = _textEditText.getText().toString();

        // Whitespace-only text counts as empty. Example: a new note saved as "  " stores nothing,
        // returns true, and the base editor still closes with the result code.
        if (text.trim().isEmpty()) {
            // Nothing to keep: an existing note is removed, a new one is not created.
            if (!_isNew && !manager.removeUserNote(_note)) {
                return false;
            }
        } else {
            _note.text = text;
            // A failed write returns false and keeps the editor open with _isNew unchanged; after
            // a success a later empty save removes the note instead of skipping it.
            if (!manager.setUserNote(_note, false)) {
                return false;
            }
            _isNew = false;
        }

        // Moves the baseline so hasContentChanges reports false after this save.
        _originalText = text;
        return true;
    }
}
