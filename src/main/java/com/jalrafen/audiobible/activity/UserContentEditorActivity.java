package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContent;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for editors of one user content item. The toolbar offers Save and, when enabled, Tags.
 * Leaving with unsaved changes asks whether to save them. A save that succeeds stores the chosen
 * tags too, sets the result code RESULT_FIRST_USER (1) and closes the editor.
 */
public abstract class UserContentEditorActivity extends BaseActivity {

    private UserContent _userContent;
    private boolean _tagsEnabled;
    /**
     * Tags chosen in the editor; null until the user changes them.
     */
    private List<Tag> _tags;

    protected abstract boolean hasContentChanges();

    /**
     * Returns false when the content could not be saved; the editor then stays open.
     */
    protected abstract boolean saveContentChanges();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Up goes through onBackPressed in BaseActivity, so both ways out come here.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
    }

    protected void setUserContent(UserContent userContent) {
        _userContent = userContent;
        _tags = null;

        invalidateOptionsMenu();
    }

    protected void setTagsEnabled(boolean enabled) {
        _tagsEnabled = enabled;

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_content_editor, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem tagsItem = menu.findItem(R.id.action_user_content_editor_tags);
        if (tagsItem != null) {
            tagsItem.setVisible(_tagsEnabled && _userContent != null);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_user_content_editor_save) {
            save();
            return true;
        } else if (item.getItemId() == R.id.action_user_content_editor_tags) {
            showTagPicker();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean hasChanges() {
        return _tags != null || hasContentChanges();
    }

    private void close() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                .setMessage(R.string.user_content_editor_save_prompt)
                .setPositiveButton(R.string.save, (dialog, which) -> save())
                .setNegativeButton(R.string.user_content_editor_discard, (dialog, which) -> finish())
                .setNeutralButton(R.string.cancel, null)
                .show();
        } else {
            finish();
        }
    }

    private void save() {
        if (hasChanges()) {
            // The content is saved first, so a new item has its id before its tags are mapped.
            if (!saveContentChanges()) {
                return;
            }

            if (_tags != null && _userContent != null) {
                Managers.get(UserContentManager.class).setUserContentTags(_tags, _userContent, false);
            }

            setResult(RESULT_FIRST_USER);
        }

        finish();
    }

    private void showTagPicker() {
        UserContentManager manager = Managers.get(UserContentManager.class);
        List<Tag> allTags = manager.getTags();
        List<Tag> current = _tags != null ? _tags : manager.getUserContentTags(_userContent);

        String[] names = new String[allTags.size()];
        boolean[] checked = new boolean[allTags.size()];
        for (int i = 0; i < allTags.size(); i++) {
            names[i] = allTags.get(i).name;
            checked[i] = current.contains(allTags.get(i));
        }

        new AlertDialog.Builder(this)
            .setTitle(R.string.tags_title)
            .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
            .setPositiveButton(R.string.done, (dialog, which) -> _tags = selectedTags(allTags, checked))
            .setNeutralButton(R.string.user_content_editor_new_tag, (dialog, which) -> {
                // The ticks made so far are kept while the new tag is named.
                _tags = selectedTags(allTags, checked);
                showNewTagPrompt();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private static List<Tag> selectedTags(List<Tag> allTags, boolean[] checked) {
        List<Tag> selected = new ArrayList<>();
        for (int i = 0; i < allTags.size(); i++) {
            if (checked[i]) {
                selected.add(allTags.get(i));
            }
        }
        return selected;
    }

    /**
     * A new name is created and ticked; an existing one is ticked. Then the picker opens again.
     */
    private void showNewTagPrompt() {
        View view = View.inflate(this, R.layout.dialog_edit_text, null);
        EditText editText = view.findViewById(R.id.edit_text);

        new AlertDialog.Builder(this)
            .setTitle(R.string.create_tag_prompt)
            .setView(view)
            .setPositiveButton(R.string.ok, (dialog, which) -> {
                String name = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    UserContentManager manager = Managers.get(UserContentManager.class);
                    Tag tag = manager.getTag(name);
                    if (tag == null) {
                        tag = new Tag();
                        tag.name = name;
                        manager.setTag(tag);
                    }
                    if (!_tags.contains(tag)) {
                        _tags.add(tag);
                    }
                }
                showTagPicker();
            })
            .setNegativeButton(R.string.cancel, (dialog, which) -> showTagPicker())
            .show();
    }
}
