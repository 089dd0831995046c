/*
 * Edits one playlist's name, description and ordered sections of Bible passage entries, loading a
 * stored playlist by UUID or starting a new one. setup copies each section and flattens sections
 * and entries into a single list, where each section object is followed by its own entries, and
 * the inner Adapter edits only that list. save rebuilds sections from the list with getSectionList
 * and writes them back through UserContentManager. Adding an entry opens a picker activity;
 * onActivityResult turns the returned positions into entry text and inserts it under the section
 * stored in _playlistSectionToUpdate.
 */
package com.jalrafen.audiobible.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.DynamicListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PlaylistEditorActivity extends UserContentEditorActivity implements ActivityResultCallback<ActivityResult>
{
	/**
	 * Intent extra key; when the extra is absent a new, empty playlist is edited.
	 */
	public static final String PLAYLIST_UUID = "playlistUUID";

	private Playlist _playlist;
	/**
	 * Set by the add-entry listener just before the picker is launched and cleared after every
	 * result, so a picked passage lands only in the section that asked for it.
	 */
	private PlaylistSection _playlistSectionToUpdate;
	private ActivityResultLauncher<Intent> _activityLauncher;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// super.onCreate may already have finished the activity, in which case layout and setup
		// are skipped.
		if(!isFinishing())
		{
			setContentView(R.layout.activity_playlist_editor);
			setDisplayHomeAsUpEnabled(true);
			setTitle(R.string.playlist_editor_activity_title);

			Intent intent = getIntent();
			if(intent.hasExtra(PLAYLIST_UUID))
			{
				String uuid = getIntent().getStringExtra(PLAYLIST_UUID);
				// setup tolerates a null result by leaving the fields and the list empty.
				_playlist = Managers.get(UserContentManager.class).getPlaylist(uuid);
			}
			else
			{
				_playlist = new Playlist();
			}

			Button addSectionButton = findViewById(R.id.playlist_editor_add_section_button);
			if(addSectionButton != null)
			{
				addSectionButton.setOnClickListener((view) -> onAddSectionClicked());
			}

			// Registered here in onCreate, before the adapter's add-entry listener can call launch
			// on it.
			_activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

			setup();
		}

	}

	@Override
	public void onActivityResult(ActivityResult result)
	{
		// Cancelled or failed picks add nothing but still clear the pending section below.
		if(result.getResultCode() == RESULT_OK)
		{
			Intent activityResultData = result.getData();
			if(activityResultData != null)
			{
				BiblePosition positionStart = activityResultData.getParcelableExtra("positionStart");
				// positionEnd may be missing; createEntry then builds a single-position entry.
				BiblePosition positionEnd = activityResultData.getParcelableExtra("positionEnd");
				DynamicListView listView = findViewById(R.id.playlist_editor_list_view);
				Adapter adapter = (Adapter)listView.getAdapter();

				PlaylistSectionEntry entry = createEntry(positionStart, positionEnd);
				if(entry != null && _playlistSectionToUpdate != null)
				{
					adapter.addEntry(entry, _playlistSectionToUpdate);
				}
			}
		}

		_playlistSectionToUpdate = null;
	}

	@Override
	protected boolean hasContentChanges()
	{
		EditText titleEditText = findViewById(R.id.playlist_editor_title_edit_text);
		String title = _playlist.getName();
		if(title == null)
		{
			title = "";
		}
		// A null stored name counts as empty, so a new playlist with an empty title field is not
		// reported as changed.
		if(!title.equals(titleEditText.getText().toString()))
		{
			return true;
		}

		EditText descriptionEditText = findViewById(R.id.playlist_editor_description_edit_text);
		String description = _playlist.getDescription();
		if(description == null)
		{
			description = "";
		}
		if(!description.equals(descriptionEditText.getText().toString()))
		{
			return true;
		}

		// getSectionList builds fresh section copies from the flat list, so this compares the
		// current edits against the stored sections.
		List<PlaylistSection> sections = ((Adapter)((DynamicListView)findViewById(R.id.playlist_editor_list_view)).getAdapter()).getSectionList();
		List<PlaylistSection> oldSections = _playlist.getSections();

		// A null stored list with any new sections, or differing section counts, counts as a
		// change before any per-section checks.
		if((oldSections == null && sections.size() > 0) || (oldSections != null && oldSections.size() != sections.size()))
		{
			return true;
		}

		if(oldSections != null)
		{
			for(int i = 0; i < sections.size(); i++)
			{
				PlaylistSection newSection = sections.get(i);
				PlaylistSection oldSection = oldSections.get(i);

				// Sections are compared in order by name, entry count and each entry's text, so
				// moving a section or entry also counts as a change.
				if(!newSection.getName().equals(oldSection.getName()))
				{
					return true;
				}

				if(newSection.getEntryCount() != oldSection.getEntryCount())
				{
					return true;
				}

				for(int j = 0; j < newSection.getEntryCount(); j++)
				{
					PlaylistSectionEntry newEntry = newSection.getEntry(j);
					PlaylistSectionEntry oldEntry = oldSection.getEntry(j);
					if(!newEntry.getText().equals(oldEntry.getText()))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	protected boolean saveContentChanges()
	{
		return save();
	}

	private void onAddSectionClicked()
	{
		PlaylistSection section = new PlaylistSection(_playlist);
		section.setName(getString(R.string.playlist_editor_new_section));

		DynamicListView listView = findViewById(R.id.playlist_editor_list_view);
		Adapter adapter = (Adapter)listView.getAdapter();
		adapter.addSection(section);
		// The new section is appended at the end of the list, so scroll to the last row.
		listView.smoothScrollToPosition(adapter.getCount() - 1);
	}

	private void showEmptyText(boolean show)
	{
		findViewById(R.id.playlist_editor_empty_list_text_container).setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.playlist_editor_list_view).setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds entry text from zero-based positions by adding one; for a book whose standard name is
	 * John, chapter 2, verse 15 and an end at verse 16 of the same chapter, the text is "John
	 * 3:16-17", and chapter 0 with no verse and an end at chapter 2 gives "John 1-3". Returns null
	 * without a start position.
	 */
	private PlaylistSectionEntry createEntry(BiblePosition positionStart, BiblePosition positionEnd)
	{
		if(positionStart == null)
		{
			return null;
		}

		if(positionStart.book < 0)
		{
			// A negative book index is replaced with the first book; this writes into the position
			// object that was passed in.
			positionStart.book = 0;
		}

		String text = Managers.get(Library.class).getCurrentBible().getBook(positionStart).getStandardName();
		if(positionStart.chapter >= 0)
		{
			text += " " + (positionStart.chapter + 1);
			if(positionStart.verse >= 0)
			{
				text += ":" + (positionStart.verse + 1);
				// A verse end is appended only when it lies in the start's chapter; otherwise the
				// entry names just the start verse.
				if(positionEnd != null && positionEnd.inSameChapter(positionStart))
				{
					text += "-" + (positionEnd.verse + 1);
				}
			}
			else if(positionEnd != null && positionEnd.chapter > -1)
			{
				// A chapter range is used only when the start has no verse.
				text += "-" + (positionEnd.chapter + 1);
			}
		}

		PlaylistSectionEntry entry = new PlaylistSectionEntry();
		entry.setText(text);
		return entry;
	}

	private void setup()
	{
		// Flat list shown by the adapter: each section copy followed directly by its entries.
		ArrayList<Object> itemList = new ArrayList<>();

		if(_playlist != null)
		{
			EditText titleEditText = findViewById(R.id.playlist_editor_title_edit_text);
			if(titleEditText != null)
			{
				titleEditText.setText(_playlist.getName());
			}

			EditText descriptionEditText = findViewById(R.id.playlist_editor_description_edit_text);
			if(descriptionEditText != null)
			{
				descriptionEditText.setText(_playlist.getDescription());
			}

			if(_playlist != null && _playlist.getSectionCount() > 0)
			{
				if(_playlist.getSections() != null)
				{
					for(PlaylistSection section : _playlist.getSections())
					{
						// Renames and entry edits act on the copy, so the stored playlist stays as
						// it was until save succeeds.
						PlaylistSection copy = section.copy();
						itemList.add(copy);
						// getEntries() is null for an empty section, as an imported playlist may have.
						if(copy.getEntries() != null) itemList.addAll(copy.getEntries());
					}
				}
			}

			setTagsEnabled(true);
			setUserContent(_playlist);
		}

		// The empty-text container replaces the list when there are no sections.
		showEmptyText(itemList.size() == 0);

		DynamicListView lv = findViewById(R.id.playlist_editor_list_view);
		Adapter adapter = new Adapter(this, itemList);

		// Remembers the section and opens the picker with chapter ranges allowed; the result
		// returns through onActivityResult.
		adapter.setOnAddEntryClickListener((section) -> {
			_playlistSectionToUpdate = section;

			Intent intent = new Intent(this, FastPickerActivity.class);
			intent.setAction("actionAddPosition");
			intent.putExtra("allowChapterRangeSelection", true);
			intent.putExtra("hideIntroOption", true);
			_activityLauncher.launch(intent);
		});

		// Keeps the empty text in step with the list after sections or entries are added or
		// deleted.
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				showEmptyText(adapter.getCount() == 0);
			}
		});

		lv.setAdapter(adapter);
		// The list view gets the same list instance that the adapter holds.
		lv.setItems(itemList);
	}

	/**
	 * Requires a non-empty name, at least one section and no empty section; each failure shows an
	 * error dialog and returns false before the playlist is touched.
	 */
	private boolean save()
	{
		EditText titleEditText = findViewById(R.id.playlist_editor_title_edit_text);
		String name = titleEditText.getText().toString();
		if(name.length() == 0)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.error_string)
					.setMessage(R.string.playlist_editor_error_no_name)
					.setPositiveButton(R.string.ok, null).show();

			return false;
		}

		EditText descriptionEditText = findViewById(R.id.playlist_editor_description_edit_text);
		String description = descriptionEditText.getText().toString();

		List<PlaylistSection> sections = ((Adapter)((DynamicListView)findViewById(R.id.playlist_editor_list_view)).getAdapter()).getSectionList();

		if(sections.size() == 0)
		{
			new AlertDialog.Builder(this)
					.setTitle(R.string.error_string)
					.setMessage(R.string.playlist_editor_error_no_sections)
					.setPositiveButton(R.string.ok, null).show();

			return false;
		}

		for(PlaylistSection section : sections)
		{
			if(section.getEntryCount() == 0)
			{
				new AlertDialog.Builder(this)
						.setTitle(R.string.error_string)
						.setMessage(R.string.playlist_editor_error_empty_section)
						.setPositiveButton(R.string.ok, null).show();

				return false;
			}
		}

		// The previous values are kept so the playlist object can be restored if storing it fails.
		String oldName = _playlist.getName();
		String oldDescription = _playlist.getDescription();
		List<PlaylistSection> oldSections = _playlist.getSections() != null ? new ArrayList<>(_playlist.getSections()) : null;

		_playlist.setName(name);
		_playlist.setDescription(description);
		_playlist.setSections(sections);
		_playlist.setDateModified(new Date());

		if(!Managers.get(UserContentManager.class).addPlaylist(_playlist, true, false, false))
		{
			_playlist.setName(oldName);
			_playlist.setDescription(oldDescription);
			_playlist.setSections(oldSections);

			new AlertDialog.Builder(this)
					.setTitle(R.string.error_string)
					.setMessage(getString(R.string.playlist_editor_save_failed))
					.setPositiveButton(R.string.ok, null).show();

			return false;
		}

		return true;
	}

	/**
	 * Holds the section header's views; createView stores it as the view's tag.
	 */
	private static class SectionViewHolder
	{
		public final TextView titleTextView;
		public final TextView emptyTextView;
		public final Button addButton;
		public final Button renameButton;
		public final Button deleteButton;

		public SectionViewHolder(View root)
		{
			titleTextView = root.findViewById(R.id.playlist_editor_section_header_title_text_view);
			deleteButton = root.findViewById(R.id.playlist_editor_section_header_delete_button);
			renameButton = root.findViewById(R.id.playlist_editor_section_header_rename_button);
			addButton = root.findViewById(R.id.playlist_editor_section_header_add_button);
			emptyTextView = root.findViewById(R.id.playlist_editor_section_header_empty_text_view);
		}
	}

	private static class EntryViewHolder
	{
		public final TextView titleTextView;
		public final ImageButton deleteButton;

		public EntryViewHolder(View root)
		{
			titleTextView = root.findViewById(R.id.playlist_editor_list_item_text_view);
			deleteButton = root.findViewById(R.id.playlist_editor_list_item_delete_button);
		}
	}

	/**
	 * Adapter over the flat section/entry list with stable ids: each object gets an id from a
	 * counter when it enters the list and keeps it while rows move, and hasStableIds reports this.
	 */
	private static class Adapter extends BaseAdapter
	{
		public static final int ITEM_TYPE_SECTION = 0;
		public static final int ITEM_TYPE_ENTRY = 1;

		private final Context _context;
		private final LayoutInflater _inflater;
		/**
		 * Only ever increases, so ids of removed items are not handed out again.
		 */
		private int _nextAvailableId = 0;
		private List<Object> _items;
		private HashMap<Object, Integer> _itemIds;
		private OnAddEntryClickListener _addListener;

		public interface OnAddEntryClickListener
		{
			void onAddEntry(PlaylistSection section);
		}

		public Adapter(Context context, List<Object> items)
		{
			_context = context;
			_inflater = LayoutInflater.from(context);
			prepare(items);
		}

		public void setOnAddEntryClickListener(OnAddEntryClickListener listener)
		{
			_addListener = listener;
		}

		public void addSection(PlaylistSection section)
		{
			_items.add(section);
			_itemIds.put(section, _nextAvailableId++);
			notifyDataSetChanged();
		}

		/**
		 * Walks to the given section and keeps counting until the next section or the end, so i
		 * ends just past that section's last entry; with [S1, e1, e2, S2] and S1, the loop stops
		 * at S2 with i = 3 and the entry goes after e2. If the section is not in the list, i
		 * equals the size and the entry is appended.
		 */
		public void addEntry(PlaylistSectionEntry entry, PlaylistSection section)
		{
			boolean foundSection = false;
			int i = 0;

			// Insert after the last entry of the given section
			for(Object item : _items)
			{
				if(section.equals(item))
				{
					foundSection = true;
				}
				else if(foundSection && item instanceof PlaylistSection)
				{
					break;
				}

				i++;
			}

			_items.add(i, entry);
			_itemIds.put(entry, _nextAvailableId++);
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds sections from the flat list; entries that come before any section are dropped.
		 */
		public List<PlaylistSection> getSectionList()
		{
			List<PlaylistSection> sectionList = new ArrayList<>();
			PlaylistSection currentSection = null;

			for(Object item : _items)
			{
				if(item instanceof PlaylistSection)
				{
					currentSection = ((PlaylistSection)item).copy();
					// Entries are cleared on the copy so it holds only the entries that follow it
					// in the current list.
					currentSection.setEntries(null);
					sectionList.add(currentSection);
				}
				else if(item instanceof PlaylistSectionEntry)
				{
					if(currentSection != null)
					{
						currentSection.addEntry((PlaylistSectionEntry)item);
					}
				}
			}

			return sectionList;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public int getCount()
		{
			return _items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _items.get(position);
		}

		@Override
		public long getItemId(int i)
		{
			Object object = _items.get(i);
			return _itemIds.get(object);
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			int type = getItemViewType(position);
			view = createView(view, parent, type);

			if(type == ITEM_TYPE_SECTION)
			{
				SectionViewHolder viewHolder = (SectionViewHolder)view.getTag();
				PlaylistSection item = (PlaylistSection)getItem(position);

				// True when the next row is a section or this header is the last row, meaning the
				// section has no entries, so the header's empty text is shown.
				boolean isLastInSection = position == getCount() - 1 || getItemViewType(position + 1) == ITEM_TYPE_SECTION;
				viewHolder.titleTextView.setText(item.getName());
				viewHolder.emptyTextView.setVisibility(isLastInSection ? View.VISIBLE : View.INVISIBLE);

				// Remove the section together with all of its entries
				viewHolder.deleteButton.setOnClickListener((v) -> {
					// Removing the row at position shifts the next row into it, so the loop keeps
					// removing at the same index until a section or the end is reached; with [S1,
					// e1, S2] and S1 at 0, S1 and then e1 are removed, leaving [S2].
					do
					{
						Object object = getItem(position);
						_items.remove(object);
						_itemIds.remove(object);
					}
					while(position < getCount() && getItemViewType(position) != ITEM_TYPE_SECTION);

					notifyDataSetChanged();
				});

				viewHolder.renameButton.setOnClickListener((v) -> {
					@SuppressLint("InflateParams") View dlgView = View.inflate(_context, R.layout.dialog_edit_text, null);
					EditText editText = dlgView.findViewById(R.id.edit_text);
					editText.setText(item.getName());

					AlertDialog dlg = new AlertDialog.Builder(_context)
							.setTitle(R.string.playlist_editor_section_name_prompt_title)
							.setView(dlgView)
							.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
								// Renames the section object held in the list, which
								// getSectionList copies when saving.
								item.setName(editText.getText().toString());
								notifyDataSetChanged();
							})
							.setNegativeButton(R.string.cancel, null).show();

					// Show the soft keyboard for the name field
					Window window = dlg.getWindow();
					if (window != null) {
						window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});

				viewHolder.addButton.setOnClickListener((v) -> {
					if(_addListener != null)
					{
						_addListener.onAddEntry(item);
					}
				});
			}
			else
			{
				EntryViewHolder viewHolder = (EntryViewHolder)view.getTag();
				PlaylistSectionEntry item = (PlaylistSectionEntry)getItem(position);

				// Stored text uses the book's standard name; for display it is swapped for the
				// current Bible's name of that book, and when no book is found the text view keeps
				// whatever it last showed.
				BiblePosition bp = VerseUtils.getPosition(item.getText());
				Book book = Managers.get(Library.class).getCurrentBible().getBook(bp);
				if(book != null)
				{
					viewHolder.titleTextView.setText(item.getText().replace(book.getStandardName(), book.getName()));
				}

				viewHolder.deleteButton.setOnClickListener((v) -> {
					_items.remove(item);
					_itemIds.remove(item);
					notifyDataSetChanged();
				});
			}

			return view;
		}

		/**
		 * The row type follows from the item's class alone: sections are headers and everything
		 * else is an entry.
		 */
		public int getItemViewType(int position)
		{
			Object item = _items.get(position);
			return (item instanceof PlaylistSection) ? ITEM_TYPE_SECTION : ITEM_TYPE_ENTRY;
		}

		/**
		 * Ids are given in list order starting from the current counter.
		 */
		private void prepare(List<Object> items)
		{
			_items = items;
			_itemIds = new HashMap<>();

			for(Object object : _items)
			{
				_itemIds.put(object, _nextAvailableId++);
			}
		}

		private View createView(View view, ViewGroup parent, int type)
		{
			// The view id stores the item type the view was inflated for
			if(view == null || view.getId() != type)
			{
				// Inflates a new view when there is none to reuse or the recycled one was made for
				// the other row type.
				if(type == ITEM_TYPE_SECTION)
				{
					view = _inflater.inflate(R.layout.playlist_editor_list_section_header, parent, false);
					view.setTag(new SectionViewHolder(view));
				}
				else
				{
					view = _inflater.inflate(R.layout.playlist_editor_list_item, parent, false);
					view.setTag(new EntryViewHolder(view));
				}

				view.setId(type);
			}

			return view;
		}
	}
}
