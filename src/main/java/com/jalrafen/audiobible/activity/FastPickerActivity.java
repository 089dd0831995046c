/*
 * Lets the user drill from books to chapters to verses, stacking one FastPickerFragment per level
 * through the base class's push(fragment, title, animated). The LEVEL extra sets how deep the
 * picker opens. Choosing at verse level, or picking a book from its introduction, ends the
 * activity with RESULT_OK and the positions for MainActivity. _currentLevel follows the topmost
 * picker and drives the select menu item. It survives recreation through the saved state and is
 * lowered on back.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.BookIntro;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.fragment.FastPickerFragment;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.util.List;
import java.util.Locale;

public class FastPickerActivity extends BaseFragmentActivity {

	public static final String ACTION_JUMP_POSITION = "actionJumpPosition";
	public static final String ACTION_ADD_POSITION = "actionAddPosition";

	public static final String LEVEL = "level";
	public static final int LEVEL_BOOKS = 0;
	public static final int LEVEL_CHAPTERS = 1;
	public static final int LEVEL_VERSES = 2;
	public static final String POSITION_START = "positionStart";
	public static final String POSITION_END = "positionEnd";
	public static final String SHOW_BOOK_INTRO = "bookIntroduction";
	public static final String ALLOW_CHAPTER_RANGE_SELECTION = "allowChapterRangeSelection";
	public static final String HIDE_INTRO_OPTION = "hideIntroOption";

	/* ***********************************************************************************
	 * STATE
	 */

	private boolean _isTv;
	/**
	 * This is read from the intent on every creation and handed to each fragment; it is not part
	 * of the saved state.
	 */
	private boolean _hideIntroOption;
	/**
	 * The level of the topmost picker, from LEVEL_BOOKS to LEVEL_VERSES.
	 */
	private int _currentLevel;
	private boolean _allowChapterRangeSelection;

	/* ***********************************************************************************
	 * TV Related
	 */

	protected void setIsTv() {
		// Must run before this class's onCreate picks its layout; from then on setTitle writes
		// into the TV title view.
		_isTv = true;
	}

	private TextView _tvTitleTextView;

	/* ***********************************************************************************
	 * LIFECYCLE
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;

		Intent intent = getIntent();
		_hideIntroOption = intent.getBooleanExtra(HIDE_INTRO_OPTION, false);

		if (_isTv) {
			setContentView(R.layout.activity_tv_fast_picker);
			_tvTitleTextView = (TextView) findViewById(R.id.tv_fast_picker_title_text_view);
		}
		else {
			setContentView(R.layout.activity_generic_fragment);
			setDisplayHomeAsUpEnabled(true);
			setTitle(Managers.get(Library.class).getCurrentBible().getName());
		}

		// push takes the level being left, hence i-1. LEVEL 2 pushes with -1, 0 and 1, stacking
		// book, chapter and verse pickers. Since i-1 never exceeds level-1, the verse branch that
		// finishes the activity is not hit here.
		if (savedInstanceState == null) {
			int level = intent.getIntExtra(LEVEL, 0);
			BiblePosition startPosition = intent.getParcelableExtra(POSITION_START);
			BiblePosition endPosition = intent.getParcelableExtra(POSITION_END);
			boolean rangeSelection = intent.getBooleanExtra(ALLOW_CHAPTER_RANGE_SELECTION, false);

			setGAScreenName(String.format(Locale.US, "Fast Picker: level %d", level));

			for (int i=0; i<=level; i++) {
				push(startPosition, endPosition, i-1, rangeSelection);
			}
		}
		else {
			// On recreation no fragments are pushed; only the level and range flag that drive the
			// menu are read back.
			_currentLevel = savedInstanceState.getInt(LEVEL, LEVEL_BOOKS);
			_allowChapterRangeSelection = savedInstanceState.getBoolean(ALLOW_CHAPTER_RANGE_SELECTION, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(LEVEL, _currentLevel);
		outState.putBoolean(ALLOW_CHAPTER_RANGE_SELECTION, _allowChapterRangeSelection);
	}

	@Override
	public void setTitle(CharSequence title) {
		if (_isTv) {
			// On TV this view is assigned in onCreate before any title is set.
			_tvTitleTextView.setText(title);
		}
		else {
			super.setTitle(title);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// An intent without an action is handled as a jump.
		String action = getIntent().getAction();
		if (action == null)
			action = ACTION_JUMP_POSITION;

		// Jumps show the select action at every level. Other actions show it only at verse level,
		// or at chapter level when chapter ranges are allowed.
		if (action.equals(ACTION_JUMP_POSITION) || _currentLevel == LEVEL_VERSES || (_currentLevel == LEVEL_CHAPTERS && _allowChapterRangeSelection)) {
			getMenuInflater().inflate(R.menu.fast_picker_actions, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.fast_picker_action_select) {
			List<Fragment> fragments = getFragments();
			if (fragments.size() > 0) {
				// Selection goes to the topmost fragment, the last in getFragments.
				FastPickerFragment fragment = (FastPickerFragment) fragments.get(fragments.size()-1);
				fragment.performSelect();
			}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	public void push(Book book, BookIntro introduction) {
		// Returns the book's first position with SHOW_BOOK_INTRO set; the introduction argument is
		// not read.
		BiblePosition start = Library.manager().getCurrentBible().getPosition(book);
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.putExtra(POSITION_START, start);
		resultIntent.putExtra(SHOW_BOOK_INTRO, true);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public void push(BiblePosition startPosition, BiblePosition endPosition, int level) {
		push(startPosition, endPosition, level, false);
	}

	public void push(BiblePosition startPosition, BiblePosition endPosition, int level, boolean allowChapterRangeSelection) {
		push(startPosition, endPosition, level, allowChapterRangeSelection, true);
	}

	public void push(BiblePosition startPosition, BiblePosition endPosition, int level, boolean allowChapterRangeSelection, boolean animated) {
		// level is the level the user chose from. At verse level the picker ends with both
		// positions; below it, the next level's picker is pushed.
		if (level == LEVEL_VERSES) {
			//At the VERSE level today. Called when user select a verse
			Intent resultIntent = new Intent(this, MainActivity.class);
			resultIntent.putExtra(POSITION_START, startPosition);
			resultIntent.putExtra(POSITION_END, endPosition);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
		else {
			int pickerLevel = level + 1;
			String title = createTitle(startPosition, pickerLevel);

			FastPickerFragment fragment = new FastPickerFragment();
			fragment.setArguments(createPickerArgs(pickerLevel, startPosition, endPosition, allowChapterRangeSelection));
			push(fragment, title, animated);

			if (_isTv) {
				// createTitle gives "" for the book level, so the TV title shows the Bible name
				// instead.
				if (pickerLevel == LEVEL_BOOKS) {
					setTitle(Managers.get(Library.class).getCurrentBible().getName());
				}
				else {
					setTitle(title);
				}
			}

			_currentLevel = pickerLevel;
			_allowChapterRangeSelection = allowChapterRangeSelection;

			// The menu depends on the level and range flag just set, so it is rebuilt.
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// Keeps _currentLevel in step with the fragment the default back handling pops; it never
		// drops below the book level.
		if (_currentLevel != LEVEL_BOOKS) {
			_currentLevel--;
			invalidateOptionsMenu();
		}

		super.onBackPressed();
	}

	/* ***********************************************************************************
	 * HELPERS
	 */

	private Bundle createPickerArgs(int level, BiblePosition startPosition, BiblePosition endPosition, boolean allowChapterRangeSelection) {
		Bundle info = new Bundle();
		info.putInt(LEVEL, level);
		info.putParcelable(POSITION_START, startPosition);
		info.putParcelable(POSITION_END,endPosition);
		info.putBoolean(ALLOW_CHAPTER_RANGE_SELECTION, allowChapterRangeSelection);
		info.putBoolean(HIDE_INTRO_OPTION, _hideIntroOption);
		return info;
	}

	/**
	 * Book level gives "", chapter level the book name, and verse level the book name plus its
	 * chapter. Chapters are 0-based, so chapter 2 shows as 3, written with the Bible language's
	 * numerals.
	 */
	private String createTitle(BiblePosition position, int level) {
		String s = "";
		Bible bible = Managers.get(Library.class).getCurrentBible();
		Book book = bible.getBook(position);
		if (level == LEVEL_CHAPTERS) {
			s = book.getName();
		}
		else if (level == LEVEL_VERSES) {
			String chapter = LanguageUtils.translateNumber(position.chapter + 1, bible.getLanguage());
			s = book.getName() + " " + chapter;
		}

		return s;
	}
}
