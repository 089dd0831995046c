/*
 * Lists the user's notes as expandable cards; each card can be edited, deleted with an undo
 * snackbar, or opened at its verse position in MainActivity. The sort hooks reload the adapter
 * from UserContentManager's full note list, while onFilterByTags narrows whatever the adapter
 * already holds. For that reason needsSort and needsFilter are chained so a sort is always
 * followed by a filter, and a lone filter request first goes through a sort. Edits run through an
 * activity-result launcher, and the edited card's index is kept so only that card is refreshed on
 * return.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.data.usercontent.UserNote;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class UserNotesActivity extends UserContentCardListActivity implements ActivityResultCallback<ActivityResult> {

    /**
     * Adapter position of the card sent to the editor, or -1 when no edit is pending.
     */
    private int _editedNoteIndex = -1;
    private ActivityResultLauncher<Intent> _activityLauncher;
    /**
     * True only while needsSort runs, so the needsFilter it calls goes to the base filter instead
     * of starting another sort.
     */
    private boolean _sortFilterProcessStarted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;

        setTitle(R.string.user_notes_title);

        showFab(false);
        setEmptyListText(getString(R.string.user_notes_empty_title), getString(R.string.user_notes_empty_message));

        UserNotesAdapter adapter = new UserNotesAdapter(this);
        // Clicks arrive as the clicked view's id: the two card buttons are matched by id, and any
        // other click, such as on the card body, jumps to the note.
        adapter.setOnItemClickListener((viewId, position, userNote) -> {
            if (viewId == R.id.user_note_card_delete_button) {
                delete(userNote, position);
            } else if (viewId == R.id.user_note_card_edit_button) {
                edit(userNote, position);
            } else {
                jump(userNote);
            }
        });
        setAdapter(adapter);

        getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Results come back to onActivityResult on this object.
        _activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // If we edited a user note
        if (_editedNoteIndex != -1) {
            // Only RESULT_FIRST_USER refreshes the card; any other code leaves it alone, and the
            // pending index is cleared in every case so a later result is not applied to a stale
            // card.
            if (result.getResultCode() == RESULT_FIRST_USER) {
                // Refresh card
                refreshNote(_editedNoteIndex);
            }
        }

        _editedNoteIndex = -1;
    }

    /**
     * Filtering alone would narrow an already filtered list, so a plain filter request becomes a
     * sort, which refills the adapter with the full list, followed by a filter.
     */
    @Override
    protected void needsFilter() {
        // If we're not doing a combined sort/filter operation
        if (!_sortFilterProcessStarted) {
            // Just do a "sort" to filter by current sort order
            needsSort();
        } else {
            super.needsFilter();
        }
    }

    @Override
    protected void needsSort() {
        // Initiate combined sort/filter logic
        if (!_sortFilterProcessStarted) {
            _sortFilterProcessStarted = true;
        }

        // Sort first and then filter
        super.needsSort();
        // Runs with the flag set, so needsFilter calls the base filter rather than coming back
        // here; the flag is then cleared so the next standalone filter goes through a sort again.
        needsFilter();

        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(List<Tag> tags) {
        // An empty tag list leaves the adapter's items unchanged rather than clearing them.
        if (tags.size() > 0) {
            UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();

            ArrayList<UserNote> filteredNotes = new ArrayList<>();

            UserContentManager manager = Managers.get(UserContentManager.class);

            // A note tagged A passes a filter of A and B; the break stops a note carrying both
            // tags from being added twice.
            for (UserNote userNote : adapter.getItems()) {
                List<Tag> noteTags = manager.getUserContentTags(userNote);

                // Add if at least one tag matches
                for (Tag tag : tags) {
                    if (noteTags.contains(tag)) {
                        filteredNotes.add(userNote);
                        break;
                    }
                }
            }

            adapter.setItems(filteredNotes);
        }
    }

    @Override
    protected void onSortByPosition() {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        List<UserNote> notes = Managers.get(UserContentManager.class).getUserNotes();

        // Notes at the same position compare equal and keep their relative order, since List.sort
        // is stable.
        notes.sort((userNote1, userNote2) -> {
            if (userNote1.position.before(userNote2.position)) {
                return -1;
            }
            if (userNote1.position.after(userNote2.position)) {
                return 1;
            }
            return 0;
        });

        adapter.setItems(notes);
    }

    @Override
    protected void onSortByNewestFirst() {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();

        adapter.setItems(Managers.get(UserContentManager.class).getUserNotes());
    }

    @Override
    protected void onSortByOldestFirst() {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();

        adapter.setItems(Managers.get(UserContentManager.class).getUserNotes(UserContentManager.SORT_ASC));
    }

    private void edit(UserNote note, int position) {
        _editedNoteIndex = position;

        // Set up intent to edit user note
        Intent intent = new Intent(this, UserNoteEditorActivity.class);
        // The editor gets only the note's position, and refreshNote later looks the note up again
        // by that same position.
        intent.putExtra("position", note.position);

        // Launch user note editor activity
        _activityLauncher.launch(intent);
    }

    private void jump(UserNote note) {
        // Jump to user note position
        Intent intent = new Intent(this, MainActivity.class);
        // The "newPosition" action with the positionStart extra is what sends MainActivity to this
        // note.
        intent.setAction("newPosition");
        intent.putExtra("positionStart", note.position);

        startActivity(intent);
    }

    private void delete(final UserNote note, final int position) {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        final UserContentManager manager = Managers.get(UserContentManager.class);
        final UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();

        // Remove card immediately
        adapter.removeItem(position);
        // Keeps the expanded index on the same card: deleting the expanded card collapses it (-1),
        // and deleting one above shifts it up, e.g. expanded 5 with 3 deleted becomes 4.
        if (adapter._expandedIndex == position) {
            adapter._expandedIndex = -1;
        } else if (adapter._expandedIndex > position) {
            adapter._expandedIndex--;
        }

        Snackbar.show(getRecyclerView(),
            getString(R.string.user_note_removed_message_format, bible.getPositionTitle(note.position, Bible.PositionTitleFormat.FULL)),
            getString(R.string.undo), undo -> {
                if (undo) {
                    // Re-insert card
                    if (adapter._expandedIndex >= position) {
                        adapter._expandedIndex++;
                    }
                    adapter.insertItem(note, position);
                }
                else {
                    // Remove note for good
                    manager.removeUserNote(note);
                }
            });
    }

    /**
     * Swaps the card's note for the one the manager now holds at the same position, so edited text
     * shows up.
     */
    private void refreshNote(int position) {
        UserNotesAdapter adapter = (UserNotesAdapter)getAdapter();
        UserNote oldNote = adapter.getItem(position);
        UserNote newNote = Managers.get(UserContentManager.class).getUserNote(oldNote.position);

        adapter.replaceItem(oldNote, newNote);
    }

    /**
     * setTag marks each clickable view with its note, so the adapter's single click handler can
     * tell which note a click belongs to.
     */
    private static class UserNoteCardViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final TextView descriptionTextView;
        public final Button deleteButton;
        public final Button editButton;
        public final View expandButton;
        public final View expandedContent;

        public UserNoteCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.user_note_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.user_note_card_description_text_view);
            editButton = itemView.findViewById(R.id.user_note_card_edit_button);
            deleteButton = itemView.findViewById(R.id.user_note_card_delete_button);
            expandButton = itemView.findViewById(R.id.user_note_card_expand_button);
            expandedContent = itemView.findViewById(R.id.user_note_card_expanded_content);
        }

        public void setTag(Object value) {
            itemView.setTag(value);
            titleTextView.setTag(value);
            descriptionTextView.setTag(value);
            deleteButton.setTag(value);
            editButton.setTag(value);
        }
    }

    private static class UserNotesAdapter extends AnimatedRecyclerViewAdapter<UserNote, UserNoteCardViewHolder>
            implements View.OnClickListener {
        private final LayoutInflater _inflater;
        private final Bible _bible;

        private OnItemClickListener _itemClickListener;
        /**
         * Position of the one expanded card, or -1 when all are collapsed; the activity also
         * adjusts it when cards are removed or reinserted.
         */
        private int _expandedIndex = -1;

        public UserNotesAdapter(Context context) {
            super(context);

            _inflater = LayoutInflater.from(context);
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public interface OnItemClickListener {
            void onItemClick(int menuId, int position, UserNote userNote);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public UserNoteCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_user_note, parent, false);
            final UserNoteCardViewHolder holder = new UserNoteCardViewHolder(view);

            holder.itemView.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);

            View expandedContent = holder.expandedContent;
            expandedContent.setVisibility(View.GONE);

            holder.expandButton.setOnClickListener(button -> {
                if (expandedContent.getVisibility() == View.GONE) {
                    expandedContent.setVisibility(View.VISIBLE);
                    holder.expandButton.setRotation(180f);

                    // notifyItemChanged only schedules a rebind, and by then _expandedIndex points
                    // at the new card, so the old one binds collapsed.
                    if (_expandedIndex >= 0) {
                        // Collapse the already expanded card
                        notifyItemChanged(_expandedIndex);
                    }

                    // The position comes from the bound note, giving its current place in the
                    // adapter's list.
                    _expandedIndex = getItemPosition((UserNote)holder.itemView.getTag());
                } else {
                    expandedContent.setVisibility(View.GONE);
                    holder.expandButton.setRotation(0f);

                    _expandedIndex = -1;
                }
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(UserNoteCardViewHolder holder, int position) {
            UserNote userNote = getItem(position);

            // Set card tag
            holder.setTag(userNote);

            holder.titleTextView.setText(_bible.getPositionTitle(userNote.position, Bible.PositionTitleFormat.FULL));
            holder.descriptionTextView.setText(userNote.text);

            // Both the visibility and the rotation are set on every bind, because a recycled
            // holder may still show another card's expanded state.
            int expandedIndex = _expandedIndex;
            // Show expanded content for item which was previously expanded
            holder.expandedContent.setVisibility(expandedIndex == position ? View.VISIBLE : View.GONE);
            holder.expandButton.setRotation(expandedIndex == position ? 180f : 0f);
        }

        @Override
        public void onClick(View view) {
            notifyClick(view.getId(), (UserNote)view.getTag());
        }

        private void notifyClick(int menuId, UserNote userNote) {
            if (_itemClickListener != null) {
                // The position sent on is the note's current index, which delete and edit then use
                // as an adapter position.
                _itemClickListener.onItemClick(menuId, getItemPosition(userNote), userNote);
            }
        }
    }
}
