/*
 * Lets the user pick a book, chapter or verse (or a range of chapters or verses) of the current
 * Bible from a grid or list, and hands each choice to FastPickerActivity as new start and end
 * positions. onCreate reads the level, positions and flags from the arguments; onViewCreated
 * builds the adapter in populateGrid and then lays it out in updateGridLayout, which needs that
 * adapter already set. Taps come back through the adapter's click listener to select, which turns
 * adapter indices into a copied BiblePosition and pushes it; performSelect commits the current
 * selection the same way with performImmediately true. Selection indices count only non-header
 * items, while adapter positions count the visible cells.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.FastPickerActivity;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FastPickerFragment extends Fragment implements TabLayout.OnTabSelectedListener {
    /**
     * The level decides which items populateGrid lists and which field of the position select
     * rewrites.
     */
    public static final int LEVEL_BOOKS = 0;
    public static final int LEVEL_CHAPTERS = 1;
    public static final int LEVEL_VERSES = 2;

    public static final String LEVEL = "level";
    public static final String POSITION_START = "positionStart";
    public static final String POSITION_END = "positionEnd";
    public static final String ALLOW_CHAPTER_RANGE_SELECTION = "allowChapterRangeSelection";
    public static final String HIDE_INTRO_OPTION = "hideIntroOption";

    /**
     * These values double as tab positions: onViewCreated selects the tab at the saved mode, and
     * onTabSelected stores the tab position back as the mode.
     */
    private static final int GRID_MODE_GRID = 0;
    private static final int GRID_MODE_LIST = 1;

    /**
     * Only reached for single-select taps, since the adapter handles multi-select taps itself;
     * select(position) navigates with performImmediately false, so the end index it passes on is
     * -1.
     */
    private final FastPickerGridAdapter.OnFastPickerItemClickListener _itemClickListener = (adapter, position) -> {
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
        select(position);
    };

    private int _level;
    /**
     * Only the book level reads the saved mode, so for chapters and verses this stays at its
     * default of 0, the grid layout.
     */
    private int _gridMode;
    private RecyclerView _grid;
    /**
     * Not replaced after onCreate; select edits copies, so repeated taps always start from the
     * position the fragment was opened with.
     */
    private BiblePosition _startPosition;
    /**
     * Null means a single position rather than a range.
     */
    private BiblePosition _endPosition;
    private boolean _allowChapterRangeSelection;
    private boolean _hideIntroOption;
    private FastPickerGridAdapter _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // If there are no arguments at all, every field keeps its Java default.
            _level = args.getInt(LEVEL, LEVEL_BOOKS);
            _startPosition = args.getParcelable(POSITION_START);
            _endPosition = args.getParcelable(POSITION_END);
            _allowChapterRangeSelection = args.getBoolean(ALLOW_CHAPTER_RANGE_SELECTION);
            _hideIntroOption = args.getBoolean(HIDE_INTRO_OPTION);

            if (_startPosition == null) {
                // All -1 marks nothing as chosen, so at book level the selection index is -1 and
                // no cell is highlighted.
                _startPosition = new BiblePosition(-1, -1, -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fast_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        _grid = view.findViewById(R.id.fast_picker_grid);

        // populateGrid must run first: updateGridLayout casts the grid's adapter through
        // requireNonNull, which throws when no Bible was loaded and no adapter was set.
        populateGrid();
        updateGridLayout();

        if (_level != LEVEL_BOOKS) {
            tabLayout.setVisibility(View.GONE);
        } else {
            _gridMode = UserSettings.getInt("fastPickerDisplayMode", GRID_MODE_GRID);
            tabLayout.addOnTabSelectedListener(this);
            // When the saved tab is already the selected one, TabLayout reports a reselect, which
            // is ignored here; the updateGridLayout call above with the default grid mode already
            // covers that case.
            tabLayout.selectTab(tabLayout.getTabAt(_gridMode));
        }

        // Ranges make sense only for verses, or for chapters when the caller allows a chapter
        // range.
        if (_level == LEVEL_VERSES || (_level == LEVEL_CHAPTERS && _allowChapterRangeSelection)) {
            View rangeContainer = view.findViewById(R.id.fast_picker_range_switch_container);
            if (rangeContainer != null) {
                rangeContainer.setVisibility(View.VISIBLE);

                SwitchCompat rangeSwitch = rangeContainer.findViewById(R.id.fast_picker_range_switch);
                if (rangeSwitch != null) {
                    // The switch starts in the same selection mode as the adapter.
                    rangeSwitch.setChecked(_adapter != null && _adapter.getAllowMultiSelect());
                    // Toggling either way clears the selection, so a range started in one mode
                    // never carries into the other.
                    rangeSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                        if (_adapter != null) {
                            _adapter.setAllowMultiSelect(isChecked);
                            _adapter.setSelected(-1);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Saves the tab position as the display mode and rebuilds the layout manager for it.
        UserSettings.setInt("fastPickerDisplayMode", _gridMode = tab.getPosition());
        updateGridLayout();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Commits the current selection immediately: books use the book already in the start position,
     * single chapters the adapter's first index, and verse or chapter ranges the first and last
     * indices.
     */
    public void performSelect() {
        if (_level == LEVEL_BOOKS) {
            select(_startPosition.book, true);
        } else if (_level == LEVEL_CHAPTERS && !_adapter.getAllowMultiSelect()) {
            select(_adapter.getFirstSelected(), true);
        } else if ((_level == LEVEL_VERSES || _level == LEVEL_CHAPTERS) && _adapter != null) {
            select(_adapter.getFirstSelected(), _adapter.getLastSelected(), true);
        }
    }

    private void updateGridLayout() {
        if (_gridMode == GRID_MODE_GRID) {
            // On a TV the grid always uses 13 columns; elsewhere the count comes from a resource.
            int columnCount = DeviceUtils.isTv() ? 13 : getResources().getInteger(R.integer.fast_picker_column_count);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
            // Headers span the whole row so each testament or section label starts a new line.
            layoutManager.setSpanSizeLookup(new FastPickerSpanSizeLookup(_adapter, columnCount));
            ((FastPickerGridAdapter) Objects.requireNonNull(_grid.getAdapter())).setUseFullName(false);
            _grid.setLayoutManager(layoutManager);
        } else {
            ((FastPickerGridAdapter)Objects.requireNonNull(_grid.getAdapter())).setUseFullName(true);
            _grid.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false));
        }
    }

    private void populateGrid() {
        Bible bible = Managers.get(Library.class).getCurrentBible();
        // With no current Bible nothing is built and no adapter is set.
        if (bible != null) {
            // Header strings and selectable items go in one list; the adapter drops the strings
            // when counting selection indices.
            ArrayList<Object> gridItems = new ArrayList<>();
            int startIndex = -1;
            int endIndex = -1;
            if (_level == LEVEL_BOOKS) {
                if (bible.getOldTestament() != null) {
                    gridItems.add(bible.getOldTestament().getName());
                    gridItems.addAll(bible.getOldTestament().getBooks());
                }

                if (bible.getNewTestament() != null) {
                    gridItems.add(bible.getNewTestament().getName());
                    gridItems.addAll(bible.getNewTestament().getBooks());
                }

                // The book number is used directly as the index among the non-header items.
                startIndex = endIndex = _startPosition.book;
            } else if (_level == LEVEL_CHAPTERS) {
                Book book = bible.getBook(_startPosition);
                startIndex = _startPosition.chapter;
                gridItems.add(getString(R.string.fast_picker_chapters));

                // The intro cell sits before the chapters, so a chosen chapter moves up by one:
                // chapter 2 becomes index 3, while -1 stays -1.
                if (book.hasIntro() && !_hideIntroOption) {
                    gridItems.add(book.getBookIntro());
                    if (startIndex > -1) {
                        startIndex++;
                    }
                }

                gridItems.addAll(book.getChapters());
                // Chapters open as a single selection.
                endIndex = startIndex;
            } else if (_level == LEVEL_VERSES) {
                Chapter chapter = bible.getChapter(_startPosition);
                List<Verse> verses = chapter.getVerses();

                gridItems.add(getString(R.string.fast_picker_verses));
                gridItems.addAll(verses);

                startIndex = _startPosition.verse;
                // Without an end position the range collapses to the start verse.
                endIndex = (_endPosition != null) ? _endPosition.verse : startIndex;
            }

            _adapter = new FastPickerGridAdapter(getActivity(), bible.getLanguage(), gridItems, _itemClickListener);
            _adapter.setSelected(startIndex, endIndex);
            // Multi-select starts on only when a verse range with a distinct end arrives;
            // otherwise setAllowMultiSelect(false) collapses the range to its start.
            _adapter.setAllowMultiSelect(_level == LEVEL_VERSES && _endPosition != null && !_endPosition.equals(_startPosition));
            _grid.setAdapter(_adapter);
        }
    }

    private void select(int index) {
        select(index, false);
    }

    private void select(int index, boolean performImmediately) {
        select(index, -1, performImmediately);
    }

    private void select(int startIndex, int endIndex) {
        select(startIndex, endIndex, false);
    }

    /**
     * Converts adapter indices back into start and end positions and pushes them to the activity;
     * nothing happens when hosted by any other activity.
     */
    private void select(int startIndex, int endIndex, boolean performImmediately) {
        if (getActivity() instanceof FastPickerActivity) {
            BiblePosition startPosition = _startPosition.copy();
            Book book = Library.manager().getCurrentBible().getBook(startPosition);
            // With an intro shown, index 0 opens the intro and every other index is shifted back
            // by one; an end of -1 stays -1 because of the max.
            if (_level == LEVEL_CHAPTERS && book.hasIntro() && !_hideIntroOption) {
                if (startIndex == 0) {
                    ((FastPickerActivity)getActivity()).push(book, book.getBookIntro());
                    return;
                } else {
                    startIndex--;
                    endIndex = Math.max(endIndex - 1, -1);
                }
            }

            // Copied so the edits below never touch the fragment's own positions.
            BiblePosition endPosition = ((_endPosition != null) ? _endPosition : _startPosition).copy();
            // An immediate commit always pushes at verse level; a plain tap pushes at the current
            // level.
            int level = performImmediately ? LEVEL_VERSES : _level;
            // A tap clamps the start to at least 0, while an immediate commit keeps it as given:
            // start -1 becomes 0 for a tap but stays -1 for a commit.
            int startIndexMax = Math.max(startIndex, performImmediately ? startIndex : 0);
            // Lower levels are reset to 0 on commit and to -1 (none chosen) on a tap.
            int endIndexReset = performImmediately ? 0 : -1;

            // Picking the same book again leaves the copied positions unchanged.
            if (_level == LEVEL_BOOKS && startIndex != startPosition.book) {
                startPosition.book = startIndexMax;
                startPosition.chapter = endIndexReset;
                startPosition.verse = endIndexReset;
                endPosition = null;
            } else if (_level == LEVEL_CHAPTERS) {
                // In multi-select the chapter range replaces both positions with verses cleared;
                // tapping the already chosen chapter in single mode keeps the position as is.
                if (_adapter.getAllowMultiSelect() || (startPosition.chapter != -1 && startIndex == startPosition.chapter)) {
                    if (_adapter.getAllowMultiSelect()) {
                        startPosition.chapter = startIndex;
                        startPosition.verse = -1;
                        endPosition.chapter = endIndex;
                        endPosition.verse = -1;
                    }
                } else {
                    startPosition.chapter = startIndexMax;
                    startPosition.verse = endIndexReset;
                    endPosition = null;
                }
            } else if (_level == LEVEL_VERSES) {
                // A -1 end index, as every single tap passes, drops the end position so only one
                // verse is pushed.
                startPosition.verse = startIndexMax;
                if (endIndex != -1) {
                    endPosition.verse = Math.max(endIndex, 0);
                } else {
                    endPosition = null;
                }
            }

            ((FastPickerActivity)getActivity()).push(startPosition, endPosition, level, _allowChapterRangeSelection);
        }
    }

    /**
     * Holds the cells to show and the selection as indices into the non-header items, handling
     * multi-select taps itself and passing single-select taps to the listener.
     */
    private static class FastPickerGridAdapter extends RecyclerView.Adapter<FastPickerItemViewHolder> {
        public static final int CELL_TYPE_HEADER = 0;
        public static final int CELL_TYPE_ITEM  = 1;

        private final Context _context;
        private final String _bibleLanguage;
        /**
         * Every item except skipped verses, headers included; adapter positions index this list.
         */
        private final ArrayList<Object> _visibleObjects;
        /**
         * Every non-header item, skipped verses included; selection indices index this list.
         */
        private final ArrayList<Object> _items;
        private final OnFastPickerItemClickListener _listener;

        /**
         * Inclusive range; -1 means nothing selected.
         */
        private int _selectedStart;
        private int _selectedEnd;
        private boolean _allowMultiSelect;
        private boolean _useFullName;

        public FastPickerGridAdapter(Context context, String bibleLanguage, List<?> items, OnFastPickerItemClickListener listener) {
            _context = context;
            _bibleLanguage = bibleLanguage;
            _visibleObjects = new ArrayList<>();
            _items = new ArrayList<>();
            for (Object obj : items) {
                // Skipped verses get no cell but keep their index, so verse numbers still line up
                // with selection indices.
                if (!(obj instanceof Verse) || !((Verse)obj).getSkipped()) {
                    _visibleObjects.add(obj);
                }
                if (!(obj instanceof String)) {
                    _items.add(obj);
                }
            }

            _listener = listener;

            setSelected(-1);
        }

        public void setUseFullName(boolean useFullName) {
            _useFullName = useFullName;
        }

        public void setSelected(int startIndex) {
            setSelected(startIndex, startIndex);
        }

        /**
         * Each change rebinds every cell, since any cell may enter or leave the range.
         */
        public void setSelected(int startIndex, int endIndex) {
            _selectedStart = startIndex;
            _selectedEnd = endIndex;
            notifyDataSetChanged();
        }

        public int getFirstSelected() {
            return _selectedStart;
        }

        public int getLastSelected() {
            return _selectedEnd;
        }

        public void setAllowMultiSelect(boolean allowMultiSelect) {
            _allowMultiSelect = allowMultiSelect;

            // Leaving multi-select collapses a range to its first index.
            if (!allowMultiSelect) {
                setSelected(_selectedStart);
            }
        }

        public boolean getAllowMultiSelect() {
            return _allowMultiSelect;
        }

        @Override
        public int getItemCount() {
            return _visibleObjects.size();
        }

        @Override
        public int getItemViewType(int position) {
            return (_visibleObjects.get(position) instanceof String) ? CELL_TYPE_HEADER : CELL_TYPE_ITEM;
        }

        @Override
        public FastPickerItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new FastPickerItemViewHolder(createCell(viewGroup, viewType));
        }

        @Override
        public void onBindViewHolder(FastPickerItemViewHolder gridItemViewHolder, int position) {
            int type = getItemViewType(position);
            // Views are recycled, so the selected state is cleared before each bind.
            gridItemViewHolder.itemView.setSelected(false);

            if (type == CELL_TYPE_HEADER) {
                gridItemViewHolder.textView.setText((String)_visibleObjects.get(position));
                gridItemViewHolder.textView.setContentDescription((String)_visibleObjects.get(position));
            } else {
                boolean highlighted = false;
                Object item = _visibleObjects.get(position);
                // Maps the cell back to its selection index; with an OT header, three books, then
                // an NT header, the first NT book sits at position 5 but has index 3.
                int realIndex = _items.indexOf(item);

                gridItemViewHolder.itemView.setTag(item);
                if (item instanceof Book) {
                    Book book = (Book)item;
                    gridItemViewHolder.textView.setText(_useFullName ? book.getName() : book.getShortName());
                    gridItemViewHolder.textView.setContentDescription(book.getName());
                    gridItemViewHolder.backgroundView.setBackgroundColor(book.getColor());
                } else if (item instanceof BookIntro) {
                    BookIntro intro = (BookIntro)item;
                    gridItemViewHolder.textView.setText(R.string.introduction);
                    gridItemViewHolder.backgroundView.setBackgroundColor(intro.getBook().getColor());
                    gridItemViewHolder.textView.setContentDescription(_context.getString(R.string.introduction));
                } else {
                    gridItemViewHolder.backgroundView.setBackgroundResource(R.color.default_background_color);
                    // Chapter and verse cells are always made visible again when rebound.
                    gridItemViewHolder.itemView.setVisibility(View.VISIBLE);

                    if (item instanceof Chapter) {
                        Chapter chapter = (Chapter)item;
                        gridItemViewHolder.textView.setText(LanguageUtils.translateNumber(chapter.getChapterNumber(), _bibleLanguage));
                        gridItemViewHolder.textView.setContentDescription(String.format(_context.getString(R.string.chapter_number_format_string), Integer.toString(chapter.getChapterNumber())));
                    } else if (item instanceof Verse) {
                        Verse verse = (Verse)item;
                        gridItemViewHolder.textView.setText(verse.getLabel());
                        gridItemViewHolder.textView.setContentDescription(String.format(_context.getString(R.string.verse_number_format_string), verse.getLabel()));
                    }
                }

                // Every cell in the range is marked selected, but only the first one takes focus.
                if (realIndex >= _selectedStart && realIndex <= _selectedEnd) {
                    gridItemViewHolder.itemView.setSelected(true);
                    if (realIndex == _selectedStart) {
                        highlighted = true;
                    }
                } else if (realIndex == 0 && _selectedStart < 0 && DeviceUtils.isTv()) {
                    highlighted = true;
                }

                if (highlighted) {
                    // Posted so the focus request runs after the view is laid out.
                    gridItemViewHolder.itemView.post(gridItemViewHolder.itemView::requestFocus);
                }
            }
        }

        private View createCell(ViewGroup viewGroup, int type) {
            View cell;
            LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (type == CELL_TYPE_HEADER) {
                cell = inflater.inflate(R.layout.fast_picker_header, viewGroup, false);
            } else {
                cell = inflater.inflate(R.layout.fast_picker_cell, viewGroup, false);
                // Only item cells get a click listener; header cells are never tappable.
                cell.setOnClickListener((view) -> {
                    // The tag set in onBindViewHolder maps the tapped view back to its selection
                    // index.
                    int realIndex = _items.indexOf(view.getTag());
                    if (!_allowMultiSelect) {
                        notifyClick(realIndex);
                    } else {
                        // If exactly one item is selected, extend it to a range with the lowest value first.
                        if (_selectedStart != -1 && _selectedEnd != -1 && _selectedStart == _selectedEnd) {
                            // Orders the pair, so with index 5 selected a tap on 2 gives 2 to 5; a
                            // tap on 5 again keeps the single item.
                            if (_selectedStart < realIndex) {
                                setSelected(_selectedStart, realIndex);
                            } else {
                                setSelected(realIndex, _selectedStart);
                            }
                        } else {
                            // Nothing or a range is selected: start the selection process over.
                            setSelected(realIndex);
                        }
                    }
                });
            }

            return cell;
        }

        /**
         * A null listener makes single-select taps do nothing beyond the cell's own handling.
         */
        private void notifyClick(int position) {
            if (_listener != null) {
                _listener.onFastPickerItemClick(this, position);
            }
        }

        public interface OnFastPickerItemClickListener {
            void onFastPickerItemClick(FastPickerGridAdapter adapter, int position);
        }
    }

    /**
     * Makes header cells fill a whole row of the grid and every other cell one column.
     */
    private static class FastPickerSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        private final FastPickerGridAdapter _adapter;
        private final int _maxSpan;

        public FastPickerSpanSizeLookup(FastPickerGridAdapter adapter, int maxSpan) {
            super();
            _adapter = adapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {
            return _adapter.getItemViewType(position) == FastPickerGridAdapter.CELL_TYPE_HEADER ? _maxSpan : 1;
        }
    }

    /**
     * Header cells use only textView; item cells also color backgroundView.
     */
    private static class FastPickerItemViewHolder extends RecyclerView.ViewHolder {
        public final View backgroundView;
        public final TextView textView;

        public FastPickerItemViewHolder(View view) {
            super(view);
            backgroundView = view.findViewById(R.id.fast_picker_cell_background);
            textView = view.findViewById(R.id.fast_picker_cell_contents);
        }
    }
}
