package com.jalrafen.audiobible.data.history;

import com.jalrafen.audiobible.data.bible.BiblePosition;

import java.util.Objects;

/**
 * One reading-history record: a Bible position, or a place in a playlist (its UUID with section
 * and verse indexes, -1 when unknown).
 */
public class HistoryEntry {
   public BiblePosition position;
   public String playlist;
   public int playlistSection = -1;
   public int playlistVerse = -1;

   public boolean isPlaylistEntry() {
      return playlist != null;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (!(o instanceof HistoryEntry))
         return false;
      HistoryEntry other = (HistoryEntry) o;
      return Objects.equals(position, other.position) && Objects.equals(playlist, other.playlist)
              && playlistSection == other.playlistSection && playlistVerse == other.playlistVerse;
   }

   @Override
   public int hashCode() {
      return Objects.hash(position, playlist, playlistSection, playlistVerse);
   }
}
