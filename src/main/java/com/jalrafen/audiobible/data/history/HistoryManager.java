/*
 * Keeps a most-recent-first list of history entries and saves it as XML in a file under the path
 * given to the constructor. initialize creates the list and calls load. load reads the current
 * file; if there is none, it imports a legacy file located through StorageManager; failing that,
 * it writes an empty file. addEntry puts an entry at the front and then calls save, which rewrites
 * the whole file and broadcasts ACTION_HISTORY_UPDATED. count, getEntries and addEntry use the
 * list that initialize creates, so initialize must run before them.
 */
package com.jalrafen.audiobible.data.history;

import android.content.Intent;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class HistoryManager implements IManager {
   /**
    * Action of the local broadcast sent after each successful save, so listeners can refresh their
    * view of the history.
    */
   public static final String ACTION_HISTORY_UPDATED = "historyUpdated";
   private static final String HISTORY_FILE = "history.txt";
   /**
    * addEntry drops the oldest entry when the list holds exactly this many, so adding one keeps
    * the size at this value.
    */
   private static final int MAX_HISTORY_SIZE = 25;

   private final Logger _logger = LoggerFactory.getLogger(HistoryManager.class);
   private final String _path;
   /**
    * Null until initialize runs, and isInitialized uses that nullness as its flag. Index 0 is the
    * most recent entry.
    */
   private ArrayList<HistoryEntry> _history;

   /************************************************************
    *
    * Publics
    *
    ***********************************************************/

   public HistoryManager(String historyPath) {
      _path = historyPath;
   }

   @Override
   public void initialize() {
      // The guard turns repeated initialize calls into no-ops, so the list is not cleared and
      // reloaded a second time.
      if (!isInitialized()) {
         _logger.info("Initializing History Manager.");
         _logger.info("History path set to '" + _path + "'.");

         _history = new ArrayList<>();

         load();
      }
   }

   @Override
   public void postInitialize() {}

   @Override
   public void doUpdate() {}

   @Override
   public void shutdown() {}

   @Override
   public boolean isInitialized() {
      return _history != null;
   }

   public int count() {
      return _history.size();
   }

   public List<HistoryEntry> getEntries() {
      // Read-only view over the live list, so entries added later show through it, but callers
      // cannot change the list.
      return Collections.unmodifiableList(_history);
   }

   public void addEntry(HistoryEntry newEntry) {
      // Only the front entry is compared, so consecutive duplicates are ignored but older repeats
      // are kept: adding A, A, B, A gives [A, B, A], and the second A causes no save.
      if (_history.size() == 0 || (!_history.get(0).equals(newEntry))) {
         if (_history.size() == MAX_HISTORY_SIZE) {
            _history.remove(_history.size() - 1);
         }

         _history.add(0, newEntry);

         // Every accepted entry rewrites the whole file. If save fails, the entry stays in memory
         // and the failure is only logged.
         save();
      }
   }

   /************************************************************
    *
    * Privates
    *
    ***********************************************************/

   private void save() {
      // Builds the whole document in memory, then writes it and notifies. Any exception is logged
      // and swallowed, so no broadcast goes out when writing fails.
      try {
         XmlSerializer xml = Xml.newSerializer();
         StringWriter writer = new StringWriter();

         xml.setOutput(writer);

         xml.startDocument("UTF-8", true);

         xml.startTag(null, "entries");

         for (HistoryEntry e : _history) {
            // The position text comes from positionToString, e.g. "43,3,16", and parsePosition
            // reads it back in that form.
            xml.startTag(null, "entry")
                  .startTag(null, "biblePosition")
                  .text(positionToString(e.position))
                  .endTag(null, "biblePosition");

            // Playlist elements are written only for playlist entries. When they are absent,
            // parseHistory leaves playlist as null and both numbers as -1.
            if (e.isPlaylistEntry()) {
               xml.startTag(null, "playlist")
                     .text(e.playlist)
                     .endTag(null, "playlist")
                     .startTag(null, "playlistSection")
                     .text(Integer.toString(e.playlistSection))
                     .endTag(null, "playlistSection")
                     .startTag(null, "playlistVerse")
                     .text(Integer.toString(e.playlistVerse))
                     .endTag(null, "playlistVerse");
            }

            xml.endTag(null, "entry");
         }

         xml.endDocument();
         xml.flush();

         FileUtils.write(writer.toString(), FileUtils.combine(_path, HISTORY_FILE));

         // Reached only after the file write succeeded.
         notifyUpdate();
      } catch (Exception e) {
         _logger.error("Failed to save history.", e);
      }
   }

   private void load() {
      // Starts from an empty list so the file contents are not appended to earlier entries.
      _history.clear();

      String filePath = FileUtils.combine(_path, HISTORY_FILE);

      if (FileUtils.exists(filePath)) {
         _logger.info("Loading history file: '" + HISTORY_FILE + "'.");

         try {
            // parseHistory adds each entry as its closing tag is read, so a parse error logged
            // here leaves the entries read before the error in the list.
            parseHistory(FileUtils.read(filePath));
         } catch (IOException | XmlPullParserException e) {
            _logger.error("Failed to read history file.", e);
         }
      } else {
         boolean needToCreate = true;
         // May return null, which the check below treats the same as a missing legacy file.
         String legacyPath =
               Managers.get(StorageManager.class).getLegacyAbsolutePath("history.txt");

         if (legacyPath != null && FileUtils.exists(legacyPath)) {
            // Import the legacy history file into the new location.
            try {
               parseHistory(FileUtils.read(legacyPath));

               // Legacy history is stored in reverse order.
               Collections.reverse(_history);

               // After importing, the new history file needs to be saved.
               HistoryManager.this.save();

               // Marks the import as complete so the empty-file step below is skipped.
               needToCreate = false;

               _logger.info("Imported legacy history file: '" + legacyPath + "'.");
            } catch (IOException | XmlPullParserException e) {
               _logger.info("Failed to import legacy history file.", e);

               // Drops any entries parsed before the failure so no partial legacy list stays in
               // memory.
               _history.clear();

               // History failed to import so any partially written history file is deleted.
               FileUtils.delete(filePath);
            }
         }

         // Reached when there was no legacy file or its import failed. The empty file it writes is
         // read by parseHistory as zero entries.
         if (needToCreate) {
            // Could not find a history file at all so must create one anew.
            try {
               FileUtils.write("", filePath);

               _logger.info("Created new history file: '" + HISTORY_FILE + ".");
            } catch (IOException e) {
               _logger.error("Failed to create history file.", e);
            }
         }
      }
   }

   /**
    * Works as a small state machine: it remembers the last start tag name, assigns each text event
    * to the matching field, and on an entry end tag builds an entry and resets the fields.
    */
   private void parseHistory(String histFile) throws XmlPullParserException, IOException {
      // Null or empty input, such as the freshly created empty file, adds nothing.
      if (histFile != null && histFile.length() != 0) {
         StringReader reader = new StringReader(histFile);

         try {
            XmlPullParser xml = Xml.newPullParser();

            xml.setInput(reader);

            int event = xml.getEventType();
            String name = "";
            BiblePosition position = null;
            String playlist = null;
            int playlistSection = -1;
            int playlistVerse = -1;

            while (event != XmlPullParser.END_DOCUMENT) {
               if (event == XmlPullParser.START_TAG) {
                  name = xml.getName();
               } else if (event == XmlPullParser.TEXT) {
                  if (name.compareToIgnoreCase("biblePosition") == 0) {
                     position = parsePosition(xml.getText());
                  } else if (name.compareToIgnoreCase("playlist") == 0) {
                     playlist = xml.getText();
                  } else if (name.compareToIgnoreCase("playlistSection") == 0) {
                     playlistSection = Integer.parseInt(xml.getText());
                  } else if (name.compareToIgnoreCase("playlistVerse") == 0) {
                     playlistVerse = Integer.parseInt(xml.getText());
                  }
               } else if (event == XmlPullParser.END_TAG) {
                  // Entries with no biblePosition text are dropped. parsePosition always returns
                  // an object, so a malformed position still yields an entry.
                  if (xml.getName().compareToIgnoreCase("entry") == 0 &&
                        position != null) {
                     HistoryEntry entry = new HistoryEntry();
                     entry.position = position;
                     entry.playlist = playlist;
                     entry.playlistSection = playlistSection;
                     entry.playlistVerse = playlistVerse;

                     _history.add(entry);

                     // Resetting prevents one entry's playlist values from leaking into the next
                     // entry, which may have none.
                     name = "";
                     position = null;
                     playlist = null;
                     playlistSection = -1;
                     playlistVerse = -1;
                  }
               }

               event = xml.next();
            }
         } finally {
            // The reader is closed even when parsing throws.
            reader.close();
         }
      }
   }

   private String positionToString(BiblePosition pos) {
      // For example, book 43, chapter 3, verse 16 becomes "43,3,16". The value must contain
      // exactly two commas for parsePosition to read it back.
      return pos.book + "," + pos.chapter + "," + pos.verse;
   }

   private BiblePosition parsePosition(String value) {
      // When the value is null, has other than three comma-separated parts, or contains a
      // non-integer part, the fields keep whatever the BiblePosition constructor set. Only the
      // non-integer case is logged.
      BiblePosition position = new BiblePosition();

      if (value != null) {
         String[] values = value.split(",");

         if (values.length == 3) {
            try {
               int book = Integer.parseInt(values[0]);
               int chapter = Integer.parseInt(values[1]);
               int verse = Integer.parseInt(values[2]);

               position.book = book;
               position.chapter = chapter;
               position.verse = verse;
            } catch (NumberFormatException e) {
               _logger.error("Invalid position for history entry (" + value + ").", e);
            }
         }
      }

      return position;
   }

   private void notifyUpdate() {
      Intent intent = new Intent(ACTION_HISTORY_UPDATED);
      // Sent through LocalBroadcastManager, so the broadcast stays within the app's process.
      LocalBroadcastManager.getInstance(BibleApplication.getContext()).sendBroadcast(intent);
   }
}
