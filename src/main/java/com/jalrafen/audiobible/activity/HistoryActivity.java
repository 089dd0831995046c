/*
 * Lists the recorded history entries from HistoryManager as cards. Each card shows the verse title
 * and text from the current Bible, plus the playlist name when the entry came from a playlist. The
 * inner adapter tags each card with its bind position and, on a tap, hands the matching entry back
 * to the activity. The activity then reopens MainActivity either at that playlist item or at that
 * Bible position. The list is filled once, in onCreate.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.history.HistoryEntry;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

public class HistoryActivity extends CardListActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stops when the base onCreate has already finished the activity.
    if(isFinishing()) return;
    
    setTitle(R.string.history_activity_title);
    showFab(false);
    setGAScreenName("Verse History");
    setEmptyListText(getString(R.string.history_empty_title), getString(R.string.history_empty_message));

    HistoryAdapter adapter = new HistoryAdapter(this);
    adapter.setItems(Managers.get(HistoryManager.class).getEntries());
    // Only the card view has a listener, so the id is always the card's and is never checked.
    adapter.setOnItemClickListener((id, position, entry) -> {
      Intent mainActivityIntent = new Intent(this, MainActivity.class);

      // Playlist entries send the playlist UUID, section and verse under the "newPlaylist" action.
      // Other entries send only the position, with the same keys HighlightsActivity uses.
      if(entry.isPlaylistEntry()) {
        // History entry is part of a playlist
        mainActivityIntent.setAction("newPlaylist");
        mainActivityIntent.putExtra("playlistUUID", entry.playlist);
        mainActivityIntent.putExtra("playlistSection", entry.playlistSection);
        mainActivityIntent.putExtra("playlistSectionItem", entry.playlistVerse);
      } else {
        // History entry is for a Bible position
        mainActivityIntent.setAction("newPosition");
        mainActivityIntent.putExtra("positionStart", entry.position);
      }

      startActivity(mainActivityIntent);
    });

    setAdapter(adapter);
    getRecyclerView().addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
  }



  private static class HistoryAdapter extends AnimatedRecyclerViewAdapter<HistoryEntry, HistoryViewHolder> implements View.OnClickListener {
    private final LayoutInflater _inflater;
    private OnItemClickListener _itemClickListener;


    public HistoryAdapter(Context context) {
      super(context);
      _inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
      _itemClickListener = onItemClickListener;
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View sourceView = _inflater.inflate(R.layout.card_history, parent, false);
      HistoryViewHolder holder = new HistoryViewHolder(sourceView);
      holder.itemView.setOnClickListener(this);
      return holder;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
      // The current Bible is fetched on each bind, so titles follow whichever Bible is current
      // when a row is drawn.
      Bible bible = Managers.get(Library.class).getCurrentBible();
      HistoryEntry entry = getItem(position);

      holder.titleTextView.setText(bible.getPositionTitle(entry.position, Bible.PositionTitleFormat.FULL));
      holder.descriptionTextView.setText(bible.getVerse(entry.position).getPlainText());
      // Null clears any name left by a previous entry, because holders are reused. The entry
      // holds the playlist's UUID, so its name is looked up.
      Playlist playlist = entry.isPlaylistEntry() ? Managers.get(UserContentManager.class).getPlaylist(entry.playlist) : null;
      holder.playlistNameTextView.setText(playlist != null ? playlist.getName() : null);

      // The bind position is stored as an Integer tag, and onClick unboxes it to look the entry up
      // again.
      holder.itemView.setTag(position);
    }

    @Override
    public void onClick(View v) {
      notifyClick(v.getId(), (Integer) v.getTag());
    }

    private void notifyClick(int id, int position) {
      if(_itemClickListener != null) {
        // The entry is fetched by the tagged position at click time rather than being held on the
        // view.
        HistoryEntry entry = getItem(position);
        _itemClickListener.onItemClick(id, position, entry);
      }
    }


    public interface OnItemClickListener {
      void onItemClick(int id, int index, HistoryEntry entry);
    }
  }



  /**
   * Holds the three text views a history card fills in; the item view itself carries the position
   * tag.
   */
  private static class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleTextView;
    public final TextView descriptionTextView;
    public final TextView playlistNameTextView;

    public HistoryViewHolder(View itemView) {
      super(itemView);

      titleTextView = itemView.findViewById(R.id.history_card_title_text_view);
      descriptionTextView = itemView.findViewById(R.id.history_card_description_text_view);
      playlistNameTextView = itemView.findViewById(R.id.history_card_playlist_name_text_view);
    }
  }
}
