/*
 * Builds a hidden playlist of daily Scripture readings from a JSON feed. parse first hands the
 * listener any stored copy, then fetches readings for a window of days around today.
 * loadItems(URL, boolean) turns the JSON array into a Playlist through loadPlaylist and
 * loadSection, saves it through the UserContentManager and may cache the raw text. Each day
 * becomes a section titled with its localized date and feast, described by an HTML table of its
 * readings, with one entry per cleaned reference.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.data.usercontent.PlaylistSectionEntry;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.VerseUtils;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;

public class DailyReadingsFeedParser extends Parser {
	
	private static final String NAME = "Daily Mass Readings";
	/**
	 * Key under which the playlist is stored and looked up, so the cached copy and the freshly
	 * parsed one occupy the same slot.
	 */
	private static final String UUID = "F6C707DF-8E05-4C7E-A391-05D3702C896E";
	private static final String BASE_READINGS_URL = "http://www.readings.example/api/readings";
	
	/**
	 * Fragments assembled in loadSection: START_TABLE opens each day, each reading kind is wrapped
	 * in START_TYPE and END_TYPE, and END_TABLE closes the table.
	 */
	private static final String START_TABLE = "<center><table class=\"droutline\"><tr><td colspan=\"2\"><center><b>%s</b><p/></center></td></tr>";
    private static final String DIVIDER_FORMAT = "<br/><fieldset class=\"groupdivider\"><legend>%s</legend></fieldset>";
    private static final String START_TYPE = "<tr><td class=\"drtype\">%s:</td><td class=\"drreadings\">";
    private static final String END_TYPE = "</td></tr>";
    private static final String END_TABLE = "</table></center>";
	
	private final UserContentManager _userContentManager = Managers.get(UserContentManager.class);
	private final Logger _logger = LoggerFactory.getLogger(DailyReadingsFeedParser.class);

	@Override
	protected ArrayList<FeedItem> loadItems(XmlPullParser parser) {
		// The feed is JSON, see loadItems(URL, boolean)
		return null;
	}

	/**
	 * With a stored playlist, the listener receives it at once with cached set to true, and again
	 * when the network parse completes. The request URL is always built by getFeedURL.
	 */
	@Override
	public void parse(String feedURL, final ParserListener origListener) {
		
		Playlist cachedPlaylist = _userContentManager.getPlaylist(UUID);
		
		if (cachedPlaylist != null && origListener != null)
		{
			ArrayList<FeedItem> cachedItems = new ArrayList<FeedItem>();
			DailyReadingsItem item = new DailyReadingsItem();
			item.setPlaylist(cachedPlaylist);
			cachedItems.add(item);
			origListener.onCompletion(this, cachedItems, true);
		}
		
		super.parse(getFeedURL(), new ParserListener() {

			@Override
			public void onError(Parser handler, String description) {
				
				if (origListener != null)
					origListener.onError(handler, description);
			}

			@Override
			public void onCompletion(Parser handler, ArrayList<FeedItem> items, boolean cached) {
				
				if (origListener != null)
					origListener.onCompletion(handler, items, cached);
			}
			
		});
	}
	
	/**
	 * Returns null without fetching if already canceled. Malformed JSON throws to the caller. The
	 * feed text is cached only after parsing, and only if still not canceled.
	 */
	@Override
	protected ArrayList<FeedItem> loadItems(URL url, boolean cacheFeed) throws IOException, JSONException {
		
		if (!isCanceled())
		{
			String feedData = getData(url);
			JSONArray json = new JSONArray(feedData);
			ArrayList<FeedItem> items = new ArrayList<FeedItem>();
			
			Playlist playlist = loadPlaylist(json);
			if (playlist != null)
			{
				DailyReadingsItem item = new DailyReadingsItem();
				item.setPlaylist(playlist);
				items.add(item);
			}

			if (cacheFeed && !isCanceled())
				cacheFeed(feedData, url.toString());
			
			return items;
		}
		
		return null;
	}

	/**
	 * Steps back seven days, then forward thirteen, so the end is six days after today, a
	 * fourteen-day inclusive window. Locale.US keeps the path independent of the device locale.
	 */
	private String getFeedURL() {
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -7);
		Date startDate = cal.getTime();
		cal.add(Calendar.DATE, 13);
		Date endDate = cal.getTime();
		
		SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		return String.format("%s/%s/%s.json", BASE_READINGS_URL,
				f1.format(startDate), f1.format(endDate));
	}
	
	/**
	 * Copying the stored filename keeps the new playlist tied to the existing storage entry. The
	 * first exception stops the remaining days, but the sections read so far are still saved and
	 * returned.
	 */
	private Playlist loadPlaylist(JSONArray json)
	{
		Playlist cachedPlaylist = _userContentManager.getPlaylist(UUID);
		
		Playlist playlist = new Playlist();
		playlist.setUUID(UUID);
		playlist.setHidden(true);
		playlist.setName(BibleApplication.getContext().getString(R.string.daily_readings_title));
		
		if (cachedPlaylist != null)
			playlist.setFilename(cachedPlaylist.getFilename());
		
		try
		{
			for(int i = 0; i < json.length() && !isCanceled(); i++)
			{
				loadSection(json.getJSONObject(i), playlist);
			}
		}
		catch(Exception ex)
		{
			_logger.error("Error parsing feed.", ex);
		}
		
		_userContentManager.addPlaylist(playlist, true, false, false);
		
		return playlist;
	}
	
	private void loadSection(JSONObject json, Playlist playlist) throws JSONException
	{
		StringBuilder title = new StringBuilder();
		
		// optString gives an empty string for a missing key, so a title may hold only the date,
		// only the feast, or nothing.
		String date = json.optString("date");
		String feast = json.optString("title");
		
		if (!TextUtils.isEmpty(date))
			title.append(localizeDateString(date));
		if (!TextUtils.isEmpty(date) && !TextUtils.isEmpty(feast))
			title.append("\n");
		if (!TextUtils.isEmpty(feast))
			title.append(translateCommonWords(feast));
		
		PlaylistSection section = playlist.addSection(title.toString());
		
		StringBuilder description = new StringBuilder(String.format(START_TABLE, BibleApplication.getContext().getString(R.string.daily_readings_based_on)));
		// Only the first group's readings are used. A missing or empty groups array throws
		// JSONException, which ends loadPlaylist's loop.
		JSONArray groups = json.getJSONArray("groups");
		JSONArray readings = groups.getJSONObject(0).getJSONArray("readings");
		
		for(int i = 0; i < readings.length(); i++)
		{
			JSONObject reading = readings.getJSONObject(i);
			
			String type = reading.optString("kind");
			String[] scriptures = loadTextReferences(reading);
			
			if (!TextUtils.isEmpty(type) && scriptures != null)
			{
				description.append(String.format(START_TYPE, type));
				
				int j = 0;
				// loadTextReferences yields at most one reference, so each reading adds one entry
				// with the divider description. The table shows the translated book name, while
				// the entry keeps the cleaned standard name.
				for(String scripture : scriptures)
				{
					scripture = cleanReference(scripture);
					description.append(translateVerseString(scripture));
					String desc = j == 0 ? String.format(DIVIDER_FORMAT, type) : null;
					if (j != scriptures.length-1)
						description.append("<br/>");
					
					PlaylistSectionEntry entry = new PlaylistSectionEntry();
					entry.setForceBookChapterIndication(true);
					entry.setDescription(desc);
					entry.setText(scripture);
					section.addEntry(entry);
					j++;
				}
				
				description.append(END_TYPE);
			}
		}
		
		description.append(END_TABLE);
		
		section.setDescription(description.toString());
	}
	
	/**
	 * Returns a one-element array with the first citation that isVulgateReference does not reject,
	 * semicolons turned into commas. It returns null when there are no citations.
	 */
	private String[] loadTextReferences(JSONObject reading) throws JSONException
	{
		JSONArray citations = reading.optJSONArray("citations");
		
		if (citations != null)
		{
			for(int i = 0; i < citations.length(); i++)
			{
				String citation = citations.getString(i);
				if (!isVulgateReference(citation))
					return new String[] { citation.replace(';', ',') };
			}
		}
		
		return null;
	}
	
	/**
	 * Rebuilds a pattern from the device's date order, keeping day and month positions and always
	 * ending with the year. Order d,M,y gives "d MMMM yyyy". A parse failure returns the input
	 * unchanged.
	 */
	private String localizeDateString(String str) {
		SimpleDateFormat enFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
		try {
			Date date = enFormat.parse(str);
			if (date != null) {
				char[] order = DateFormat.getDateFormatOrder(BibleApplication.getContext());
				StringBuilder builder = new StringBuilder();
				for (char c : order) {
					if (c == 'd')
						builder.append("d ");
					else if (c == 'M')
						builder.append("MMMM ");
				}
				builder.append("yyyy");
				SimpleDateFormat format = new SimpleDateFormat(builder.toString(), Locale.getDefault());
				return format.format(date);
			}
		} catch (Exception ex) {}

		return str;
	}

	private boolean isVulgateReference(String reference){
		return false;
	}
	
	private String cleanReference(String reference)
	{
		/** Known issues with readings returned. Here we handle fixing them. */
		reference = reference.replace("Esther C:12, 14-16, 23-25", "Esther 14:1, 3-5, 12-14");
		// Replacements run in sequence on the previous result. Single-chapter books gain a
		// chapter, e.g. "Jude 17" becomes "Jude 1: 17".
		reference = reference.replace(";", ",");
		reference = reference.replace("--", "-");
		reference = reference.replace("Obadiah", "Obadiah 1:");
		reference = reference.replace("Philemon", "Philemon 1:");
		reference = reference.replace("2 John", "2 John 1:");
		reference = reference.replace("3 John:", "3 John 1:");
		reference = reference.replace("Jude", "Jude 1:");
		reference = reference.replace("Zechariah 2:14-17", "Zechariah 2:10-13");
		reference = reference.replace("Zechariah 2:5-9, 14-15", "Zechariah 2:1-5, 10-11");
		reference = reference.replace("Psalms 52:10-11", "Psalms 52:8-9");
		reference = reference.replace("Malachi 3:19-20", "Malachi 4:1-2");
		
		// Requires a chapter digit after the space, so a reference already naming Wisdom of
		// Solomon is not expanded again.
		if (reference.matches("^Wisdom [1-9].*"))
			reference = reference.replace("Wisdom", "Wisdom of Solomon");
		
		return reference;
	}
	
	/**
	 * Swaps the standard book name for the current Bible's display name, and leaves the string
	 * unchanged if no position or book is found.
	 */
	private String translateVerseString(String string)
	{
		BiblePosition pos = VerseUtils.getPosition(string);
		
		if (pos != null && !pos.isEmpty())
		{
			Library library = Managers.get(Library.class);

			Book book = library.getCurrentBible().getBook(pos);
			if (book != null)
				string = string.replace(book.getStandardName(), book.getName());
		}
		
		return string;
	}

	/**
	 * These are case-sensitive substring replacements, so a longer word such as Psalms has its
	 * Psalm part replaced too.
	 */
	private String translateCommonWords(String string)
	{
		string = string.replace("Weekday", BibleApplication.getContext().getString(R.string.daily_readings_weekday));
		string = string.replace("Reading", BibleApplication.getContext().getString(R.string.daily_readings_reading));
		string = string.replace("Gospel", BibleApplication.getContext().getString(R.string.daily_readings_gospel));
		string = string.replace("Psalm", BibleApplication.getContext().getString(R.string.daily_readings_psalm));
		return string;
	}
}
