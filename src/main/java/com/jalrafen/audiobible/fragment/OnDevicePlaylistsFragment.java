/*
 * Shows the user's playlists as a card list that can be filtered by tag, reordered by dragging,
 * reset, deleted with undo, and opened into their sections. onViewCreated builds a
 * PlaylistsAdapter from UserContentManager's playlists, attaches an ItemTouchHelper around it, and
 * registers a local broadcast receiver that rebuilds both when playlist or bible broadcasts
 * arrive. The adapter sends card and button clicks, drag requests and moves back to the fragment
 * through its OnItemClickListener. The menu's edit and done actions toggle an edit mode that shows
 * per-card buttons and hides the floating action button. A focus request made before the view is
 * ready is stored and applied at the end of onViewCreated.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NavigationExtensionsKt;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.ItemMoveCallback;
import com.jalrafen.audiobible.widget.PercentageIndicatorView;
import com.jalrafen.audiobible.widget.Snackbar;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnDevicePlaylistsFragment extends CardListFragment implements MenuProvider {
    public static final String ARG_TAG = "tag";

    /**
     * UUID kept when scrollAndHighlightPlaylist is called before _ready is set; onViewCreated
     * applies it once setup is done.
     */
    private String _playlistToFocus;
    /**
     * Becomes true only after the adapter, touch helper and receiver exist, so
     * scrollAndHighlightPlaylist can safely cast and use the adapter.
     */
    private boolean _ready = false;
    private ItemTouchHelper _touchHelper;

    /**
     * Tag named by ARG_TAG; when set, needsFilter filters by it alone and ignores the dialog's
     * checked items.
     */
    private Tag _defaultTag;
    /**
     * _tags, _tagNames and _selectedTags are parallel arrays sharing one index, built lazily by
     * createTagList; _selectedTags also holds the filter dialog's checked state between openings.
     */
    private Tag[] _tags;
    private String[] _tagNames;
    private boolean[] _selectedTags;

    private Logger _logger;

    /**
     * The logger is created on first use and named after the runtime class, so a subclass logs
     * under its own name.
     */
    protected Logger getLogger() {
        if (_logger == null) {
            _logger = LoggerFactory.getLogger(this.getClass());
        }

        return _logger;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing arguments or an empty tag name leave _defaultTag null, meaning no default
        // filter.
        Bundle args = getArguments();
        if (args != null) {
            String tagName = args.getString(ARG_TAG);
            if (!TextUtils.isEmpty(tagName))
                _defaultTag = Managers.get(UserContentManager.class).getTag(tagName);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setEmptyListText(getString(R.string.playlists_empty_title), getString(R.string.playlists_empty_message));

        // setAdapter must run before addTouchHelper, because the ItemMoveCallback wraps whatever
        // adapter is current at that moment.
        prepareFab();
        setAdapter();
        addTouchHelper();
        getRecyclerView().addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

        // One receiver is registered for four actions; each of them triggers the same full rebuild
        // of adapter and touch helper.
        _localBroadcastReceiver = new LocalBroadcastReceiver();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireActivity());

        lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistsRefresh"));
        lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistsUpdated"));
        lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("playlistRemoved"));
        lbm.registerReceiver(_localBroadcastReceiver, new IntentFilter("bibleChanged"));

        // Set only after all setup above, so a pending focus below finds a working adapter.
        _ready = true;

        if (_playlistToFocus != null) {
            scrollAndHighlightPlaylist(_playlistToFocus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Edit mode is left first because onBindViewHolder shows the focus highlight only in non-edit
     * mode. The playlist's index in the manager's list is used directly as the adapter position:
     * if the UUID sits at index 3, row 3 is marked and rebound, then scrolled into view; an
     * unknown UUID gives -1 and nothing happens.
     */
    public void scrollAndHighlightPlaylist(String playlistUUID) {
        if (_ready) {
            PlaylistsAdapter adapter = (PlaylistsAdapter)getAdapter();
            
            if (adapter.isEditMode()) {
                toggleEditMode();
            }

            UserContentManager contentManager = UserContentManager.manager();
            int playlistIndex = Iterables.indexOf(contentManager.getPlaylists(),
                playlist -> playlist.getUUID().equals(playlistUUID));

            if (playlistIndex != -1) {
                adapter.setVisualFocusOnNextView(playlistIndex);
                getRecyclerView().scrollToPosition(playlistIndex);
            }

        } else {
            _playlistToFocus = playlistUUID;

        }
    }

    /**
     * Runs again after every broadcast because the adapter is replaced; the old helper is detached
     * first so it stops handling gestures on the RecyclerView.
     */
    private void addTouchHelper() {
        if (_touchHelper != null) {
            _touchHelper.attachToRecyclerView(null);
        }
        ItemMoveCallback callback = new ItemMoveCallback((PlaylistsAdapter)getAdapter());
        _touchHelper = new ItemTouchHelper(callback);
        _touchHelper.attachToRecyclerView(getRecyclerView());
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.playlist_actions, menu);
        onPrepareMenu(menu);
    }

    /**
     * Relies on playlist_actions listing the edit action first and the done action second. Before
     * the view exists getRecyclerView is null, so the non-edit case is taken and done is hidden.
     */
    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        if (getRecyclerView() != null && ((PlaylistsAdapter)getAdapter()).isEditMode()) {
            // in edit mode, so hide edit action
            menu.getItem(0).setVisible(false);

        } else {
            // not in edit mode, so hide done action
            menu.getItem(1).setVisible(false);

        }
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // Edit and done both just toggle the mode; any other item returns false so other menu
        // providers can handle it.
        if (menuItem.getItemId() == R.id.action_playlists_edit || menuItem.getItemId() == R.id.action_playlists_done) {
            toggleEditMode();
            return true;

        } else {
            return false;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireActivity());
        // One call removes the receiver from all four filters it was registered with.
        lbm.unregisterReceiver(_localBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the manager's tags into the three parallel arrays at matching indexes, with every tag
     * initially unchecked.
     */
    private void createTagList() {
        final List<Tag> tagList = Managers.get(UserContentManager.class).getTags();

        _tags = new Tag[tagList.size()];
        _tagNames = new String[tagList.size()];
        _selectedTags = new boolean[tagList.size()];
        int index = 0;

        for (Tag tag : tagList) {
            _tags[index] = tag;
            _tagNames[index] = tag.name;
            _selectedTags[index] = false;
            index++;
        }
    }

    /**
     * The arrays are built only on the first opening and reused afterwards, so earlier checks stay
     * visible; each toggle is written into _selectedTags as it happens, and Done applies the
     * filter.
     */
    private void showFilterOptions() {
        if (_tags == null || _tagNames == null || _selectedTags == null) {
            createTagList();
        }

        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.tag_prompt_title))
            .setMultiChoiceItems(_tagNames, _selectedTags, (dialog, item, isChecked) -> _selectedTags[item] = isChecked)
            .setPositiveButton(getString(R.string.done), (dialog, id) -> needsFilter())
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Collects the tags to filter by: the default tag when one was given, otherwise every tag
     * whose index is checked in _selectedTags.
     */
    private void needsFilter() {
        ArrayList<Tag> selectedTags = new ArrayList<>();

        if (_defaultTag != null) {
            selectedTags.add(_defaultTag);

        } else if (_selectedTags != null && _tags != null) {
            int index = 0;

            for (boolean selected : _selectedTags) {
                if (selected) {
                    selectedTags.add(_tags[index]);
                }
                index++;
            }
        }

        filterByTags(selectedTags);
    }

    /**
     * An empty selection leaves the list unchanged. A playlist is kept if it carries any selected
     * tag, and the break adds it once: with A and B selected, a playlist tagged B and A is kept a
     * single time. Filtering starts from the adapter's current items, so repeated filters narrow
     * the list further.
     */
    private void filterByTags(List<Tag> selectedTags) {
        if (selectedTags.size() > 0) {
            UserContentManager ucm = Managers.get(UserContentManager.class);
            PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();

            ArrayList<Playlist> playlists = new ArrayList<>();

            for (Playlist playlist : adapter.getItems()) {
                List<Tag> userContentTags = ucm.getUserContentTags(playlist);

                for (Tag selectedTag : selectedTags) {
                    if (userContentTags.contains(selectedTag)) {
                        playlists.add(playlist);
                        break;
                    }
                }
            }

            adapter.setItems(playlists);
        }
    }

    /**
     * The floating action button is a small add button that opens the playlist editor.
     */
    private void prepareFab() {
        showFab(true);
        setFabIcon(R.drawable.ic_fab_add);
        setFibSizeMini(true);
        setFabClickListener(v -> createPlaylist());
    }

    /**
     * The button is hidden while editing, and the toolbar menu is invalidated so onPrepareMenu
     * swaps the edit and done actions.
     */
    private void toggleEditMode() {
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();
        adapter.toggleEditMode();

        showFab(!adapter.isEditMode());

        NavigationFragment navigation = NavigationExtensionsKt.findNavigationParent(this);

        if (navigation != null) {
            Objects.requireNonNull(navigation.getToolbar()).invalidateMenu();
        }
    }

    /**
     * A fresh adapter starts outside edit mode, so it is toggled once when the old one was
     * editing, keeping the mode across rebuilds.
     */
    private void setAdapter() {
        PlaylistsAdapter oldAdapter = (PlaylistsAdapter) getAdapter();
        PlaylistsAdapter adapter = createAdapter();

        if (oldAdapter != null && oldAdapter.isEditMode() != adapter.isEditMode()) {
            adapter.toggleEditMode();
        }

        setAdapter(adapter);
    }

    /**
     * Builds an adapter over the manager's full playlist list and routes its callbacks to this
     * fragment's actions.
     */
    private PlaylistsAdapter createAdapter() {
        PlaylistsAdapter adapter = new PlaylistsAdapter(requireContext());
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        adapter.setItems(userContentManager.getPlaylists());

        adapter.setOnItemClickListener(new PlaylistsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int id, int position, Playlist playlist) {
                // Clicks are told apart by view id; a tap on the card body or move button opens
                // the sections only outside edit mode.
                if (id == R.id.playlist_card_reset_button) {
                    reset(playlist);

                } else if (id == R.id.playlist_card_delete_button) {
                    delete(playlist, position);

                } else if (!adapter.isEditMode()) {
                    showSections(playlist);

                }
            }

            @Override
            public void onRequestDrag(PlaylistCardViewHolder viewHolder) {
                _touchHelper.startDrag(viewHolder);
            }

            // After each drag step the whole current adapter order is saved back to the manager,
            // so from and to are not needed here.
            @Override
            public void onItemMoved(int from, int to) {
                UserContentManager.manager().setPlaylistsOrder(adapter.getItems());

            }
        });

        return adapter;
    }

    /**
     * Asks for confirmation, then clears the playlist's progress and its saved section and item
     * positions, stored under keys built from the UUID plus "_section" or "_item", re-saves the
     * playlist and rebinds every row to show the new progress.
     */
    private void reset(Playlist playlist) {
        new AlertDialog.Builder(getActivity())
            .setTitle(playlist.getName())
            .setMessage(R.string.reset_playlist)
            .setPositiveButton(R.string.yes, (dialog, id) -> {
                playlist.resetProgress();
                UserSettings.setInt(playlist.getUUID() + "_section", 0);
                UserSettings.setInt(playlist.getUUID() + "_item", 0);

                Managers.get(UserContentManager.class).addPlaylist(playlist, true, false, false);
                getAdapter().notifyDataSetChanged();
            })
            .setNegativeButton(getString(R.string.no), null)
            .show();
    }

    /**
     * Opens the sections screen for the playlist, passing its UUID under "playlistUUID"; without a
     * navigation parent nothing happens.
     */
    private void showSections(Playlist playlist) {
        NavigationFragment navigation = NavigationExtensionsKt.findNavigationParent(this);

        if (navigation != null) {
            Fragment playlistsSectionsFragment = new PlaylistsSectionsFragment();

            Bundle bundle = new Bundle();
            bundle.putString("playlistUUID", playlist.getUUID());
            playlistsSectionsFragment.setArguments(bundle);

            navigation.push(playlistsSectionsFragment);
        }
    }

    /**
     * The row leaves the adapter at once, but the playlist is removed from storage only when the
     * snackbar closes without undo; undo puts it back at the same index.
     */
    private void delete(final Playlist playlist, final int index) {
        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        PlaylistsAdapter adapter = (PlaylistsAdapter) getAdapter();
        adapter.removeItem(index);

        Snackbar.show(getRecyclerView(),
            getString(R.string.playlist_removed_message_format, playlist.getName()), getString(R.string.undo), undo -> {
                if (undo) {
                    adapter.insertItem(playlist, index);

                } else {
                    userContentManager.removePlaylist(playlist, false);

                }
            });
    }

    /**
     * Opens the editor activity for a new playlist and closes the button menu.
     */
    private void createPlaylist() {
        Intent intent = new Intent(getActivity(), PlaylistEditorActivity.class);
        startActivity(intent);

        closeFabMenu();
    }

    /**
     * Saves a copy of the playlist under its name followed by the copy suffix string.
     */
    private void copy(Playlist playlist) {
        playlist = playlist.copy();
        playlist.setName(String.format("%s%s", playlist.getName(), getString(R.string.playlist_copy_suffix)));

        UserContentManager userContentManager = Managers.get(UserContentManager.class);
        userContentManager.addPlaylist(playlist);
    }

    /**
     * Card adapter that tracks edit mode and a one-time focus row, and reorders its own items when
     * ItemMoveCallback reports a move.
     */
    private static class PlaylistsAdapter extends AnimatedRecyclerViewAdapter<Playlist, PlaylistCardViewHolder>
        implements View.OnClickListener, ItemMoveCallback.AdjustableAdapter {
        private final LayoutInflater _inflater;

        private OnItemClickListener _itemClickListener;
        private boolean _editMode;
        /**
         * Adapter position whose next non-edit bind plays the highlight; -1 means no pending
         * focus.
         */
        private int _itemToFocus = -1;

        public PlaylistsAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this._itemClickListener = listener;
        }

        /**
         * Every row is rebound so the reset, delete and move buttons follow the new mode.
         */
        public void toggleEditMode() {
            _editMode = !_editMode;
            notifyDataSetChanged();
        }

        public boolean isEditMode() {
            return _editMode;
        }

        @NonNull
        @Override
        public PlaylistCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The adapter itself handles clicks on the card and its buttons; each click finds its
            // playlist through the view tag set in onBindViewHolder.
            View view = _inflater.inflate(R.layout.card_playlist, parent, false);
            PlaylistCardViewHolder holder = new PlaylistCardViewHolder(view);
            
            holder.setOnClickListener(this);
            holder.resetButton.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
            
            // handle request drag for move button
            // returning false lets the click listener still act
            holder.moveButton.setOnTouchListener((view1, motionEvent) -> {
                // A drag starts on touch-down on the move handle, without waiting for a long
                // press.
                if (_itemClickListener != null &&
                    motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    _itemClickListener.onRequestDrag(holder);
                }

                return false;
            });

            return holder;
        }

        @Override
        public void onBindViewHolder(PlaylistCardViewHolder holder, int position) {
            // In edit mode the focus indicator is left as it was, so a pending focus waits until
            // edit mode ends.
            Playlist playlist = getItem(position);
            
            float percentage = playlist.getProgress();

            if (_editMode) {
                holder.resetButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.moveButton.setVisibility(View.VISIBLE);

            } else {
                holder.resetButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.moveButton.setVisibility(View.GONE);

                // A pending focus is cleared on the first non-edit bind of its row, so the
                // highlight plays once.
                if (_itemToFocus != -1 && _itemToFocus == position) {
                    holder.focusIndicatorView.setVisibility(View.VISIBLE);
                    focusHighlightView(holder.focusIndicatorView);
                    _itemToFocus = -1;

                } else {
                    holder.focusIndicatorView.setVisibility(View.GONE);
                }
            }

            holder.setTag(playlist);
            holder.percentageView.setPercentage(percentage);
            holder.titleTextView.setText(playlist.getName());
            // Read after setPercentage so the status text shows the value just set.
            holder.statusTextView.setText(holder.percentageView.getPercentageText());
            // Shows completed against readable sections, for example 2 and 5 filled into the
            // format string.
            holder.subTitleTextView.setText(String.format(
                getContext().getString(R.string.playlist_current_section),
                playlist.getCompletedSectionsCount(),
                playlist.getReadableSectionsCount()));
        }

        @Override
        public void onClick(View view) {
            // The position is looked up from the tagged playlist rather than taken from the view
            // holder.
            notifyClick(view.getId(), (Playlist)view.getTag());
        }

        private void notifyClick(int id, Playlist playlist) {
            if (_itemClickListener != null) {
                _itemClickListener.onItemClick(id, getItemPosition(playlist), playlist);
            }
        }

        /**
         * Removing and reinserting shifts the items between: moving from 1 to 3 in A, B, C, D
         * gives A, C, D, B. The listener is told afterwards so the new order is saved.
         */
        @Override
        public void onRowMoved(int from, int to) {
            List<Playlist> playlists = getItems();
            playlists.add(to, playlists.remove(from));

            notifyItemMoved(from, to);

            if (_itemClickListener != null) {
                _itemClickListener.onItemMoved(from, to);
            }
        }

        /**
         * Only marks the row and rebinds it; the highlight itself plays in onBindViewHolder.
         */
        public void setVisualFocusOnNextView(int item) {
            _itemToFocus = item;
            notifyItemChanged(item);
        }

        /**
         * Fades from transparent to opaque over 1000 ms, reverses once for another 1000 ms, and
         * then hides the indicator when the animation ends.
         */
        public void focusHighlightView(View v) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(1);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation p1) {
                }

                @Override
                public void onAnimationEnd(Animation p1) {
                    v.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation p1) {
                }
            });

            v.startAnimation(alphaAnimation);
        }

        /**
         * Callbacks from the adapter to its owner: clicks with view id and position, drag requests
         * from the move handle, and finished moves.
         */
        public interface OnItemClickListener {
            void onItemClick(int id, int position, Playlist playlist);

            void onRequestDrag(PlaylistCardViewHolder viewHolder);

            void onItemMoved(int from, int to);

        }
    }

    /**
     * Caches the card's views so binding does not search the layout again.
     */
    private static class PlaylistCardViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final TextView statusTextView;
        public final TextView subTitleTextView;
        public final PercentageIndicatorView percentageView;
        public final Button resetButton;
        public final ImageButton deleteButton;
        public final ImageButton moveButton;
        public final View focusIndicatorView;

        public PlaylistCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.playlist_card_title_text_view);
            statusTextView = itemView.findViewById(R.id.playlist_card_status_text_view);
            subTitleTextView = itemView.findViewById(R.id.playlist_card_subtitle_text_view);
            percentageView = itemView.findViewById(R.id.playlist_card_percentage_view);
            resetButton = itemView.findViewById(R.id.playlist_card_reset_button);
            deleteButton = itemView.findViewById(R.id.playlist_card_delete_button);
            moveButton = itemView.findViewById(R.id.list_move_button);
            focusIndicatorView = itemView.findViewById(R.id.playlist_card_focus_indicator_view);
        }

        /**
         * Every clickable view carries the playlist, so onClick can recover it whichever one was
         * tapped.
         */
        public void setTag(Object tag) {
            itemView.setTag(tag);
            resetButton.setTag(tag);
            deleteButton.setTag(tag);
            moveButton.setTag(tag);
        }

        public void setOnClickListener(View.OnClickListener clickListener) {
            itemView.setOnClickListener(clickListener);
            resetButton.setOnClickListener(clickListener);
            deleteButton.setOnClickListener(clickListener);
            moveButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Any of the four registered broadcasts rebuilds the adapter from the manager's full list,
     * which also drops any tag filter applied before.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            setAdapter();
            addTouchHelper();
        }
    }

    /**
     * Created in onViewCreated and unregistered in onDestroyView.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;
}
