package com.jalrafen.audiobible.widget;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * RecyclerView adapter over its own list of items. Every change goes through the notifyItem*
 * calls, so the RecyclerView animates inserts, removals, moves and replacements.
 */
public abstract class AnimatedRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final Context _context;
    private final List<T> _items = new ArrayList<>();

    // </editor-fold>

    public AnimatedRecyclerViewAdapter(final Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    public T getItem(final int position) {
        return _items.get(position);
    }

    /**
     * The adapter's own list, not a copy. A caller that reorders it must send the matching notify
     * call itself.
     */
    public List<T> getItems() {
        return _items;
    }

    /**
     * Replaces all items. The list is copied. Items found in both lists (by equals) stay and are
     * moved and rebound; the others are animated out or in. A null list empties the adapter.
     */
    public void setItems(@Nullable final List<T> items) {
        final List<T> oldItems = new ArrayList<>(_items);
        final List<T> newItems = items != null ? new ArrayList<>(items) : new ArrayList<>();

        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(final int oldPosition, final int newPosition) {
                return Objects.equals(oldItems.get(oldPosition), newItems.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(final int oldPosition, final int newPosition) {
                // An item may have changed in place (or its view type with it), so kept rows are
                // always rebound.
                return false;
            }
        });

        _items.clear();
        _items.addAll(newItems);

        result.dispatchUpdatesTo(this);
    }

    public void addItem(final T item) {
        _items.add(item);

        notifyItemInserted(_items.size() - 1);
    }

    public void addItems(final List<T> items) {
        final int start = _items.size();

        _items.addAll(items);

        notifyItemRangeInserted(start, items.size());
    }

    /**
     * An index past the end appends the item.
     */
    public void insertItem(final T item, final int index) {
        final int position = Math.min(index, _items.size());

        _items.add(position, item);

        notifyItemInserted(position);
    }

    public void removeItem(final T item) {
        final int position = _items.indexOf(item);

        if (position >= 0) {
            removeItem(position);
        }
    }

    public void removeItem(final int position) {
        _items.remove(position);

        notifyItemRemoved(position);
    }

    /**
     * Puts newItem in oldItem's place. Nothing happens when oldItem is not in the list.
     */
    public void replaceItem(final T oldItem, final T newItem) {
        final int position = _items.indexOf(oldItem);

        if (position >= 0) {
            _items.set(position, newItem);

            notifyItemChanged(position);
        }
    }

    public int indexOf(final T item) {
        return _items.indexOf(item);
    }

    public int getItemPosition(final T item) {
        return indexOf(item);
    }
}
