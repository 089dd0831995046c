/*
 * Reads the pinned tag and the stored sort choice when created, then turns the Filter and Sort
 * menu picks into calls to hooks that subclasses override. The filter dialog's tags are loaded
 * once and kept in parallel arrays, which needsFilter reads later. needsSort runs each time an
 * adapter is set and each time a sort option is picked. The sort choice is kept in UserSettings
 * under "sortOption".
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for card lists of user content; subclasses order and filter cards by overriding
 * onFilterByTags and the onSortBy hooks. The activity twin of UserContentCardListFragment: the
 * "tag" extra pins the list to that tag, and the sort choice is shared with it.
 */
public abstract class UserContentCardListActivity extends CardListActivity {

    public static final String TAG = "tag";

    /**
     * These values are positions in R.array.sort_options and in the sort dialog. A stored value
     * outside them makes needsSort run no hook.
     */
    protected static final int SORT_OPTION_NEWEST = 0;
    protected static final int SORT_OPTION_OLDEST = 1;
    protected static final int SORT_OPTION_POSITION = 2;
    private static final String SORT_OPTION = "sortOption";

    /**
     * The three arrays below share one index per tag and stay null until the filter dialog first
     * opens.
     */
    private Tag _defaultTag;
    private Tag[] _tags;
    private String[] _tagNames;
    private boolean[] _selectedTags;
    private int _sortOption = SORT_OPTION_NEWEST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the subclass sets its adapter, which sorts and filters at once.
        if (!isFinishing()) {
            String tagName = getIntent().getStringExtra(TAG);
            if (!TextUtils.isEmpty(tagName)) {
                // If getTag yields null, the list is not pinned and Filter stays in the menu.
                _defaultTag = Managers.get(UserContentManager.class).getTag(tagName);
            }
            _sortOption = UserSettings.getInt(SORT_OPTION, SORT_OPTION_NEWEST);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_actions, menu);
        if (_defaultTag != null) {
            // A pinned list offers no filter dialog, since needsFilter would ignore the ticks and
            // pass only the pinned tag.
            menu.removeItem(R.id.action_filter);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            showFilterOptions();
            return true;
        } else if (item.getItemId() == R.id.action_sort) {
            showSortOptions();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        super.setAdapter(adapter);
        // A newly set adapter starts out ordered and filtered.
        needsSort();
    }

    private void showFilterOptions() {
        if (_tags == null) {
            List<Tag> tags = Managers.get(UserContentManager.class).getTags();
            // The tag list is read only on the first opening, so the dialog does not show tags
            // added while this activity lives.
            _tags = tags.toArray(new Tag[0]);
            _tagNames = new String[_tags.length];
            for (int i = 0; i < _tags.length; i++) {
                _tagNames[i] = _tags[i].name;
            }
            _selectedTags = new boolean[_tags.length];
        }

        // Ticks are written straight into _selectedTags, so they stay after Cancel and on the next
        // opening, but only Done applies the filter.
        new AlertDialog.Builder(this)
            .setTitle(R.string.tag_prompt_title)
            .setMultiChoiceItems(_tagNames, _selectedTags, (dialog, which, isChecked) -> _selectedTags[which] = isChecked)
            .setPositiveButton(R.string.done, (dialog, which) -> needsFilter())
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showSortOptions() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.sort)
            .setSingleChoiceItems(getResources().getStringArray(R.array.sort_options), _sortOption, (dialog, which) -> {
                // The choice is stored before re-sorting so it survives a restart and is shared
                // with the fragment.
                _sortOption = which;
                UserSettings.setInt(SORT_OPTION, _sortOption);
                needsSort();
                dialog.dismiss();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Passes the pinned tag, or else the tags checked in the filter dialog (possibly none).
     */
    protected void needsFilter() {
        // Example: with tags A, B and C and only C ticked, [C] is passed; if the dialog was never
        // opened, an empty list is passed.
        List<Tag> selectedTags = new ArrayList<>();

        if (_defaultTag != null) {
            selectedTags.add(_defaultTag);
        } else if (_tags != null) {
            for (int i = 0; i < _tags.length; i++) {
                if (_selectedTags[i]) {
                    selectedTags.add(_tags[i]);
                }
            }
        }

        onFilterByTags(selectedTags);
    }

    protected void onFilterByTags(List<Tag> tags) {
    }

    /**
     * The option values are indices into R.array.sort_options.
     */
    protected void needsSort() {
        // Example: a stored value of 1 calls onSortByOldestFirst.
        switch (_sortOption) {
            case SORT_OPTION_NEWEST:
                onSortByNewestFirst();
                break;
            case SORT_OPTION_OLDEST:
                onSortByOldestFirst();
                break;
            case SORT_OPTION_POSITION:
                onSortByPosition();
                break;
        }
    }

    protected void onSortByPosition() {
    }

    protected void onSortByOldestFirst() {
    }

    protected void onSortByNewestFirst() {
    }
}
