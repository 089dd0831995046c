/*
 * Parses one chapter object from a JsonReader into a Chapter owned by a Book, resolving its text,
 * timing-mark and audio files to full paths under the bible's or the storage manager's
 * directories. After parsing, the audio extension is set to .ogg or .mp3 from the user's quality
 * setting and whether the bible offers ogg. getAudioFile repeats this choice on every call and
 * rewrites the stored path. getVerses splits the chapter HTML into Verse objects, applying custom
 * labels and skipped verse numbers. getVerseBiblePositions builds one position per verse,
 * optionally mapped through the bible, and markAudioPlayed tracks per-verse playback until every
 * verse has been played.
 */
package com.jalrafen.audiobible.data.bible;

import android.util.JsonReader;

import com.jalrafen.audiobible.data.MissingPropertyException;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Chapter
{
	private final Logger _logger = LoggerFactory.getLogger(Chapter.class);
	private final Book _book;
	/**
	 * Full path whose extension is rewritten to .ogg or .mp3 by load and by each getAudioFile
	 * call; null when "audiofile" is absent or empty.
	 */
	private String _audioFile;
	private String _textFile;
	/**
	 * Full timing-mark path; null when "tmfile" is absent or empty.
	 */
	private String _tmFile;
	private int _chapterNumber;
	/**
	 * Holds -1 during load until "versecount" is read, and load throws if it is still -1.
	 */
	private int _verseCount;
	/**
	 * Count used when mapping is requested; defaults to _verseCount when "textversecount" is
	 * absent.
	 */
	private int _textVerseCount;
	// Index is the location of the verse, starting at 0
	private ArrayList<Boolean> _versePlayStates;
	/**
	 * Once true, markAudioPlayed returns true without touching the per-verse states.
	 */
	private boolean _allVersesPlayed;
	/**
	 * 1-based verse numbers, matched against the 1-based counter in getVerses.
	 */
	private ArrayList<Integer> _skipped;
	/**
	 * Keys are 1-based verse numbers; the value replaces the default numeric label.
	 */
	private HashMap<Integer, String> _labels;
	/**
	 * Set in load from whether the bible lists ".ogg" among its audio formats.
	 */
	boolean _hasOggAudio;

	private enum ResourceType {
		TEXT,
		TIMING_MARK,
		AUDIO
	}

	Chapter(JsonReader jsonReader, Book book)
			throws MissingPropertyException, IOException
	{
		_book = book;
		load(jsonReader);
	}

	public Book getBook()
	{ return _book; }

	public int getVerseCount()
	{ return _verseCount; }

	public int getChapterNumber()
	{ return _chapterNumber; }

	public int getTextVerseCount() { return _textVerseCount; }

	public String getTextFile()
	{ return _textFile; }

	public String getTMFile()
	{ return _tmFile; }

	public boolean isHighQualityAudioSelected()
	{
		// Read on every call, so a changed setting takes effect on the next audio lookup.
		return UserSettings.getBoolean("useHighQualityAudio");
	}

	public boolean isStandardQualityAudioSelected()
	{
		return !isHighQualityAudioSelected();
	}

	public boolean supportsOggAudio()
	{
		return _hasOggAudio;
	}

	public String getAudioFile()
	{
		// Each branch rewrites _audioFile's extension, so switching quality changes files without
		// reloading the chapter.
		if(isHighQualityAudioSelected())
		{
			return getHighQualityAudioFileName();
		}
		else
		{
			return getStandardQualityAudioFileName();
		}
	}

	public boolean hasAudio()
	{
		// Calls getAudioFile, which may rewrite the stored extension as a side effect.
		return _audioFile != null && !getAudioFile().isEmpty();
	}

	public boolean markAudioPlayed(int verse, boolean played)
	{
		// The verse is a 0-based index, and the result tells whether every verse is now played; no
		// audio or an out-of-range verse records nothing and returns false.
		if (_allVersesPlayed)
		{
			return true;
		}
		else if ( hasAudio() && verse >= 0 && verse < getVerseCount() ) // If there is audio to play, and the verse provided is valid
		{
			if (_versePlayStates == null)
			{
				// Example: with 3 verses, marking 0, 1 and 2 played in any order returns false,
				// false, then true.
				_versePlayStates = new ArrayList<>(getVerseCount());
				for (int i = 0; i < getVerseCount(); i++ )
				{
					_versePlayStates.add(i, false);
				}
			}

			_versePlayStates.set(verse, played);

			// Marking a verse back to false makes this return false again.
			return !_versePlayStates.contains(false);
		}

		return false;
	}

	public void setAllVersesPlayed(Boolean played)
	{
		_allVersesPlayed = played;

		if (!_allVersesPlayed)
		{
			// Clearing the states makes the next markAudioPlayed start over with every verse
			// unplayed.
			_versePlayStates = null;
		}
	}

	private String getHighQualityAudioFileName()
	{
		// Checks the suffix "mp3" without the dot; e.g. "01.ogg" becomes "01.mp3".
		if (_audioFile != null && _audioFile.length() > 0 && !_audioFile.endsWith("mp3"))
		{
			_audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
		}

		return _audioFile;
	}

	private String getStandardQualityAudioFileName()
	{
		// Without ogg support the current extension is kept, which load already set to .mp3.
		if (_audioFile != null && _audioFile.length() > 0 && supportsOggAudio() && !_audioFile.endsWith("ogg"))
		{
			_audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
		}

		return _audioFile;
	}

	public String getHTML()
	{
		if (_textFile != null)
		{
			try
			{
				// Failures are logged and give null, the same result as having no text file.
				return processHTML(FileUtils.read( _textFile) );
			}
			catch (IOException e)
			{
				_logger.error("Failed to read '" + _textFile + "',", e);
			}
		}

		return null;
	}

	private String processHTML(String html)
	{
		html = html.replace("//verse_menu:", "ab://verse_menu/");

		return html;
	}

	public List<Verse> getVerses()
	{
		List<Verse> verses = new ArrayList<>();
		String html = getHTML();

		if (html != null)
		{
			// The non-greedy match with DOTALL makes each verse element, even across lines, one
			// match that never swallows the next verse.
			final Pattern PATTERN = Pattern.compile("<verse id=.+?</verse>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
			final Matcher matcher = PATTERN.matcher(html);

			// Verses are numbered by match order starting at 1, not by their id attribute.
			int verseNumber = 1;
			String displayLabel;
			boolean isVerseOmitted;

			while(matcher.find())
			{
				// Default label is the verse number rendered in the bible's language; a custom
				// label for the same 1-based number replaces it.
				displayLabel = LanguageUtils.translateNumber(verseNumber, _book.getTestament().getBible().getLanguage());

				if (_labels != null && _labels.containsKey(verseNumber))
				{
					displayLabel = _labels.get(verseNumber);
				}

				isVerseOmitted = _skipped != null && _skipped.contains(verseNumber);

				// Verse gets the 0-based index, while labels and the skip list use the 1-based
				// number.
				verses.add(new Verse(this, verseNumber - 1, matcher.group(), displayLabel, isVerseOmitted));
				verseNumber++;
			}
		}

		return Collections.unmodifiableList(verses);
	}

	public List<BiblePosition> getVerseBiblePositions(boolean useMapping)
	{
		Bible bible = getBook().getTestament().getBible();
		List<BiblePosition> positions = new ArrayList<>();

		// With mapping, the text verse count is used and each file position is converted to its
		// display position.
		int versecount = useMapping ? _textVerseCount : _verseCount;

		BiblePosition chapterPosition = bible.getPosition(this);
		BiblePosition versePosition;

		for (int i = 0; i < versecount; i++)
		{
			// Copied so each verse gets its own position instead of changing the shared chapter
			// position.
			versePosition = chapterPosition.copy();
			versePosition.verse = i;

			if (useMapping)
			{
				versePosition = bible.map(versePosition, Bible.MapDirection.FILE_TO_DISPLAY);
			}

			positions.add(versePosition);
		}

		// Returns null rather than an empty list when the count is zero.
		return positions.size() > 0 ? Collections.unmodifiableList(positions) : null;
	}

	private void load(JsonReader jsonReader)
			throws MissingPropertyException, IOException
	{
		jsonReader.beginObject();
		// -1 marks a value not read yet, so a count of 0 from the JSON is accepted.
		_verseCount = -1;
		_textVerseCount = -1;

		while (jsonReader.hasNext())
		{
			String name = jsonReader.nextName();
			switch (name) {
				case "index":
					_chapterNumber = jsonReader.nextInt();
					break;
				case "audiofile":
					_audioFile = buildAudioFilePath(jsonReader.nextString());
					break;
				case "textfile":
					_textFile = getPath(jsonReader.nextString(), ResourceType.TEXT);
					break;
				case "tmfile":
					_tmFile = getPath(jsonReader.nextString(), ResourceType.TIMING_MARK);
					break;
				case "versecount":
					_verseCount = jsonReader.nextInt();
					break;
				case "textversecount":
					_textVerseCount = jsonReader.nextInt();
					break;
				case "skippedVerses":
					_skipped = readSkippedProperty(jsonReader);
					break;
				case "omitted":
					if (_skipped == null) // Prefer the newer "skippedVerses" property if it was already read
					{
						_skipped = readSkippedProperty(jsonReader);
					}
					else
					{
						jsonReader.skipValue();
					}
					break;
				case "customLabels":
					_labels = readLabelsProperty(jsonReader);
					break;
				default:
					jsonReader.skipValue();
					break;
			}
		}
		jsonReader.endObject();

		// Checked after the whole object, in the order versecount then textfile.
		if (_verseCount == -1)
		{
			throwMissingException("versecount");
		}

		if (_textVerseCount == -1)
		{
			_textVerseCount = _verseCount;
		}

		if (_textFile == null || _textFile.isEmpty())
		{
			throwMissingException("textfile");
		}

		// Runs after parsing because it needs the book's bible; it decides the extension chosen
		// below.
		_hasOggAudio = _book.getTestament().getBible().getAvailableAudioFormats().contains(".ogg");

		// Example: "audio/gen01.mp3" becomes "audio/gen01.ogg" when standard quality is selected
		// and the bible offers ogg.
		if (_audioFile != null)
		{
			if ( isStandardQualityAudioSelected() && supportsOggAudio() )
			{
				_audioFile = FilenameUtils.removeExtension(_audioFile) + ".ogg";
			}
			else
			{
				_audioFile = FilenameUtils.removeExtension(_audioFile) + ".mp3";
			}
		}
	}

	private ArrayList<Integer> readSkippedProperty(JsonReader jsonReader) throws IOException
	{
		ArrayList<Integer> skippedVerses = new ArrayList<>();

		jsonReader.beginArray();

		while(jsonReader.hasNext())
		{
			// Each entry must be an integer, or nextInt throws an IOException subtype.
			skippedVerses.add(jsonReader.nextInt());
		}

		jsonReader.endArray();

		return skippedVerses;
	}

	private HashMap<Integer, String> readLabelsProperty(JsonReader jsonReader) throws IOException
	{
		HashMap<Integer, String> labels = new HashMap<>();

		int verseNumber;
		String label;

		jsonReader.beginArray();

		while(jsonReader.hasNext())
		{
			jsonReader.beginObject();

			verseNumber = -1;
			label = null;

			// Keys are read by name in any order, and other keys are skipped. Only an entry with a
			// non-negative verse and a label is kept.
			while (jsonReader.hasNext())
			{
				String key = jsonReader.nextName();

				if (key.equals("verse"))
				{
					verseNumber = jsonReader.nextInt();
				}
				else if (key.equals("label"))
				{
					label = jsonReader.nextString();
				}
				else
				{
					jsonReader.skipValue();
				}
			}

			jsonReader.endObject();

			if (verseNumber >= 0 && label != null)
			{
				// A later entry for the same verse replaces the earlier label.
				labels.put(verseNumber, label);
			}
		}

		jsonReader.endArray();

		return labels;
	}

	private String getPath(String file_name, ResourceType resource_type)
	{
		// A null or empty name gives a null path, which leaves the calling field null.
		if (file_name != null && !file_name.isEmpty())
		{
			StorageManager _storageManger = Managers.get(StorageManager.class);

			String root = null;

			switch (resource_type) {
				case TEXT:
					root = _book.getTestament().getBible().getHtmlPath();
					break;
				case TIMING_MARK:
					root = FileUtils.combine(_book.getTestament().getBible().getPath(), "tm");
					// Falls back to the storage manager's shared "tm" folder when the bible has no
					// own tm folder and its audio is not exclusive.
					if (!_book.getTestament().audioIsExclusive() && !FileUtils.exists(root))
					{
						root = _storageManger.getAbsolutePath("tm");
					}
					break;
				case AUDIO:
					root = _storageManger.getAbsolutePath("audio");
					// Exclusive audio lives in a per-bible subfolder named by the bible's
					// identifier.
					if (_book.getTestament().audioIsExclusive())
					{
						root = FileUtils.combine(root, _book.getTestament().getBible().getIdentifier());
					}
					break;
				default:
					break;
			}

			return FileUtils.combine(root, file_name);
		}

		return null;
	}

	private String buildAudioFilePath(String file_name)
	{
		return getPath(file_name, ResourceType.AUDIO);
	}

	private void throwMissingException(String property)
			throws MissingPropertyException
	{
		// Names only the book, since the chapter's own fields may be the ones missing.
		String error = "Failed to create chapter in book \'" + _book.getName() +
				"\' in testament \'" + _book.getTestament().getName() +
				"\' in bible \'" + _book.getTestament().getBible().getName() + "\'.";

		throw new MissingPropertyException(property, error);
	}

}
