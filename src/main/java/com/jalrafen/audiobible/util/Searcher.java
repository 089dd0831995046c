/*
 * Runs a verse text search over an SQLite index on a background thread and delivers each hit, then
 * a completion signal, to a listener on the main thread. Searcher keeps one current SearchTask.
 * Each search call flags the previous task to stop, packs the arguments and the listener present
 * at that moment into a SearchParam, and starts a fresh task. The task uses a full-text MATCH
 * query with highlighted snippets; for Chinese, Japanese and Korean Bibles it uses a LIKE query
 * instead and takes verse text from the current Bible.
 */
package com.jalrafen.audiobible.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;

import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Searcher {
    public interface OnSearchResultListener {
        void onSearchStarted();
        void onSearchResult(SearchResult result);
        void onSearchFinished(boolean userInitiated);
    }

    public static class SearchResult {
        public BiblePosition position;
        public String text;
    }

    private static class SearchParam {
        public String index;
        public String query;
        public int minBook;
        public int maxBook;
        public Searcher.OnSearchResultListener listener;
    }

    private SearchTask _searchTask;
    private OnSearchResultListener _listener;

    public Searcher() {
    }

    public void setOnSearchResultListener(OnSearchResultListener listener) {
        _listener = listener;
    }

    /**
     * onSearchStarted runs synchronously on the calling thread after the task is queued, while
     * results and completion are posted to the main looper. A stopped older task still posts its
     * own onSearchFinished to the listener it captured.
     */
    public void search(String index, String query, int minBook, int maxBook) {
        stop();

        SearchParam param = new SearchParam();
        param.index = index;
        param.query = query;
        param.minBook = minBook;
        param.maxBook = maxBook;
        param.listener = _listener;

        _searchTask = new SearchTask();
        _searchTask.execute(param);

        if (_listener != null) {
            _listener.onSearchStarted();
        }
    }

    /**
     * Only clears the task's running flag; the worker stops before its next row and then still
     * reports completion.
     */
    public void stop() {
        if (_searchTask != null) {
            _searchTask.cancel();
        }
    }

    /*----------------------------------------------------------------------------------------------
        Private task class that is responsible for actually performing the search and posting
        results back to the UI thread.
    ----------------------------------------------------------------------------------------------*/

    private static class SearchTask {
        private final static String SQL_FALLBACK =
                "SELECT book, chapter, verse FROM contents_ios WHERE text LIKE ? AND book BETWEEN %d AND %d";
        private final static String SQL =
                "SELECT book, chapter, verse, snippet(contents, '<b><font color=\"#6496e8\">', '</font></b>') " +
                "FROM contents WHERE text MATCH ? AND book BETWEEN %d AND %d";
        private final Logger _logger = LoggerFactory.getLogger(SearchTask.class);
        private final Handler _handler = new Handler(Looper.getMainLooper());
        /**
         * volatile because cancel writes it from the caller's thread while the worker loop reads
         * it.
         */
        private volatile boolean _running;
        private Searcher.OnSearchResultListener _listener;

        public SearchTask() {
        }

        /**
         * A new single-thread executor is made per search; shutting it down right after submitting
         * lets its thread end once the task finishes, without blocking here.
         */
        public void execute(SearchParam param) {
            _running = true;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> doInBackground(param));
            executor.shutdown();
        }

        public void cancel() {
            _running = false;
        }

        /**
         * If the index path is null or no file exists there, the method returns without posting
         * any result or completion callback. An SQLiteException is logged and still reported as
         * finished.
         */
        protected void doInBackground(SearchParam param) {
            _listener = param.listener;

            if (param.index != null && FileUtils.exists(param.index)) {
                try (SQLiteDatabase db = SQLiteDatabase.openDatabase(param.index, null,
                        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                     Cursor cursor = generateCursor(db, param)) {
                    _logger.info(cursor.getCount() + " matches for '" + param.query + "'.");
                    while (_running && cursor.moveToNext()) {
                        int book = cursor.getInt(0);
                        int chapter = cursor.getInt(1);
                        int verse = cursor.getInt(2);
                        BiblePosition position = new BiblePosition(book, chapter, verse);
                        // The CJK query returns only three columns, so that branch reads verse
                        // text from the current Bible; otherwise column 3 holds the highlighted
                        // snippet.
                        String text = (isCJK() ? Library.manager().getCurrentBible().getVerse(position).getPlainText() : cursor.getString(3));
                        SearchResult result = new SearchResult();
                        result.position = position;
                        result.text = text;
                        publishProgress(result);
                    }
                    cursor.close();

                    // Reached both after the last row and after cancel, so both end the same way,
                    // with userInitiated passed as false.
                    finish();
                } catch (SQLiteException e) {
                    _logger.error("", e);
                    finish();
                }
            }
        }

        protected void publishProgress(SearchResult result) {
            if (_listener != null) {
                _handler.post(() -> _listener.onSearchResult(result));
            }
        }

        protected void finish() {
            _running = false;
            if (_listener != null) {
                _handler.post(() -> _listener.onSearchFinished(false));
            }
        }

        private Cursor generateCursor(SQLiteDatabase database, SearchParam param) {
            if (isCJK()) {
                // Wrapping the query in percent signs lets LIKE match it anywhere in the verse
                // text; the book bounds are formatted with Locale.US so the digits stay ASCII.
                return database.rawQuery(String.format(Locale.US, SQL_FALLBACK, param.minBook, param.maxBook),
                        new String[] {"%" + param.query + "%"});
            } else {
                return database.rawQuery(String.format(Locale.US, SQL, param.minBook, param.maxBook),
                        new String[] {param.query});
            }
        }

        /**
         * A null language code counts as not CJK. Both the query choice and each row's text source
         * call this, reading the current Bible each time.
         */
        private boolean isCJK() {
            String languageISO6391 = Library.manager().getCurrentBible().getLanguageIso6391();
            return (languageISO6391 != null && (languageISO6391.equals("zh") || languageISO6391.equals("ko") || languageISO6391.equals("ja")));
        }
    }
}
