package com.jalrafen.audiobible.widget;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback for reordering rows by dragging. Drags are started by the caller
 * (ItemTouchHelper.startDrag, for example from a handle), not by a long press, and rows cannot be
 * swiped away. Each step of a drag is passed to the adapter's onRowMoved.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    public interface AdjustableAdapter {
        void onRowMoved(int from, int to);
    }

    private final AdjustableAdapter _adapter;

    public ItemMoveCallback(final AdjustableAdapter adapter) {
        _adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Rows move up and down; in a grid of several columns they also move sideways.
     */
    @Override
    public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;

        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager && ((GridLayoutManager) layoutManager).getSpanCount() > 1) {
            dragFlags |= ItemTouchHelper.START | ItemTouchHelper.END;
        }

        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(
            @NonNull final RecyclerView recyclerView,
            @NonNull final RecyclerView.ViewHolder viewHolder,
            @NonNull final RecyclerView.ViewHolder target) {
        _adapter.onRowMoved(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());

        return true;
    }

    @Override
    public void onSwiped(@NonNull final RecyclerView.ViewHolder viewHolder, final int direction) {
    }
}
