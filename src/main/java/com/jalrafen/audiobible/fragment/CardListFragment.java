/*
 * Abstract base for screens that show cards in a RecyclerView grid, with an empty-list message and
 * an optional floating action button or button menu. onCreateView inflates the layout from
 * getLayoutId, looks up the views by fixed ids, installs a GridLayoutManager and starts with the
 * empty text visible. setAdapter registers a shared data observer, so any adapter change re-runs
 * checkAdapterItemCount, which switches between the list and the empty text. Showing or hiding the
 * button or menu recomputes the list's bottom padding. Helpers that use _recyclerView without a
 * null check need onCreateView to have run first.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

public abstract class CardListFragment extends Fragment {
    public CardListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A subclass may override getLayoutId, but its layout must contain the same view ids,
        // since the views are looked up by these fixed ids.
        final View layout = inflater.inflate(getLayoutId(), container, false);

        _recyclerView = layout.findViewById(R.id.card_list_recycler_view);
        _emptyListTextContainer = layout.findViewById(R.id.card_list_empty_list_text_container);
        _emptyListTitleTextView = layout.findViewById(R.id.card_list_empty_list_title_text_view);
        _emptyListMessageTextView = layout.findViewById(R.id.card_list_empty_list_message_text_view);
        _fab = layout.findViewById(R.id.card_list_fab);
        _fabMenu = layout.findViewById(R.id.card_list_fab_menu);

        // The column count comes from an integer resource, so it can vary with resource qualifiers
        // such as screen size.
        final int columnCount = requireActivity().getResources().getInteger(R.integer.card_column_count);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), columnCount);
        setLayoutManager(layoutManager);

        // Until an adapter with items is set, the empty text is shown and the list is gone.
        showEmptyListText(true);

        return layout;
    }

    /**
     * @see Fragment#onViewCreated(View, Bundle)
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * @see Fragment#onAttach(Context)
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    protected int getLayoutId() {
        return R.layout.fragment_card_list;
    }

    /**
     * Needs onCreateView to have run, because the text views are used without null checks.
     */
    protected void setEmptyListText(String title, String message) {
        _emptyListTitleTextView.setText(title);
        _emptyListMessageTextView.setText(message);
    }

    /**
     * The empty text and the list are never visible together.
     */
    protected void showEmptyListText(boolean show) {
        _emptyListTextContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        _recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void showFab(boolean show) {
        // Called before the views exist, this returns without doing anything.
        if ((_fab == null) || (_fabMenu == null) || (_recyclerView == null)) {
            // If not yet set up something had to cause this
            // before onCreateView, that's okay, just return.
            return;
        }

        _fab.setVisibility(show ? View.VISIBLE : View.GONE);
        updateFabMargin();
    }

    protected void setFabIcon(int drawableId) {
        if (_fab != null) {
            _fab.setIcon(drawableId);
        }
    }

    protected void setFibSizeMini(boolean sizeMini) {
        if (_fab != null) {
            // 1 is the mini size, 0 the normal size.
            _fab.setSize((sizeMini) ? FloatingActionButton.SIZE_MINI : FloatingActionButton.SIZE_NORMAL);
        }
    }

    protected void setFabClickListener(@Nullable View.OnClickListener listener) {
        if (_fab != null) {
            _fab.setOnClickListener(listener);
        }
    }

    protected void showFabMenu(boolean show) {
        if ((_fab == null) || (_fabMenu == null) || (_recyclerView == null)) {
            // If not yet set up something had to cause this
            // before onCreateView, that's okay, just return.
            return;
        }

        _fabMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        updateFabMargin();
    }

    protected void addFabMenuItem(int drawableId, @Nullable View.OnClickListener listener) {
        if (_fabMenu != null) {
            // Each call creates and appends another mini button; nothing here removes menu
            // buttons.
            final FloatingActionButton newItem = new FloatingActionButton(getActivity());
            newItem.setSize(FloatingActionButton.SIZE_MINI);
            newItem.setIcon(drawableId);
            newItem.setOnClickListener(listener);

            _fabMenu.addButton(newItem);
        }
    }

    protected void closeFabMenu() {
        if (_fabMenu != null) {
            _fabMenu.collapse();
        }
    }

    /**
     * The bottom padding is the fab margin dimension while either the button or the menu is
     * visible, and 0 otherwise. Left and right padding are kept, and top padding is always reset
     * to 0.
     */
    private void updateFabMargin() {
        if ((_recyclerView == null) || (_fab == null) || (_fabMenu == null)) {
            return;
        }

        boolean showFab = (_fab.getVisibility() == View.VISIBLE) ||
                (_fabMenu.getVisibility() == View.VISIBLE);

        final int paddingLeft = _recyclerView.getPaddingLeft();
        final int paddingRight = _recyclerView.getPaddingRight();

        final int paddingBottom = (showFab) ?
                getResources().getDimensionPixelSize(R.dimen.card_list_fab_margin) : 0;

        _recyclerView.setPadding(paddingLeft, 0, paddingRight, paddingBottom);
    }

    protected RecyclerView getRecyclerView() {
        return _recyclerView;
    }

    /**
     * The observer is moved from the old adapter to the new one so only the current adapter drives
     * the empty text. The count is then checked at once, because registering an observer does not
     * trigger a callback. A null adapter shows the empty text.
     */
    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        final RecyclerView.Adapter<?> oldAdapter = _recyclerView.getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(_dataObserver);
        }

        if (adapter != null) {
            adapter.registerAdapterDataObserver(_dataObserver);
        }

        _recyclerView.setAdapter(adapter);

        checkAdapterItemCount();
    }

    protected RecyclerView.Adapter<?> getAdapter() {
        return _recyclerView.getAdapter();
    }

    protected void setLayoutManager(RecyclerView.LayoutManager layout) {
        _recyclerView.setLayoutManager(layout);
    }

    protected RecyclerView.LayoutManager getLayoutManager() {
        return _recyclerView.getLayoutManager();
    }

    /**
     * Shows the empty text when there is no adapter or it reports zero items.
     */
    private void checkAdapterItemCount() {
        final RecyclerView.Adapter<?> adapter = _recyclerView.getAdapter();
        showEmptyListText((adapter == null) || (adapter.getItemCount() == 0));
    }

    private RecyclerView _recyclerView;
    private View _emptyListTextContainer;
    private TextView _emptyListTitleTextView;
    private TextView _emptyListMessageTextView;
    private FloatingActionButton _fab;
    private FloatingActionsMenu _fabMenu;

    /**
     * Every callback rechecks the whole item count and ignores the reported ranges.
     */
    private final RecyclerView.AdapterDataObserver _dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkAdapterItemCount();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            checkAdapterItemCount();
        }
    };
}
