/*
 * Shows the user's tags as expandable cards, each with counts of the playlists, bookmarks,
 * highlights and user notes carrying that tag, plus buttons to open those lists, rename the tag or
 * delete it. The activity builds a TagsAdapter over the tags from UserContentManager and routes
 * each card button click, by view id, to one of its handlers. The activity and the adapter share
 * the adapter's _expandedIndex, which the activity shifts when a card is removed or restored so
 * that the same card stays open. A local "contentTagsUpdated" broadcast rebinds all cards; the
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.jalrafen.audiobible.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

public class TagsActivity extends CardListActivity
{
    /**
     * Rebinds every visible card on a "contentTagsUpdated" broadcast. Counts are queried again at
     * bind time, so changes made elsewhere show up here.
     */
    private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        // List setup is skipped when the base onCreate has already started finishing, but the
        // receiver below is still registered, so the unregister in onDestroy always has a matching
        // registration.
        if(!isFinishing())
        {
            setTitle(R.string.tags_title);
            setEmptyListText(getString(R.string.tags_empty_title), getString(R.string.tags_empty_message));

            TagsAdapter adapter = new TagsAdapter(this);
            // Every card button reports its own view id here. Ids other than these six do nothing.
            adapter.setOnItemClickListener( (viewId, index, tag) ->
            {
                if(viewId == R.id.tag_card_playlists_button)
                    showPlaylists(tag);
                else if(viewId == R.id.tag_card_bookmarks_button)
                    showBookmarks(tag);
                else if(viewId == R.id.tag_card_highlights_button)
                    showHighlights(tag);
                else if(viewId == R.id.tag_card_user_notes_button)
                    showUserNotes(tag);
                else if(viewId == R.id.tag_card_delete_button)
                    delete(tag, index);
                else if(viewId == R.id.tag_card_rename_button)
                    rename(tag, index);
            });
            setAdapter(adapter);

            getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(_broadcastReceiver, new IntentFilter("contentTagsUpdated"));
    }

    @Override
	protected void onDestroy()
	{
	    super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
    }

    /**
     * Removes the card at once, but the tag is deleted from storage only when the snackbar closes
     * without undo. _expandedIndex is kept pointing at the same card: with card 5 open, deleting
     * card 2 makes it 4, deleting card 5 makes it -1 (none), and deleting card 7 leaves it at 5.
     */
    private void delete(final Tag tag, final int index)
    {
        final TagsAdapter adapter = (TagsAdapter)getAdapter();
        adapter.removeItem(tag);
        if(adapter._expandedIndex == index)
            adapter._expandedIndex = -1;
        else if(adapter._expandedIndex > index)
            adapter._expandedIndex--;
        Snackbar.show(getRecyclerView(),
                      getString(R.string.tag_removed_message),
                      getString(R.string.undo),
                      undo ->
        {
            // Undo reverses the earlier shift before reinserting at the old position. In the
            // example above, 4 >= 2 so it returns to 5. If the deleted card was the open one, it
            // comes back collapsed because -1 is below every index.
            if(undo)
            {
                if(adapter._expandedIndex >= index)
                    adapter._expandedIndex++;
                adapter.insertItem(tag, index);
            }
            else
            {
                // Only at this point does the tag leave UserContentManager, so an undone delete
                // never touches storage.
                Managers.get(UserContentManager.class).removeTag(tag, false);
            }
        });
    }

    /**
     * The Save handler is attached after show() instead of through the builder. A builder-supplied
     * button always dismisses the dialog, while this listener keeps it open when the name is
     * rejected.
     */
    private void rename(final Tag tag, int index)
    {
        @SuppressLint("InflateParams") View container = View.inflate(this, R.layout.dialog_edit_text, null);
        final EditText text = container.findViewById(R.id.edit_text);
        text.setText(tag.name);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.create_tag_prompt))
                .setView(container)
                .setPositiveButton(getString(R.string.save), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
        Window window = dialog.getWindow();
        if(window != null)
        {
            // Clear the focus-blocking flags so the EditText in the dialog can receive input.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Opens the keyboard as soon as the dialog appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v ->
        {
            UserContentManager manager = Managers.get(UserContentManager.class);
            // A blank or whitespace-only name is ignored and the dialog stays open with no error.
            // A name for which tagExists is true shows an error on the field.
            String name = text.getText().toString().trim();
            if(!TextUtils.isEmpty(name))
            {
                if(!manager.tagExists(name))
                {
                    // The Tag object is changed in place, so the adapter's item already holds the
                    // new name. setTag then persists it, and the rebind updates the card title.
                    tag.name = name;
                    manager.setTag(tag);
                    dialog.dismiss();
                    getAdapter().notifyDataSetChanged();
                }
                else
                {
                    text.setError(getString(R.string.tag_create_prompt_error));
                }
            }
        });
    }

    /**
     * This handler and the three below it all pass the tag by its name under the "tag" extra, not
     * as the Tag object.
     */
    private void showPlaylists(Tag tag)
    {
        Intent intent = new Intent(this, PlaylistsActivity.class);
        intent.putExtra("tag", tag.name);
        startActivity(intent);
    }

    private void showBookmarks(Tag tag)
    {
        Intent intent = new Intent(this, BookmarksActivity.class);
        intent.putExtra("tag", tag.name);
        startActivity(intent);
    }

    private void showHighlights(Tag tag)
    {
        Intent intent = new Intent(this, HighlightsActivity.class);
        intent.putExtra("tag", tag.name);
        startActivity(intent);
    }

    private void showUserNotes(Tag tag)
    {
        Intent intent = new Intent(this, UserNotesActivity.class);
        intent.putExtra("tag", tag.name);
        startActivity(intent);
    }

    /**
     * The adapter is the single click listener for the six action buttons on every card. It turns
     * a click into (view id, current index, tag) for the activity. At most one card is expanded,
     * and it is tracked by position.
     */
    private static class TagsAdapter extends AnimatedRecyclerViewAdapter<Tag, TagViewHolder> implements View.OnClickListener
    {
        public interface OnItemClickListener
        {
            void onItemClick(int viewId, int index, Tag item);
        }

        /**
         * Position of the expanded card, or -1 when none is open. It is read in onBindViewHolder
         * and written by the expand button and by the activity's delete and undo.
         */
        private int _expandedIndex = -1;
        private final LayoutInflater _inflater;
        private final UserContentManager _manager;
        private OnItemClickListener _listener;

        public TagsAdapter(@NonNull Context context)
        {
            super(context);

            _inflater = LayoutInflater.from(context);
            _manager = Managers.get(UserContentManager.class);

            // Items are loaded once here. Later changes come from removeItem and insertItem or
            // from rebinding.
            setItems(_manager.getTags());
        }

        public void setOnItemClickListener(OnItemClickListener listener)
        {
            _listener = listener;
        }

        // region RecyclerViewAdapter methods

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = _inflater.inflate(R.layout.card_tag, parent, false);
            TagViewHolder viewHolder = new TagViewHolder(view);
            viewHolder.setOnClickListener(this);
            viewHolder.expandedContent.setVisibility(View.GONE);
            // Opening a card shows it directly on this holder and then marks the previously open
            // position as changed. That rebind runs later, after _expandedIndex has been updated,
            // so it collapses. Example: card 2 is open and the user taps card 4. Card 4 expands,
            // position 2 is queued, _expandedIndex becomes 4, and position 2 rebinds as GONE. The
            // index comes from indexOf on the bound tag.
            viewHolder.expandButton.setOnClickListener(v ->
            {
                if(viewHolder.expandedContent.getVisibility() == View.GONE)
                {
                    viewHolder.expandedContent.setVisibility(View.VISIBLE);
                    viewHolder.expandButton.setRotation(180);
                    // Close previously expanded item.
                    if(0 <= _expandedIndex)
                        notifyItemChanged(_expandedIndex);
                    // Set new expanded item index.
                    _expandedIndex = indexOf((Tag)viewHolder.itemView.getTag());
                }
                else
                {
                    viewHolder.expandedContent.setVisibility(View.GONE);
                    viewHolder.expandButton.setRotation(0);
                    // Set to "no expanded item".
                    _expandedIndex = -1;
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position)
        {
            Tag tag = getItem(position);
            holder.titleTextView.setText(tag.name);
            // Counts are fetched from the manager on every bind, so each notifyDataSetChanged
            // refreshes them.
            holder.playlistsCountTextView.setText(Integer.toString(_manager.getPlaylists(tag).size()));
            holder.bookmarksCountTextView.setText(Integer.toString(_manager.getBookmarks(tag).size()));
            holder.highlightsCountTextView.setText(Integer.toString(_manager.getHighlights(tag).size()));
            holder.userNotesCountTextView.setText(Integer.toString(_manager.getUserNotes(tag).size()));
            // Visibility and arrow rotation are set on each bind from _expandedIndex, because a
            // recycled holder may still show another card's expanded state.
            holder.expandedContent.setVisibility(_expandedIndex == position ? View.VISIBLE : View.GONE);
            holder.expandButton.setRotation(_expandedIndex == position ? 180 : 0);
            // The shared click listener and the expand button read the bound item from the tag.
            holder.setTag(tag);
        }

        @Override
        public void onClick(View view)
        {
            // Clicks are dropped when no listener has been set.
            if(_listener != null)
            {
                // The item is the one stored at the last bind; the listener then gets its current
                // indexOf.
                Tag tag = (Tag)view.getTag();
                _listener.onItemClick(view.getId(), indexOf(tag), tag);
            }
        }

        // endregion
    }

    /**
     * Holds one card's views. setOnClickListener and setTag cover the same six action buttons, so
     * each button that reports a click also carries the bound Tag.
     */
    private static class TagViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleTextView;
        public final View playlistsButton;
        public final TextView playlistsCountTextView;
        public final View bookmarksButton;
        public final TextView bookmarksCountTextView;
        public final View highlightsButton;
        public final TextView highlightsCountTextView;
        public final View userNotesButton;
        public final TextView userNotesCountTextView;
        public final View renameButton;
        public final View deleteButton;
        public final View expandButton;
        public final View expandedContent;

        public TagViewHolder(@NonNull View view)
        {
            super(view);

            titleTextView = view.findViewById(R.id.tag_card_title_text_view);
            playlistsButton = view.findViewById(R.id.tag_card_playlists_button);
            playlistsCountTextView = view.findViewById(R.id.tag_card_playlists_count_text_view);
            bookmarksButton = view.findViewById(R.id.tag_card_bookmarks_button);
            bookmarksCountTextView = view.findViewById(R.id.tag_card_bookmarks_count_text_view);
            highlightsButton = view.findViewById(R.id.tag_card_highlights_button);
            highlightsCountTextView = view.findViewById(R.id.tag_card_highlights_count_text_view);
            userNotesButton = view.findViewById(R.id.tag_card_user_notes_button);
            userNotesCountTextView = view.findViewById(R.id.tag_card_user_notes_count_text_view);
            renameButton = view.findViewById(R.id.tag_card_rename_button);
            deleteButton = view.findViewById(R.id.tag_card_delete_button);
            expandButton = view.findViewById(R.id.tag_card_expand_button);
            expandedContent = view.findViewById(R.id.tag_card_expanded_content);
        }

        public void setOnClickListener(View.OnClickListener listener)
        {
            playlistsButton.setOnClickListener(listener);
            bookmarksButton.setOnClickListener(listener);
            highlightsButton.setOnClickListener(listener);
            userNotesButton.setOnClickListener(listener);
            renameButton.setOnClickListener(listener);
            deleteButton.setOnClickListener(listener);
        }

        /**
         * The item view's tag is read by the expand button, and the button tags are read by the
         * adapter's onClick.
         */
        public void setTag(Object tag)
        {
            itemView.setTag(tag);
            playlistsButton.setTag(tag);
            bookmarksButton.setTag(tag);
            highlightsButton.setTag(tag);
            userNotesButton.setTag(tag);
            renameButton.setTag(tag);
            deleteButton.setTag(tag);
        }
    }
}
