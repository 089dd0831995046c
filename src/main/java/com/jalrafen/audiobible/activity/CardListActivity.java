/*
 * Base screen for any card list: onCreate sets a shared layout, looks up the recycler view, the
 * empty-list text and the floating buttons, installs a grid layout manager and starts in the empty
 * state. Subclasses supply data through setAdapter, which moves one shared data observer from the
 * old adapter to the new one. After that, every change to the data runs checkAdapterItemCount,
 * which switches between showing the list and showing the empty-list text. The FAB helpers change
 * visibility and then recompute the list's bottom padding.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.widget.FloatingActionButton;
import com.jalrafen.audiobible.widget.FloatingActionsMenu;

public abstract class CardListActivity extends BaseActivity
{
    private RecyclerView _recyclerView;
    private View _emptyListTextContainer;
    private TextView _emptyListTitleTextView;
    private TextView _emptyListMessageTextView;

    private FloatingActionButton _fab;
    private FloatingActionsMenu _fabMenu;

    /**
     * One observer instance is reused for every adapter this screen is given. Each callback
     * ignores the range it reports and rechecks the total item count, so the empty state always
     * follows the latest count.
     */
    private final RecyclerView.AdapterDataObserver _dataObserver = new RecyclerView.AdapterDataObserver()
    {
        // Called whenever the adapter data changes.
        @Override
        public void onChanged()
        {
            checkAdapterItemCount();
        }

        // Called whenever a number of items changes in the adapter.
        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        // Called whenever a number of items are added to the adapter.
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        // Called whenever a number of items are removed from the adapter.
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            checkAdapterItemCount();
        }

        // Called whenever a number of items are moved within the adapter.
        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
        {
            checkAdapterItemCount();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the activity is already finishing, no layout is set and every view field stays
        // null. The FAB helpers check for this, but the adapter, layout-manager and empty-text
        // methods assume this branch ran.
        if (!isFinishing())
        {
            setContentView(R.layout.activity_card_list);

            setDisplayHomeAsUpEnabled(true);

            // hide the subtitle by default. Subclasses can set the subtitle text to customize the page title.
            TextView subtitleTextView = findViewById(R.id.card_list_subtitle);
            subtitleTextView.setVisibility(View.GONE);

            _recyclerView = findViewById(R.id.card_list_recycler_view);
            _emptyListTextContainer = findViewById(R.id.card_list_empty_list_text_container);
            _emptyListTitleTextView = findViewById(R.id.card_list_empty_list_title_text_view);
            _emptyListMessageTextView = findViewById(R.id.card_list_empty_list_message_text_view);

            _fab = findViewById(R.id.card_list_fab);
            _fabMenu = findViewById(R.id.card_list_fab_menu);

            // default the layout manager to a grid
            setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.card_column_count)));

            // Start in the empty state; the list only becomes visible once setAdapter or the
            // observer sees at least one item.
            showEmptyListText(true);
        }
    }

    protected void setSubtitle(String subtitle)
    {
        TextView subtitleTextView = findViewById(R.id.card_list_subtitle);

        // A null subtitle and "" both set the view to GONE, so no blank line is left under the
        // title.
        if ((subtitle == null) || (subtitle.length() == 0))
        {
            subtitleTextView.setVisibility(View.GONE);
        }
        else
        {
            subtitleTextView.setVisibility(View.VISIBLE);
            subtitleTextView.setText(subtitle);
        }
    }

    protected void showFab(boolean visible)
    {
        // Returns without effect when onCreate skipped view setup.
        if ((_fab == null) || (_fabMenu == null) || (_recyclerView == null))
        {
            return;
        }

        _fab.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The padding depends on both the FAB and the menu, so it is recomputed after either
        // visibility changes.
        updateFabMargin();
    }

    protected void setFabIcon(int iconID)
    {
        if (_fab != null)
        {
            _fab.setIcon(iconID);
        }
    }

    protected void setFabClickListener(View.OnClickListener listener)
    {
        if (_fab != null)
        {
            _fab.setOnClickListener(listener);
        }
    }

    protected void showFabMenu(boolean visible)
    {
        if ((_fab == null) || (_fabMenu == null) || (_recyclerView == null))
        {
            return;
        }

        _fabMenu.setVisibility(visible ? View.VISIBLE : View.GONE);

        updateFabMargin();
    }

    protected void addFabMenuItem(int iconID, View.OnClickListener listener)
    {
        if (_fabMenu != null)
        {
            // Each call appends a new mini button, so two calls with the same icon add two
            // buttons.
            FloatingActionButton fab = new FloatingActionButton(this);

            // mini size
            fab.setSize(FloatingActionButton.SIZE_MINI);
            fab.setIcon(iconID);
            fab.setOnClickListener(listener);

            _fabMenu.addButton(fab);
        }
    }

    private void updateFabMargin()
    {
        if ((_recyclerView == null) || (_fab == null) || (_fabMenu == null))
        {
            return;
        }

        // Either button being visible reserves bottom space. Example: FAB GONE and menu VISIBLE
        // gives bottom = card_list_fab_margin in pixels; both GONE gives 0.
        boolean fabVisible = (_fab.getVisibility() == View.VISIBLE) || (_fabMenu.getVisibility() == View.VISIBLE);
        int left = _recyclerView.getPaddingLeft();
        int right = _recyclerView.getPaddingRight();
        int bottom = fabVisible ? getResources().getDimensionPixelSize(R.dimen.card_list_fab_margin) : 0;

        // Left and right keep their current values, but top is forced to 0 on every call.
        _recyclerView.setPadding(left, 0, right, bottom);
    }

    protected RecyclerView getRecyclerView()
    {
        return _recyclerView;
    }

    /**
     * The text is only seen while showEmptyListText(true) is in effect, which happens whenever the
     * adapter is null or empty.
     */
    protected void setEmptyListText(String title, String message)
    {
        _emptyListTitleTextView.setText(title);
        _emptyListMessageTextView.setText(message);
    }

    /**
     * Shows or hides the customizable text indicating that the list is empty, hiding or showing the list accordingly.
     * @param visible Whether or not the empty list text should be visible.
     */
    protected void showEmptyListText(boolean visible)
    {
        _emptyListTextContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The list and the empty text are always toggled opposite to each other, so exactly one of
        // them is shown.
        _recyclerView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    protected void setAdapter(RecyclerView.Adapter<?> adapter)
    {
        // The observer is removed from the previous adapter first, so a replaced adapter can no
        // longer flip this screen's empty state.
        RecyclerView.Adapter<?> currentAdapter = _recyclerView.getAdapter();

        if (currentAdapter != null)
        {
            currentAdapter.unregisterAdapterDataObserver(_dataObserver);
        }

        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(_dataObserver);
        }

        _recyclerView.setAdapter(adapter);

        // Registering an observer does not fire it, so the count is checked at once. A null
        // adapter or zero items shows the empty text.
        checkAdapterItemCount();
    }

    protected RecyclerView.Adapter<?> getAdapter()
    {
        return _recyclerView.getAdapter();
    }

    protected void setLayoutManager(RecyclerView.LayoutManager manager)
    {
        _recyclerView.setLayoutManager(manager);
    }

    protected RecyclerView.LayoutManager getLayoutManager()
    {
        return _recyclerView.getLayoutManager();
    }

    /**
     * Checks whether or not there are any items in the adapter, and shows the empty list text if there are none.
     */
    private void checkAdapterItemCount()
    {
        RecyclerView.Adapter<?> adapter = _recyclerView.getAdapter();

        // A missing adapter is treated the same as an empty one.
        showEmptyListText((adapter == null) || (adapter.getItemCount() == 0));
    }
}
