/*
 * Shows one playlist, looked up by the UUID in the fragment arguments, as a list of section cards
 * in which at most one section is expanded to list its entries. toggleExpandSection builds the
 * flat row list (every section, plus the expanded section's entries with text) and hands it to the
 * adapter, which picks a layout per row and routes clicks back here to expand a section or push a
 * PlayerFragment. The saved playing position is read from UserSettings keys made of the playlist
 * UUID plus "_section" or "_item". Section completed flags are snapshotted when the playlist is
 * loaded, and the playlist is written back in onDestroyView only if one of them changed. A
 * "playlistsUpdated" local broadcast carrying the same UUID reloads the playlist and rebuilds the
 * list.
 */
package com.jalrafen.audiobible.fragment;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.PlaylistEditorActivity;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NavigationExtensionsKt;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PlaylistsSectionsFragment extends CardListFragment implements NavigationItem, MenuProvider {

    public static final String ARGS_PLAYLIST_UUID = "playlistUUID";

    /**
     * Cleared in onNavigatingFrom and set again in onNavigatedTo; it is kept in the saved state so
     * that, after a restore, addMenu does nothing while this fragment is not the one navigated to.
     */
    private boolean _canAddMenu = true;

    private Playlist _playlist;

    private BroadcastReceiver _localBroadcastReceiver;
    /**
     * Completed flag of each section at load or refresh time, stored by section index;
     * wasPlaylistModified compares the live flags against it.
     */
    private ArrayList<Boolean> _originalCompletedStates;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            _canAddMenu = savedInstanceState.getBoolean("canAddMenu", true);
        }

        Bundle args = getArguments();
        if (args != null) {
            String uuid = args.getString(ARGS_PLAYLIST_UUID);
            if (uuid != null) {
                // When no playlist matches, nothing below runs: no adapter, divider or broadcast
                // receiver is set up.
                _playlist = Managers.get(UserContentManager.class).getPlaylist(uuid);
                if (_playlist != null) {
                    // Taken before any checkbox can be toggled, so that every later toggle shows
                    // up as a difference in onDestroyView.
                    saveCompletedStates();

                    setAdapter(createAdapter());
                    getRecyclerView().addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));

                    // The receiver captures this uuid, so broadcasts about other playlists are
                    // ignored.
                    _localBroadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String broadcastUUID = intent.getStringExtra("playlistUUID");
                            // we only care about the result if it matches the UUID of our playlist
                            if (uuid.equals(broadcastUUID)) {
                                refresh();
                            }
                        }
                    };

                    // Registered on the activity's LocalBroadcastManager; onDestroyView
                    // unregisters it with the same instance.
                    LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(_localBroadcastReceiver,
                            new IntentFilter("playlistsUpdated"));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("canAddMenu", _canAddMenu);
    }

    private void refresh() {
        // Fetches the playlist again so that changes made elsewhere, such as in the editor
        // activity, replace the object the rows point to.
        _playlist = Managers.get(UserContentManager.class).getPlaylist(_playlist.getUUID());
        // The baseline is taken again from the reloaded playlist, so only toggles made after this
        // reload count as modifications.
        saveCompletedStates();

        // Replace the list of items, but keep the active section expanded
        setAdapter(createAdapter());

        int sectionIndex = UserSettings.getInt(_playlist.getUUID() + "_section", 0);
        // Clamps a stale stored index, e.g. a stored 5 with only 3 sections left becomes 2. With
        // no sections it becomes -1, which matches no section, so nothing is expanded.
        if (sectionIndex >= _playlist.getSectionCount()) {
            sectionIndex = _playlist.getSectionCount() - 1;
        }
        toggleExpandSection(sectionIndex, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Checkbox toggles only change the in-memory sections, so this is the one place where they
        // are saved.
        if (wasPlaylistModified()) {
            Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false, false);
        }

        if (_localBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver);
            _localBroadcastReceiver = null;
        }
    }

    @Override
    public void onNavigatedTo() {
        NavigationFragment nc = NavigationExtensionsKt.findNavigationParent(this);
        if (nc != null) {
            Toolbar toolbar = nc.getToolbar();
            if (toolbar != null) {
                toolbar.setTitle(_playlist.getName());
                toolbar.setSubtitle(null);
            }
        }

        // The flag is set before addMenu because addMenu returns early while it is false.
        _canAddMenu = true;
        addMenu();

        // Make sure current section is expanded and visible
        int sectionIndex = UserSettings.getInt(_playlist.getUUID() + "_section", 0);
        toggleExpandSection(sectionIndex, true);
    }

    @Override
    public void onNavigatingFrom() {
        _canAddMenu = false;
        removeMenu();
    }

    @Override
    public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // Clearing first leaves the menu holding only the playlist_actions items.
        menu.clear();
        menuInflater.inflate(R.menu.playlist_actions, menu);
        onPrepareMenu(menu);
    }

    @Override
    public void onPrepareMenu(@NonNull Menu menu) {
        // Relies on the item order in playlist_actions: item 0 is the edit action, and item 1 is
        // always hidden.
        menu.getItem(0).setVisible(!_playlist.isReadOnly()); // edit item only for editable playlists
        menu.getItem(1).setVisible(false);
    }

    @Override
    public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
        // The item id is not checked; every selection opens the editor for this playlist.
        Intent playlistEditorIntent = new Intent(getActivity(), PlaylistEditorActivity.class);
        playlistEditorIntent.putExtra("playlistUUID", _playlist.getUUID());
        startActivity(playlistEditorIntent);
        return true;
    }

    private void addMenu() {
        if (_canAddMenu) {
            NavigationFragment nc = NavigationExtensionsKt.findNavigationParent(this);
            if (nc != null) {
                Toolbar toolbar = nc.getToolbar();
                if (toolbar != null) {
                    toolbar.addMenuProvider(this);
                }
            }
        }
    }

    private void removeMenu() {
        NavigationFragment nc = NavigationExtensionsKt.findNavigationParent(this);
        if (nc != null) {
            Toolbar toolbar = nc.getToolbar();
            if (toolbar != null) {
                toolbar.removeMenuProvider(this);
            }
        }
    }

    private PlaylistSectionsAdapter createAdapter() {
        // Starts with no rows; toggleExpandSection supplies them, together with the index of the
        // expanded section.
        PlaylistSectionsAdapter adapter = new PlaylistSectionsAdapter(getActivity());
        adapter.setOnItemClickListener(new PlaylistSectionsAdapter.OnItemClickListener() {
            @Override
            public void onItemClickExpand(int index, ItemDescriptor item) {
                // Expand the clicked section
                toggleExpandSection(item.getIndex(), false);
            }

            @Override
            public void onItemClickContinue(int index, ItemDescriptor item) {
                // An entry index of -1 makes toVerseIndex use the stored "_item" position, so
                // playback resumes where it stopped.
                continuePlaylist(item.getIndex(), -1);
            }

            @Override
            public void onItemClickStart(int index, ItemDescriptor item) {
                // Starts the section at the tapped entry's index within the section.
                continuePlaylist(item.getIndex(), item.getSubIndex());
            }
        });
        return adapter;
    }

    /**
     * Converts an entry index into the number of Bible positions that come before it in the
     * section, counting only entries whose text is not empty. Example: entries with 3 positions, 2
     * positions (empty text) and 4 positions, with entryIndex 2, give 3, because the second entry
     * is skipped. A missing section gives 0.
     */
    private int toVerseIndex(int sectionIndex, int entryIndex) {
        int verseIndex;
        // entry index of -1 indicates default entry
        if (entryIndex >= 0) {
            PlaylistSection section = _playlist.getSection(sectionIndex);
            if (section != null) {
                int i = 0;
                verseIndex = 0;
                while (i < entryIndex) {
                    PlaylistSectionEntry entry = section.getEntry(i);
                    if (!TextUtils.isEmpty(entry.getText())) {
                        // while looping, keep track of total number of positions
                        verseIndex += entry.getBiblePositions().size();
                    }
                    i++;
                }
            } else {
                verseIndex = 0;
            }
        } else {
            // use setting for current entry in playlist
            verseIndex = UserSettings.getInt(_playlist.getUUID() + "_item");
        }
        return verseIndex;
    }

    /**
     * Rebuilds every row. Each section gets one row, marked active when it is the stored current
     * section. Only the section equal to index is followed by its entry rows. Entries with empty
     * text get no row, but entryIndex still counts them, so subIndex stays the entry's real
     * position in the section. Example: sections A, B, C, index 1, and B holding e0, e1 (empty),
     * e2 give rows A, B, e0, e2 (subIndex 2), C.
     */
    private void toggleExpandSection(int index, boolean scrollTo) {
        ArrayList<ItemDescriptor> items = new ArrayList<>();

        int currentSectionIndex = UserSettings.getInt(_playlist.getUUID() + "_section", 0);
        int currentItemIndex = UserSettings.getInt(_playlist.getUUID() + "_item", 0);

        int sectionIndex = 0;
        for (PlaylistSection section : _playlist.getSections()) {
            items.add(new ItemDescriptor(section, sectionIndex, currentSectionIndex == sectionIndex));
            if (sectionIndex == index) {
                // An entry can be marked active only inside the stored current section; -1 matches
                // no entry elsewhere.
                int activeEntryIndex = currentSectionIndex == sectionIndex ? findActiveEntryIndex(section, currentItemIndex) : -1;
                int entryIndex = 0;
                for (PlaylistSectionEntry entry : Objects.requireNonNull(section.getEntries())) {
                    if (!TextUtils.isEmpty(entry.getText())) {
                        items.add(new ItemDescriptor(entry, entryIndex, section, sectionIndex, activeEntryIndex == entryIndex));
                    }
                    entryIndex++;
                }
            }
            sectionIndex++;
        }
        // Set items for adapter, which will handle animation
        ((PlaylistSectionsAdapter)getAdapter()).setItems(items, index);
        if (scrollTo) {
            // Each section before the expanded one adds exactly one row, so the section index is
            // also the adapter position of the expanded section's card.
            getRecyclerView().scrollToPosition(index);
        }
    }

    /**
     * Finds the entry whose cumulative range of positions contains currentItemIndex. Example:
     * entries with 3, 2 and 4 positions and currentItemIndex 4 reach totals 3 (not above 4) and
     * then 5, so the result is 1. A position past the end gives 0. Unlike toVerseIndex, entries
     * with empty text are counted here.
     */
    private int findActiveEntryIndex(PlaylistSection section, int currentItemIndex) {
        int entryIndex = 0;
        int totalCount = 0;
        for (PlaylistSectionEntry entry : section.getEntries()) {
            totalCount += entry.getBiblePositions().size();
            if (currentItemIndex < totalCount) {
                return entryIndex;
            }
            entryIndex++;
        }
        return 0;
    }

    private void continuePlaylist(int sectionIndex, int entryIndex) {
        NavigationFragment nc = NavigationExtensionsKt.findNavigationParent(this);
        // Nothing is pushed without a navigation parent or for a section not visible to the user;
        // requireNonNull throws if getSection returns null.
        if (nc != null && Objects.requireNonNull(_playlist.getSection(sectionIndex)).isVisibleToUser()) {
            Fragment fragment = new PlayerFragment();

            Bundle args = new Bundle();
            args.putString("playlistUUID", _playlist.getUUID());
            args.putInt("playlistSection", sectionIndex);
            // The verse argument is a position count within the section, taken from toVerseIndex,
            // not an entry index.
            args.putInt("playlistSectionVerse", toVerseIndex(sectionIndex, entryIndex));
            fragment.setArguments(args);

            nc.push(fragment);
        }
    }

    private void saveCompletedStates() {
        _originalCompletedStates = new ArrayList<>();
        List<PlaylistSection> sections = _playlist.getSections();
        // When there are no sections, the snapshot stays empty.
        if (sections != null) {
            for (PlaylistSection section : sections) {
                _originalCompletedStates.add((section.getCompleted()));
            }
        }
    }

    private boolean wasPlaylistModified() {
        if (_playlist != null) {
            for (int i = 0; i < _playlist.getSectionCount(); i++) {
                PlaylistSection section = _playlist.getSection(i);
                // Returns at the first section whose flag differs from the snapshot at the same
                // index.
                if (section != null && section.getCompleted() != _originalCompletedStates.get(i)) {
                    // Something has changed
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses three layouts: entry rows, the card of the section whose index equals _expandedIndex,
     * and every other section card. The card and its continue button share one click listener,
     * which turns the clicked view's id and the row's descriptor into expand, continue or start
     * calls.
     */
    private static class PlaylistSectionsAdapter extends AnimatedRecyclerViewAdapter<ItemDescriptor, PlaylistSectionCardViewHolder> implements View.OnClickListener {

        private static final int TYPE_DEFAULT = 0;
        private static final int TYPE_EXPANDED = 1;
        private static final int TYPE_SUB = 2;

        private final LayoutInflater _inflater;

        private OnItemClickListener _itemClickListener;

        /**
         * Section index whose card uses the expanded layout. Entry rows never use it; -1 marks no
         * section as expanded.
         */
        private int _expandedIndex;

        public PlaylistSectionsAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            ItemDescriptor item = getItem(position);
            if (item.getItemType() == ItemDescriptor.ItemType.Entry) {
                return TYPE_SUB;
            } else if (item.getIndex() == _expandedIndex) {
                return TYPE_EXPANDED;
            } else {
                return TYPE_DEFAULT;
            }
        }

        @NonNull
        @Override
        public PlaylistSectionCardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutId = getLayoutId(viewType);
            View view = _inflater.inflate(layoutId, parent, false);

            PlaylistSectionCardViewHolder holder = new PlaylistSectionCardViewHolder(view);
            // The same listener is used for the whole card and for its continue button, when the
            // layout has one; onClick tells them apart by view id.
            holder.setOnClickListener(this);

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull PlaylistSectionCardViewHolder holder, int position) {
            ItemDescriptor item = getItem(position);
            // The descriptor is stored on the views so that onClick can recover which row was
            // clicked.
            holder.setTag(item);

            if (item.getItemType() == ItemDescriptor.ItemType.Section) {
                bindSection(item, holder);
            } else {
                bindEntry(item, holder);
            }
        }

        private void bindSection(ItemDescriptor item, PlaylistSectionCardViewHolder holder) {
            PlaylistSection section = item.getPlaylistSection();
            boolean visible = section.isVisibleToUser();

            holder.titleTextView.setText(section.getName());
            holder.titleTextView.setEnabled(visible);

            // Only some of the section layouts contain the checkbox; findViewById leaves the field
            // null in the others.
            if (holder.completedCheckBox != null) {
                // The old listener is removed before setChecked so that binding a recycled holder
                // does not write this row's state into the section that was previously bound to
                // it.
                holder.completedCheckBox.setOnCheckedChangeListener(null);
                holder.completedCheckBox.setChecked(section.getCompleted());
                // Toggling writes straight into the shared PlaylistSection; it is saved only when
                // onDestroyView sees a difference from the snapshot.
                holder.completedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> section.setCompleted(isChecked));
                holder.completedCheckBox.setEnabled(visible);
            }
        }

        private void bindEntry(ItemDescriptor item, PlaylistSectionCardViewHolder holder) {
            PlaylistSection section = item.getPlaylistSection();
            PlaylistSectionEntry entry = item.getPlaylistSectionEntry();

            // Display text is preferred; the raw entry text is used when it is empty.
            if (!TextUtils.isEmpty(entry.getDisplayText())) {
                holder.titleTextView.setText(entry.getDisplayText());
            } else {
                holder.titleTextView.setText(entry.getText());
            }

            if (entry.getDuration() > 0) {
                // playlist_section_duration is used as a format string with the duration as its
                // single argument.
                String durationText = String.format(getContext().getString(R.string.playlist_section_duration), entry.getDuration());
                holder.subtitleTextView.setText(durationText);
                holder.subtitleTextView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleTextView.setVisibility(View.GONE);
            }

            // INVISIBLE rather than GONE keeps the indicator's space, so rows stay aligned.
            holder.activeIndicator.setVisibility(item.isActive() ? View.VISIBLE : View.INVISIBLE);

            // Every entry of a completed section is marked. Otherwise only entries up to the last
            // fully completed one are marked, e.g. when that result is 1, subIndex 0 and 1 are
            // marked but 2 is not.
            if (section.getCompleted() || item.getSubIndex() <= lastCompletedEntryIndex(section)) {
                holder.completedImageView.setVisibility(View.VISIBLE);
            } else {
                holder.completedImageView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Counts the leading entries whose whole range of positions ends at or before
         * getLastIndexForCompletion. Example: entries with 3, 2 and 4 positions and a last index
         * of 4 give end positions 2 and 4, both counted, then 8, which stops the loop, so the
         * result is 1. A result of -1 means no entry is complete.
         */
        private int lastCompletedEntryIndex(PlaylistSection section) {
            int lastCompletedEntryIndex = -1;
            int totalEntryPositionCount = 0;
            for (PlaylistSectionEntry entry : section.getEntries()) {
                totalEntryPositionCount += entry.getBiblePositions().size();
                if (section.getLastIndexForCompletion() < totalEntryPositionCount - 1) {
                    break;
                }
                lastCompletedEntryIndex++;
            }
            return lastCompletedEntryIndex;
        }

        public void setItems(List<ItemDescriptor> items, int expandedIndex) {
            // set member variable before calling setItems() so that any call to getItemViewType() works
            _expandedIndex = expandedIndex;
            setItems(items);
        }

        public int getExpandedIndex() {
            return _expandedIndex;
        }

        @Override
        public void onClick(View v) {
            ItemDescriptor item = (ItemDescriptor)v.getTag();
            // The id distinguishes the continue button from the card itself, since both carry the
            // same tag.
            notifyClick(v.getId(), item);
        }

        private void notifyClick(int viewId, ItemDescriptor item) {
            if (_itemClickListener != null) {
                // A section row reports continue for its continue button and expand for any other
                // click; an entry row always reports start. The listener here ignores the adapter
                // position and uses the indices in the descriptor.
                if (item.getItemType() == ItemDescriptor.ItemType.Section) {
                    if (viewId == R.id.playlist_section_continue_button) {
                        _itemClickListener.onItemClickContinue(indexOf(item), item);
                    } else {
                        _itemClickListener.onItemClickExpand(indexOf(item), item);
                    }
                } else {
                    _itemClickListener.onItemClickStart(indexOf(item), item);
                }
            }
        }

        private int getLayoutId(int viewType) {
            if (viewType == TYPE_SUB) {
                return R.layout.card_playlist_section_sub;
            } else if (viewType == TYPE_EXPANDED) {
                return R.layout.card_playlist_section_expanded;
            } else {
                return R.layout.card_playlist_section;
            }
        }

        public interface OnItemClickListener {
            void onItemClickExpand(int index, ItemDescriptor item);
            void onItemClickContinue(int index, ItemDescriptor item);
            void onItemClickStart(int index, ItemDescriptor item);
        }
    }

    /**
     * Holds one layout for every row type, so any view missing from the inflated layout is null;
     * continueButton and completedCheckBox are checked before use.
     */
    private static class PlaylistSectionCardViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleTextView;
        public final TextView subtitleTextView;
        public final Button continueButton;
        public final CheckBox completedCheckBox;
        public final ImageView completedImageView;
        public final View activeIndicator;

        public PlaylistSectionCardViewHolder(View itemView) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.playlist_section_card_title_text_view);
            subtitleTextView = itemView.findViewById(R.id.playlist_section_card_subtitle_text_view);
            continueButton = itemView.findViewById(R.id.playlist_section_continue_button);
            completedCheckBox = itemView.findViewById(R.id.playlist_section_card_completed_check_box_view);
            completedImageView = itemView.findViewById(R.id.playlist_section_card_completed_check_image_view);

            activeIndicator = itemView.findViewById(R.id.playlist_section_sub_card_active_indicator);
        }

        public void setTag(Object tag) {
            itemView.setTag(tag);
            if (continueButton != null) {
                continueButton.setTag(tag);
            }
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
            if (continueButton != null) {
                continueButton.setOnClickListener(listener);
            }
        }
    }

    /**
     * Describes one row. _index is always the section index, for entry rows too; _subIndex is the
     * entry's index within that section, or -1 for a section row.
     */
    private static class ItemDescriptor {

        public enum ItemType {
            Section,
            Entry,
        }

        private final ItemType _type;
        private final PlaylistSection _section;
        private final PlaylistSectionEntry _entry;
        private final int _index;
        private final int _subIndex;
        private final boolean _isActive;

        private ItemDescriptor(PlaylistSection section, int sectionIndex, boolean isActive) {
            _type = ItemType.Section;
            _section = section;
            _entry = null;
            _index = sectionIndex;
            _subIndex = -1;
            _isActive = isActive;
        }

        private ItemDescriptor(PlaylistSectionEntry entry, int entryIndex, PlaylistSection section, int sectionIndex, boolean isActive) {
            _type = ItemType.Entry;
            _section = section;
            _entry = entry;
            _index = sectionIndex;
            _subIndex = entryIndex;
            _isActive = isActive;
        }

        private ItemType getItemType() { return _type; }
        private int getIndex() { return _index; }
        private int getSubIndex() { return _subIndex; }
        private PlaylistSection getPlaylistSection() { return _section; }
        private PlaylistSectionEntry getPlaylistSectionEntry() { return _entry; }

        public boolean isActive() {
            return _isActive;
        }
    }
}
