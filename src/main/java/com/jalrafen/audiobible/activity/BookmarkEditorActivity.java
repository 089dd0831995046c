package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.IntentCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

/**
 * Edits the note and the tags of the bookmark at one verse (extra POSITION). A verse without a
 * bookmark gets a new one when saved. A save sets the result code 1 (UserContentEditorActivity).
 */
public class BookmarkEditorActivity extends UserContentEditorActivity {

    public final static String POSITION = "position";

    private Bookmark _bookmark;
    private String _originalText;
    private EditText _textEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent onCreate may already have finished the activity.
        if (!isFinishing()) {
            setContentView(R.layout.activity_bookmark_editor);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.bookmark_editor_title);
            setup(getIntent());
        }
    }

    @Override
    protected boolean hasContentChanges() {
        // A new bookmark (not stored yet) is saved with or without a note.
        return (_bookmark != null) && (_bookmark.id < 0 || !_textEditText.getText().toString().equals(_originalText));
    }

    @Override
    protected boolean saveContentChanges() {
        _bookmark.text = _textEditText.getText().toString();

        if (!Managers.get(UserContentManager.class).setBookmark(_bookmark, false)) {
            return false;
        }

        _originalText = _bookmark.text;

        return true;
    }

    private void setup(Intent intent) {
        BiblePosition position = IntentCompat.getParcelableExtra(intent, POSITION, BiblePosition.class);

        // Without a position there is nothing to edit.
        if (position == null) {
            finish();
            return;
        }

        Bible bible = Managers.get(Library.class).getCurrentBible();

        _bookmark = Managers.get(UserContentManager.class).getBookmark(position);

        if (_bookmark == null) {
            _bookmark = new Bookmark();
            _bookmark.position = position.copy();
        }

        _originalText = (_bookmark.text != null) ? _bookmark.text : "";

        TextView positionTextView = findViewById(R.id.bookmark_editor_position_text_view);
        positionTextView.setText(bible.getPositionTitle(position, Bible.PositionTitleFormat.FULL));

        TextView verseTextView = findViewById(R.id.bookmark_editor_verse_text_view);
        Verse verse = bible.getVerse(position);
        verseTextView.setText((verse != null) ? verse.getPlainText() : null);

        _textEditText = findViewById(R.id.bookmark_editor_text_edit_text);
        _textEditText.setText(_originalText);

        setUserContent(_bookmark);
        setTagsEnabled(true);
    }
}
