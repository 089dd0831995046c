/*
 * Shows the user's bookmarks as expandable cards with edit, delete and jump actions, on top of
 * UserContentCardListActivity's sort and filter hooks. BookmarksAdapter binds each Bookmark to a
 * card and forwards clicks on the card body and its buttons to one listener, which onCreate routes
 * to delete, edit or jump. Sorting reloads bookmarks from UserContentManager while filtering
 * narrows the adapter's current items, so needsSort and needsFilter are chained so that a sort
 * runs before each filter. Deletion is deferred: the card disappears at once, but the stored
 * bookmark is removed only when the snackbar callback reports no undo. Editing goes through an
 * activity-result launcher, and the card is re-read from storage when the editor returns
 * RESULT_FIRST_USER.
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
import com.jalrafen.audiobible.data.usercontent.Bookmark;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class BookmarksActivity
        extends UserContentCardListActivity
        implements ActivityResultCallback<ActivityResult>
{
    private static class BookmarkCardViewHolder
            extends RecyclerView.ViewHolder
    {
        public final TextView titleTextView;
        public final TextView descriptionTextView;
        public final Button editButton;
        public final Button deleteButton;
        public final View expandButton;
        public final View expandedContent;

        public BookmarkCardViewHolder(final View itemView)
        {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.bookmark_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.bookmark_card_description_text_view);

            editButton = itemView.findViewById(R.id.bookmark_card_edit_button);
            deleteButton = itemView.findViewById(R.id.bookmark_card_delete_button);
            expandButton = itemView.findViewById(R.id.bookmark_card_expand_button);
            expandedContent = itemView.findViewById(R.id.bookmark_card_expanded_content);
        }

        /**
         * The bound Bookmark is stored on every view that uses the adapter's shared onClick,
         * because onClick recovers the bookmark from the clicked view's tag. The expand button is
         * not tagged; its lambda reads itemView's tag instead.
         */
        public void setTag(Object tag)
        {
            itemView.setTag(tag);

            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);

            deleteButton.setTag(tag);
            editButton.setTag(tag);
        }
    }

    /**
     * At most one card is expanded at a time, and its adapter position is tracked in
     * _expandedIndex.
     */
    private static class BookmarksAdapter
            extends AnimatedRecyclerViewAdapter<Bookmark, BookmarkCardViewHolder>
            implements View.OnClickListener
    {
        public interface OnItemClickListener
        {
            void onItemClick(final int id, final int position, final Bookmark bookmark);
        }

        private final LayoutInflater _inflater;
        private final Bible _bible;
        private OnItemClickListener _itemClickListener;

        /**
         * -1 means no card is expanded. The activity's delete reads and shifts this value directly
         * when cards are removed or restored.
         */
        private int _expandedIndex;

        public BookmarksAdapter(Context context)
        {
            super(context);

            _expandedIndex = -1;
            _inflater = LayoutInflater.from(context);

            // The Bible is fetched once here and reused for every card title this adapter binds.
            _bible = Managers.get(Library.class).getCurrentBible();
        }

        public void setOnItemClickListener(OnItemClickListener l)
        {
            _itemClickListener = l;
        }

        @Override
        public BookmarkCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = _inflater.inflate(R.layout.card_bookmark, parent, false);

            BookmarkCardViewHolder viewHolder = new BookmarkCardViewHolder(itemView);
            // The card body and both buttons share one onClick. notifyClick passes the view id so
            // the listener can tell them apart; the body's id matches neither button, so it leads
            // to jump.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.deleteButton.setOnClickListener(this);
            viewHolder.editButton.setOnClickListener(this);

            // New holders start collapsed; onBindViewHolder then applies the real state.
            viewHolder.expandedContent.setVisibility(View.GONE);
            viewHolder.expandButton.setOnClickListener((view) ->
            {
                if (viewHolder.expandedContent.getVisibility() == View.GONE)
                {
                    viewHolder.expandedContent.setVisibility(View.VISIBLE);
                    viewHolder.expandButton.setRotation(180);

                    // Rebinding the previously expanded card makes it collapse, because
                    // onBindViewHolder shows content only when position equals _expandedIndex. For
                    // example, with card 2 open, expanding card 5 rebinds card 2; at layout time 2
                    // != 5, so card 2 collapses.
                    if (_expandedIndex >= 0)
                        notifyItemChanged(_expandedIndex);

                    // The position comes from the bookmark stored in the tag, not from the holder.
                    _expandedIndex = getItemPosition((Bookmark)viewHolder.itemView.getTag());
                }
                else
                {
                    viewHolder.expandedContent.setVisibility(View.GONE);
                    viewHolder.expandButton.setRotation(0);
                    _expandedIndex = -1;
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(BookmarkCardViewHolder holder, int position)
        {
            Bookmark item = getItem(position);
            holder.setTag(item);

            holder.titleTextView.setText(
                    _bible.getPositionTitle(item.position, Bible.PositionTitleFormat.FULL));

            holder.descriptionTextView.setText(item.text);

            // Recycled holders may still show another card's expanded state, so visibility and
            // rotation are both reset on every bind.
            holder.expandedContent.setVisibility((_expandedIndex == position) ? View.VISIBLE : View.GONE);
            holder.expandButton.setRotation((_expandedIndex == position) ? 180 : 0);
        }

        @Override
        public void onClick(View v)
        {
            notifyClick(v.getId(), (Bookmark)v.getTag());
        }

        private void notifyClick(final int id, Bookmark bookmark)
        {
            if (_itemClickListener != null)
            {
                // The position is recomputed from the bookmark at click time, so it reflects any
                // removals made since the card was bound.
                _itemClickListener.onItemClick(id, getItemPosition(bookmark), bookmark);
            }
        }
    }

    /**
     * Holds the index of the card sent to the editor, or -1 when none. It is set in edit and
     * cleared in onActivityResult.
     */
    private int _editedBookmarkIndex = -1;
    /**
     * Marks that a sort-then-filter pass is running, so needsFilter and needsSort do not recurse
     * into each other.
     */
    private boolean _sortFilterProcessStarted;
    private ActivityResultLauncher<Intent> _editLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!isFinishing())
        {
            setTitle(R.string.bookmarks);

            showFab(false);
            setEmptyListText(getString(R.string.bookmarks_empty_title), getString(R.string.bookmarks_empty_message));

            // result launchers must be registered before the activity is started
            _editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

            BookmarksAdapter adapter = new BookmarksAdapter(this);
            // Clicks are dispatched by the clicked view's id.
            adapter.setOnItemClickListener((id, position, bookmark) ->
            {
                if (id == R.id.bookmark_card_delete_button)
                {
                    delete(bookmark, position);
                }
                else if (id == R.id.bookmark_card_edit_button)
                {
                    edit(bookmark, position);
                }
                else
                {
                    jump(bookmark);
                }
            });

            setAdapter(adapter);

            getRecyclerView().addItemDecoration(new DividerItemDecoration(this,
                    DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    public void onActivityResult(final ActivityResult result)
    {
        // A result is handled only if an edit was started here. The index is reset afterwards in
        // every case so a stale index is not reused.
        if (_editedBookmarkIndex != -1)
        {
            if (result.getResultCode() == RESULT_FIRST_USER)
            {
                refreshBookmark(_editedBookmarkIndex);
            }
        }
        _editedBookmarkIndex = -1;
    }

    /**
     * Called from outside, this redirects to needsSort, which reloads the list and then calls back
     * in here with the flag set, reaching super.needsFilter. Without the redirect, onFilterByTags
     * would narrow an already filtered list.
     */
    @Override
    protected void needsFilter()
    {
        if (_sortFilterProcessStarted == false)
        {
            needsSort();
        }
        else
        {
            super.needsFilter();
        }
    }

    @Override
    protected void needsSort()
    {
        if (_sortFilterProcessStarted == false)
        {
            _sortFilterProcessStarted = true;
        }

        // The order matters: super.needsSort reloads the full list, then needsFilter filters it,
        // then the flag is cleared for the next outside call.
        super.needsSort();
        needsFilter();

        _sortFilterProcessStarted = false;
    }

    @Override
    protected void onFilterByTags(final List<Tag> tags)
    {
        // An empty tag list leaves the sorted list unfiltered. Otherwise a bookmark is kept if it
        // has any of the tags; for example, with filter {A, B}, a bookmark tagged only B is kept,
        // and break stops further checks.
        if (tags.size() > 0)
        {
            BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();

            List<Bookmark> filtered = new ArrayList<>();
            UserContentManager contentMgr = Managers.get(UserContentManager.class);
            for (Bookmark bookmark : adapter.getItems())
            {
                List<Tag> bookmarkTags = contentMgr.getUserContentTags(bookmark);
                for (Tag tag : tags)
                {
                    if (bookmarkTags.contains(tag))
                    {
                        filtered.add(bookmark);
                        break;
                    }
                }
            }
            adapter.setItems(filtered);
        }
    }

    @Override
    protected void onSortByPosition()
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();

        // A fresh list is sorted by Bible position using before and after. List.sort is stable, so
        // bookmarks at the same position keep their relative order.
        List<Bookmark> items = Managers.get(UserContentManager.class).getBookmarks();
        items.sort((i, j) ->
        {
            if (i.position.before(j.position))
                return -1;
            else if (i.position.after(j.position))
                return 1;
            else
                return 0;
        });
        adapter.setItems(items);
    }

    @Override
    protected void onSortByNewestFirst()
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        // Newest-first uses getBookmarks' default order unchanged, while oldest-first asks for
        // SORT_ASC.
        adapter.setItems(Managers.get(UserContentManager.class).getBookmarks());
    }

    @Override
    protected void onSortByOldestFirst()
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        adapter.setItems(Managers.get(UserContentManager.class).getBookmarks(UserContentManager.SORT_ASC));
    }

    private void jump(Bookmark bookmark)
    {
        Intent intent = new Intent(BookmarksActivity.this, MainActivity.class);
        // These string keys have no shared constants here, so they must match what MainActivity
        // reads.
        intent.setAction("newPosition");
        intent.putExtra("positionStart", bookmark.position);
        startActivity(intent);
    }

    private void delete(Bookmark bookmark, int index)
    {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        UserContentManager contentMgr = Managers.get(UserContentManager.class);

        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        // The card leaves the adapter immediately, and _expandedIndex is shifted so the same card
        // stays expanded. For example, with card 4 expanded, deleting card 2 moves it to 3, while
        // deleting card 4 itself clears it to -1.
        adapter.removeItem(bookmark);
        if (adapter._expandedIndex == index)
            adapter._expandedIndex = -1;
        else if (adapter._expandedIndex > index)
            adapter._expandedIndex--;

        Snackbar.show(getRecyclerView(),
                getString(R.string.bookmark_removed_message_format,
                        bible.getPositionTitle(bookmark.position,
                                Bible.PositionTitleFormat.FULL)),
                getString(R.string.undo),
                (undo) ->
                {
                    // Undo reinserts the card at its old index and shifts the expanded index back.
                    // For example, expanded 3 after deleting 2 becomes 4 again, since 3 >= 2.
                    if (undo)
                    {
                        if (adapter._expandedIndex >= index)
                            adapter._expandedIndex++;
                        adapter.insertItem(bookmark, index);
                    }
                    else
                    {
                        // Storage is changed only on this path, so undone deletions never reach
                        // UserContentManager.
                        contentMgr.removeBookmark(bookmark);
                    }
                });
    }

    private void edit(Bookmark bookmark, int index)
    {
        // The index is remembered for onActivityResult; the editor itself receives only the
        // bookmark's position.
        _editedBookmarkIndex = index;

        Intent intent = new Intent(this, BookmarkEditorActivity.class);
        intent.putExtra("position", bookmark.position);

        _editLauncher.launch(intent);
    }

    private void refreshBookmark(int index)
    {
        BookmarksAdapter adapter = (BookmarksAdapter)getAdapter();
        // The card at the remembered index is replaced with a copy re-read from storage by its
        // position. This relies on the index still pointing to the same card.
        Bookmark bookmark = adapter.getItem(index);

        UserContentManager contentMgr = Managers.get(UserContentManager.class);
        adapter.replaceItem(bookmark, contentMgr.getBookmark(bookmark.position));
    }
}
