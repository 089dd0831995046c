/*
 * Gathers bookmarks, highlights, notes and reading trackers into one JSON object: an info header
 * with counts, then one array per kind. exportData builds the object, and only when that succeeds
 * does share write it to a file in app storage. share then offers the file through a FileProvider
 * uri in a send chooser. Positions become one-based dotted strings, and tracker progress is packed
 * into per-book strings.
 */
package com.jalrafen.audiobible.data.usercontent

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.Bible
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.util.LanguageUtils
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserDataExporter
{
    companion object
    {
        // Positions are zero-based internally and exported one-based; book 0, chapter 2, verse 15
        // gives "1.3.16". Locale.US keeps the digits ASCII.
        private fun exportablePosition(position: BiblePosition): String
        {
            return String.format(
                Locale.US,
                "%d.%d.%d",
                position.book + 1,
                position.chapter + 1,
                position.verse + 1
                )
        }

        fun exportData(context: Context, userContentManager: UserContentManager)
        {
            val bookmarks: List<Bookmark> = userContentManager.bookmarks
            val highlights: List<Highlight> = userContentManager.highlights
            val notes: List<UserNote> = userContentManager.userNotes
            // Trackers may be null; that case is written as a count of 0 and an empty array.
            val trackers: List<Tracker>? = TrackerManager.getTrackers()
            val manager = Library.manager()
            val currentBible: Bible? = manager.currentBible
            try
            {
                val jsonData = JSONObject()
                val info = JSONObject()
                var identifier = "com.jalrafen.public.reading"

                if (identifier.isEmpty())
                {
                    identifier = "com.jalrafen.public.reading.zh-hant"
                }
                info.put("id", identifier)
                // Local time with no zone, formatted as fourteen digits from year to seconds.
                info.put("timestamp", SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date()))
                info.put("currentBibleName", currentBible!!.name)
                info.put("currentBibleTranslation", currentBible.translation)
                info.put("currentBibleLanguage", currentBible.language)
                info.put(
                    "appLanguage",
                    LanguageUtils.getNormalizedLanguageTagForLocale(UserSettings.getPreferredLocale())
                )
                // The counts repeat the sizes of the arrays written below, so a reader can check
                // them.
                info.put("bookmarks", bookmarks.size)
                info.put("highlights", highlights.size)
                info.put("notes", notes.size)
                if (trackers != null)
                {
                    info.put("trackers", trackers.size)
                }
                else
                {
                    info.put("trackers", 0)
                }
                jsonData.put("info", info)

                // One list is reused for the three arrays and cleared between them; this works
                // because the JSONArray constructor copies the elements it is given.
                val rawData = ArrayList<String>(10)

                for (bookmark in bookmarks)
                {
                    rawData.add(exportablePosition(bookmark.position))
                }
                jsonData.put("bookmarks", JSONArray(rawData))

                rawData.clear()

                for (highlight in highlights)
                {
                    // Entries take the form "book.chapter.verse:color", using the color's string
                    // form.
                    rawData.add(
                        exportablePosition(highlight.position) + ":" + highlight.color.toString()
                        )
                }
                jsonData.put("highlights", JSONArray(rawData))

                rawData.clear()

                for (note in notes)
                {
                    // Note text is appended unescaped and may contain colons itself; only the
                    // first colon follows the position.
                    rawData.add(exportablePosition(note.position) + ":" + note.text)
                }
                jsonData.put("notes", JSONArray(rawData))

                val jsonTrackers = JSONArray()
                if (trackers != null)
                {
                    for (tracker in trackers)
                    {
                        val jsonTracker = JSONObject()
                        jsonTracker.put("name", tracker.name)
                        jsonTracker.put("translation", tracker.translation)
                        jsonTracker.put("completed", tracker.completed)
                        val bibleProgress = JSONArray()
                        val bookStatuses = tracker.bookStatus
                        if (bookStatuses != null)
                        {
                            for (bookStatus in bookStatuses)
                            {
                                // Books with no completed chapters are left out entirely, so a
                                // missing book means no progress.
                                if (bookStatus.completedChapters == 0)
                                {
                                    continue
                                }
                                if (bookStatus.completed)
                                {
                                    // A finished book is written as "bookNumber:c". Otherwise its
                                    // chapter flags are joined with no separator. bookNumber is
                                    // written as is, without the +1 applied to positions.
                                    bibleProgress.put("${bookStatus.bookNumber}:c")
                                }
                                else
                                {
                                    bibleProgress.put(
                                        "${bookStatus.bookNumber}:" + bookStatus.chapterFlags.joinToString("")
                                        )
                                }
                            }
                        }
                        jsonTracker.put("bibleProgress", bibleProgress)
                        jsonTrackers.put(jsonTracker)
                    }
                }
                jsonData.put("trackers", jsonTrackers)
                // A JSONException skips the share, so no file is written or offered in that case.
                share(context, jsonData)
            }
            catch (e: JSONException)
            {
                // Just shouldn't happen.
            }
        }

        // Each export overwrites the same file in filesDir. Only JSONException is caught by the
        // caller, so I/O errors from here propagate out of exportData.
        private fun share(context: Context, export: JSONObject)
        {
            var writer: BufferedWriter? = null

            try
            {
                val file = File(context.filesDir, "user_data_export.fse")
                val fileWriter = FileWriter(file)
                writer = BufferedWriter(fileWriter)
                writer.write(export.toString())

                // getUriForFile needs a provider declared with this authority, the application
                // package name plus ".fileprovider", and a path covering filesDir.
                val uri = FileProvider.getUriForFile(
                    context,
                    BibleApplication.getContext()
                        .packageName + ".fileprovider",
                    file
                )

                if (file.exists())
                {
                    // The send intent carries the file as EXTRA_STREAM, with the same formatted
                    // string used for subject, body and chooser title.
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "application/vnd.fse"
                    intent.putExtra(Intent.EXTRA_STREAM, uri)
                    val appName = context.getString(R.string.app_name_full)

                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        context.getString(R.string.content, appName)
                    )
                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        context.getString(R.string.content, appName)
                    )

                    val packageName = "org.wdprs.prsbible"
                    if (packageName.isNotEmpty())
                    {
                        // Limits the intent to a single target package.
                        intent.setPackage(packageName)
                    }
                    ContextCompat.startActivity(
                        context,
                        Intent.createChooser(
                            intent, context.getString(
                                R.string.content,
                                appName
                            )
                        ),
                        null
                    )
                }
            }
            finally
            {
                // The finally block closes the writer even when building the uri or starting the
                // chooser throws.
                writer?.close()
            }
        }
    }
}
