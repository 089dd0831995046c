/*
 * Base for feed parsers that fetch a URL on a background thread, parse it into FeedItem lists and
 * report to a ParserListener on the main thread. parse first loads a local cached copy, keyed by
 * the hash of the feed URL. It then fetches the live feed, which rewrites that cache, so a
 * listener can receive onCompletion twice, first with fromCache true. The _canceled flag, read and
 * written through synchronized accessors, is checked between steps and before each notification.
 * Subclasses either supply loadItems(XmlPullParser) for the default XML path or override
 * loadItems(URL, boolean), reusing getData, cacheFeed, stringToDate and the XML text helpers.
 */
package com.jalrafen.audiobible.data.parser;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import androidx.core.text.HtmlCompat;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Parser {

    /**
     * Both callbacks are posted to the main looper and never run on the parsing thread.
     */
    public interface ParserListener {
        void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean fromCache);
        void onError(Parser parser, String message);
    }

    /**
     * Accessed only through synchronized methods, so the worker thread sees a cancel issued from
     * another thread.
     */
    private boolean _canceled;
    private ParserListener _listener;

    private final Logger _logger = LoggerFactory.getLogger(Parser.class);

    protected Parser() {
    }

    /**
     * Each call clears cancellation, starts a new thread and returns at once.
     */
    public synchronized void parse(String feedURL, ParserListener listener) {
        _canceled = false;
        _listener = listener;
        new Thread(() -> {
            if (!isCanceled()) {
                ArrayList<FeedItem> items = null;
                try {
                    //If we have locally cached copy of the feed data, parse it.
                    if (FileUtils.exists(getCacheFile(feedURL))) {
                        _logger.info("Parsing local cache of '" + feedURL + "'.");
                        items = loadItems(getCacheURL(feedURL), false);
                        _logger.info("Parsing finished.");
                    }
                }
                catch (Exception e) {
                    _logger.error("Failed to parse local cache of '" + feedURL + "'.", e);
                }

                //Notify the user if there were any items parsed from the local cache.
                if (items != null)
                    notifyCompletion(items, true);

                // Checked again so that a cancel during the cache parse skips the network fetch.
                if (!isCanceled()) {
                    try {
                        _logger.info("Parsing '" + feedURL + "'.");
                        // getURL returns null for a malformed feedURL, so loadItems throws and the
                        // catch reports it through onError.
                        items = loadItems(getURL(feedURL), true);
                        _logger.info("Parsing finished.");

                        notifyCompletion(items, false);
                    }
                    catch (Exception e) {
                        _logger.error("Failed to read " + feedURL + ".", e);
                        notifyError("Failed read data.");
                    }
                }
            }
        }).start();
    }

    public synchronized void cancel() {
        _canceled = true;
    }

    public synchronized boolean isCanceled() {
        return _canceled;
    }

    protected ArrayList<FeedItem> loadItems(URL url, boolean cache) throws IOException, XmlPullParserException, JSONException {
        //Load the feed data.
        String data = getData(url);

        //Parse the XML.
        XmlPullParser parser = Xml.newPullParser();
        // The whole feed is already in memory, so the pull parser reads from a string.
        parser.setInput(new StringReader(data));
        // Dispatches to the subclass's XML loader.
        ArrayList<FeedItem> items = loadItems(parser);

        //If we are supposed to cache the feed data, do so.
        if (cache)
            cacheFeed(data, url.toString());

        //Sort the feed items descending by publication date.
        items.sort((item1, item2) -> {
            // Items without a date sort after dated ones. Dated items are ordered newest first by
            // negating compareTo, so a later date comes before an earlier one. Two undated items
            // keep their relative order because List.sort is stable.
            if ((item1.getPubDate() == null) && (item2.getPubDate() != null))
                return 1;
            else if ((item1.getPubDate() != null) && (item2.getPubDate() == null))
                return -1;
            else if ((item1.getPubDate() == null) && (item2.getPubDate() == null))
                return 0;
            else
                //noinspection ConstantConditions
                return item1.getPubDate().compareTo(item2.getPubDate()) * -1;
        });

        //Return the parsed items.
        return items;
    }

    protected abstract ArrayList<FeedItem> loadItems(XmlPullParser parser);

    private void notifyCompletion(ArrayList<FeedItem> items, boolean fromCache) {
        // Cancellation is checked when the callback is posted; the callback itself runs later on
        // the main thread.
        if (!isCanceled() && (_listener != null))
            new Handler(Looper.getMainLooper()).post(() -> _listener.onCompletion(this, items, fromCache));
    }

    private void notifyError(String message) {
        if (!isCanceled() && (_listener != null))
            new Handler(Looper.getMainLooper()).post(() -> _listener.onError(this, message));
    }

    protected String getXmlNodeText(XmlPullParser parser) {
        return getXmlNodeText(parser, null);
    }

    protected String getXmlNodeText(XmlPullParser parser, String defaultValue) {
        String text = null;
        try {
            // Advances exactly one event. Text directly inside the element is returned trimmed,
            // while an empty element or a child tag yields the default and leaves the parser on
            // that event. Parse errors are swallowed and also give the default.
            if (parser.next() == XmlPullParser.TEXT)
                text = parser.getText();
        }
        catch (Exception ignored) {
        }

        return (text != null) ? text.trim() : defaultValue;
    }

    protected String getXmlAttributeText(XmlPullParser parser, String attributeName) {
        return getXmlAttributeText(parser, attributeName, null);
    }

    protected String getXmlAttributeText(XmlPullParser parser, String attributeName, String defaultValue) {
        // Reads the attribute without a namespace from the current start tag and trims it.
        String text = parser.getAttributeValue(null, attributeName);
        return text != null ? text.trim() : defaultValue;
    }

    /**
     * Failures are logged rather than thrown, so a caching error never fails a parse.
     * FileOutputStream truncates any older copy, and the text is written in the platform default
     * charset.
     */
    protected void cacheFeed(String contents, String url) {
        BufferedOutputStream stream = null;
        try {
            //Make sure the cache folder exists.
            File file = new File(getCacheFile(url));
            File path = file.getParentFile();
            if (path != null)
                //noinspection ResultOfMethodCallIgnored
                path.mkdirs();

            //Save the new contents.
            stream = new BufferedOutputStream(new FileOutputStream(file));
            stream.write(contents.getBytes());
        }
        catch (Exception e) {
            _logger.error("Unable to cache feed " + url + ".", e);
        }

        //Close the output stream.
        finally {
            if (stream != null)
                try {
                    stream.close();
                }
                catch (Exception ignored) {
                }
        }
    }

    private String getCacheFile(String url) {
        // The file name is the decimal String.hashCode of the URL, so URLs with equal hash codes
        // share one file. A redirected feed is still stored under the URL that was requested.
        return FileUtils.combine(getCacheFolder(), String.valueOf(url.hashCode()));
    }

    private URL getCacheURL(String url) {
        // Turns the cache path into a file URL, so the cached copy goes through the same getData
        // and loadItems path as a live feed.
        return getURL("file://" + getCacheFile(url));
    }

    private String getCacheFolder() {
        return FileUtils.combine(Managers.get(StorageManager.class).getCachePath(), "/feeds");
    }

    private URL getURL(String url) {
        try {
            return new URL(url);
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    protected String getData(URL url) throws IOException {
        URLConnection connection = url.openConnection();

        //If the response was a redirect, follow the redirect.
        if (connection instanceof HttpURLConnection) {
            int responseCode = ((HttpURLConnection)connection).getResponseCode();
            // Only 301 and 302 are followed, recursively. Location is resolved against the current
            // URL so relative targets work, and any other code falls through to getInputStream.
            if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)) {
                String location = connection.getHeaderField("Location");
                return getData(new URL(url, location));
            }
        }

        //Read in the stream to a buffer.
        InputStream stream = connection.getInputStream();
        StringBuilder builder;
        try {
            // The \A delimiter makes Scanner return the whole stream as one UTF-8 token. An empty
            // body has no token, so next throws NoSuchElementException to the caller.
            builder = new StringBuilder(new Scanner(stream, "UTF-8").useDelimiter("\\A").next());
        }
        finally {
            stream.close();
        }
        builder.trimToSize();

        //Ignore any leading garbage.
        int index = builder.indexOf("<");
        // Text with no '<' is returned whole, and so is JSON, whose strings may hold markup.
        String start = builder.toString().trim();
        // For example, "junk<rss>" becomes "<rss>", while a body whose trimmed text starts with
        // '[' keeps any '<' inside its strings.
        if (index != -1 && !start.startsWith("{") && !start.startsWith("["))
            builder = builder.replace(0, index, "");

        return builder.toString();
    }

    /**
     * Formats are tried in order until one parses. DateFormat.parse may stop before the end of the
     * string, so trailing text after a match is ignored. Only the last failure is logged, and null
     * is returned when all fail. Every format uses Locale.US so English day and month names parse
     * whatever the device locale.
     */
    protected Date stringToDate(String date) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss Z", Locale.US).parse(date);
        }
        catch (Exception ignored) {
        }

        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss", Locale.US).parse(date);
        }
        catch (Exception ignored) {
        }

        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US).parse(date);
        }
        catch (Exception ignored) {
        }

        try {
            return DateFormat.getDateInstance(DateFormat.LONG, Locale.US).parse(date);
        }
        catch (Exception ignored) {
        }

        try {
            return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).parse(date);
        }
        catch (Exception e) {
            _logger.warn("Unable to parse date '" + date + "'.", e);
        }

        return null;
    }

    protected String removeMarkup(String description) {
        if (description != null) {
            // Prefixes each list item with a bullet, so "<li>One" reads "• One" once the HTML is
            // converted.
            description = description.replaceAll("<li>", "<li>\u2022 ");
            // Greedy within one line: it removes from the first "(" to the last ")." followed by
            // "-". It runs before newlines are replaced, so a match cannot cross a line break.
            description = description.replaceAll("\\(.*\\)\\.-", "");
            description = description.replaceAll("[\n\t]", " ");
            description = description.trim();
            // Newlines have already become spaces, so any line structure in the result comes only
            // from the HTML tags.
            description = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT).toString();
        }
        return description;
    }
}
