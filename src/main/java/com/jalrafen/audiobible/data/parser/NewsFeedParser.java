/*
 * Turns a news feed into NewsItem objects, trying JSON first and falling back to the base class's
 * XML path. loadItems(URL, boolean) fetches the text with getData. It accepts a root object
 * holding "videos" or "items", or a bare array, and maps each element through loadItem(JSONObject,
 * String, String). A JSONException while checking that shape hands the URL to Parser.loadItems,
 * which fetches again, parses XML and calls back into loadItems(XmlPullParser). That method looks
 * for an rss or feed root to learn the item tag, then loadItem(XmlPullParser) reads each item's
 * child elements into a NewsItem.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsFeedParser extends Parser {

    private final Logger _logger = LoggerFactory.getLogger(NewsFeedParser.class);

    public NewsFeedParser() {
    }

    @Override
    protected ArrayList<FeedItem> loadItems(URL url, boolean cache) throws IOException, XmlPullParserException, JSONException {
        // When already canceled, returns null without fetching anything.
        if (!isCanceled()) {
            String data = getData(url);
            JSONArray videos = null;
            String posterBase = null, language = null;
            try {
                // getData returns JSON whole; other data has lost anything before the first '<'.
                Object json = new JSONTokener(data).nextValue();
                if (json instanceof JSONObject) {
                    // A root object holding a "videos" array takes it as is and leaves posterBase
                    // and language null, so the built-URL fallbacks in loadItem never apply to
                    // this shape.
                    videos = ((JSONObject)json).optJSONArray("videos");
                    if (videos == null) {
                        // getJSONArray throws when "items" is also missing, and the catch below
                        // turns that into the XML fallback. optString yields "" for absent keys,
                        // which loadItem treats the same as null.
                        videos = ((JSONObject)json).getJSONArray("items");
                        posterBase = ((JSONObject)json).optString("poster_base");
                        language = ((JSONObject)json).optString("language");
                    }
                }
                else if (json instanceof JSONArray)
                    videos = (JSONArray)json;
                else
                    throw new JSONException("Invalid JSON");
            }
            catch (JSONException e) {
                // Any JSON shape failure goes to the base class, which calls getData again, parses
                // the text as XML and dispatches to loadItems(XmlPullParser) below.
                return super.loadItems(url, cache);
            }

            ArrayList<FeedItem> items = new ArrayList<>();
            // This loop is outside the try, so an array element that is not an object throws
            // JSONException out to Parser.parse, which reports an error instead of falling back to
            // XML. Items keep feed order; only the XML path sorts them by date.
            for (int i = 0; i < videos.length(); i++)
                items.add(loadItem(videos.getJSONObject(i), posterBase, language));

            // The raw text is cached only after every item has parsed, so a feed that fails here
            // leaves the previous cache file untouched.
            if (cache && !isCanceled())
                cacheFeed(data, url.toString());

            return items;
        }

        return null;
    }

    private FeedItem loadItem(JSONObject json) throws JSONException {
        return loadItem(json, null, null);
    }

    /**
     * Each field has a fallback chain built on empty checks, because optString returns "" for
     * absent keys. For example, posterBase "p", language "en", program_prefix "x" and code "c"
     * build the stream URL "p/en/x/c/c.m3u8", and the image rule below builds "p/en/x/c/c.jpg".
     */
    private FeedItem loadItem(JSONObject json, String posterBase, String language) throws JSONException {
        String programPrefix = json.optString("program_prefix");
        String code = json.optString("code");
        NewsItem item = new NewsItem();
        item.setName(json.optString("title"));
        if (TextUtils.isEmpty(item.getName()))
            item.setName(json.optString("name"));
        item.setSummary(json.optString("description"));
        if (TextUtils.isEmpty(item.getSummary()))
            item.setSummary(json.optString("synopsis"));
        item.setURL(json.optString("url"));
        if (TextUtils.isEmpty(item.getURL())) {
            JSONArray sources = json.optJSONArray("sources");
            if ((sources != null) && (sources.length() > 0)) {
                // Takes the last entry of "sources", so with three sources it uses the one at
                // index 2, and marks the item as video.
                item.setURL(sources.getJSONObject(sources.length() - 1).optString("src"));
                item.setType(MediaItem.MediaType.VIDEO);
            }
        }
        if (TextUtils.isEmpty(item.getURL()) && !TextUtils.isEmpty(programPrefix) && !TextUtils.isEmpty(language) &&
                (!TextUtils.isEmpty(code)) && (!TextUtils.isEmpty(posterBase))) {
            // Built only when all four parts are non-empty and neither "url" nor "sources"
            // supplied a URL.
            item.setURL(String.format("%s/%s/%s/%s/%s.m3u8", posterBase, language, programPrefix, code, code));
            item.setType(MediaItem.MediaType.VIDEO);
        }
        item.setImageURL(json.optString("image"));
        if (TextUtils.isEmpty(item.getImageURL()))
            item.setImageURL(json.optString("poster"));
        if (TextUtils.isEmpty(item.getImageURL()) && !TextUtils.isEmpty(programPrefix) && !TextUtils.isEmpty(language) &&
                (!TextUtils.isEmpty(code)) && (!TextUtils.isEmpty(posterBase))) {
            item.setImageURL(String.format("%s/%s/%s/%s/%s.jpg", posterBase, language, programPrefix, code, code));
            // A built poster image also marks the item as video, even when its URL came from
            // "url".
            item.setType(MediaItem.MediaType.VIDEO);
        }
        String str = json.optString("pubDate");
        if (TextUtils.isEmpty(str))
            str = json.optString("published_at");
        // An unparseable date leaves the publication date null, since stringToDate logs the
        // failure and returns null.
        if (!TextUtils.isEmpty(str))
            item.setPubDate(stringToDate(str));
        return item;
    }

    @Override
    protected ArrayList<FeedItem> loadItems(XmlPullParser parser) {
        ArrayList<FeedItem> items = new ArrayList<>();

        try {
            String itemName = null;
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags matter; text, end tags and other events are skipped.
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                // No item tag is known until an rss or feed start tag is seen, so item or entry
                // elements that come before the root are ignored. RSS uses "item" and Atom uses
                // "entry".
                if (itemName == null) {
                    //Look for the start tag.
                    if (parser.getName().equalsIgnoreCase("rss"))
                        itemName = "item";
                    else if (parser.getName().equalsIgnoreCase("feed"))
                        itemName = "entry";
                }
                else if (parser.getName().equalsIgnoreCase(itemName))
                    try {
                        // loadItem consumes events through the item's end tag, so this loop
                        // resumes after it.
                        items.add(loadItem(parser));
                    }
                    catch (XmlPullParserException e) {
                        // A malformed item is logged and skipped. If the parser cannot recover,
                        // the next call to next throws into the outer catch.
                        _logger.error("Error parsing news item.", e);
                    }
            }
        }
        catch (Exception e) {
            // Catches everything, so a broken document yields the items read so far instead of an
            // error.
            _logger.error("Error parsing feed.", e);
        }

        return items;
    }

    private NewsItem loadItem(XmlPullParser parser) throws IOException, XmlPullParserException {
        NewsItem item = new NewsItem();

        //Parse the item properties.
        String title = null;
        String url = null;
        String description = null;
        String pubDate = null;
        String itemName = parser.getName();
        String imageURL = null;
        // Stops only at an end tag whose name matches the opening tag case-insensitively, so end
        // tags of nested children do not end the item.
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase(itemName)) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;

            String name = parser.getName();
            if (name.equalsIgnoreCase("title"))
                title = getXmlNodeText(parser);
            else if (name.equalsIgnoreCase("link") || name.equalsIgnoreCase("origLink")) {
                // Atom links carry the URL in href, while RSS links hold it as text. When both
                // link and origLink appear, whichever comes last wins.
                String href = parser.getAttributeValue(null, "href");
                url = (href != null) ? href : getXmlNodeText(parser);
            }
            else if (name.equalsIgnoreCase("description") || name.equalsIgnoreCase("summary"))
                description = getXmlNodeText(parser);
            else if (name.equalsIgnoreCase("pubDate"))
                pubDate = getXmlNodeText(parser);
            else if (name.equalsIgnoreCase("thumbnail"))
                imageURL = getXmlNodeText(parser);
        }

        if (description != null) {
            //If the image URL wasn't provided, try extracting it from the description.
            if (imageURL == null)
                imageURL = extractImageURL(description);

            // Runs after image extraction because converting the HTML to plain text drops the img
            // tags.
            description = removeMarkup(description);
        }

        item.setName(title);
        item.setURL(url);
        item.setSummary(description);
        item.setPubDate(pubDate != null ? stringToDate(pubDate) : null);
        item.setImageURL(imageURL);
        return item;
    }

    private String extractImageURL(String text) {
        // Tries a literal img tag first, then the HTML-escaped form used when the description is
        // escaped text. Both patterns need src as the first attribute, and the lazy capture stops
        // at the first closing quote followed by '>', so <img src="a.jpg"> yields a.jpg.
        String url = extractImageURL(text, Pattern.compile("<img src=\"(.*?)\">", Pattern.DOTALL | Pattern.CASE_INSENSITIVE));
        if (url == null)
            url = extractImageURL(text, Pattern.compile("&lt;img src=\"(.*?)\"&gt;", Pattern.DOTALL | Pattern.CASE_INSENSITIVE));
        return url;
    }

    private String extractImageURL(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        // Only the first match counts; with none it returns null and the image URL stays null.
        return matcher.find() ? matcher.group(1) : null;
    }
}
