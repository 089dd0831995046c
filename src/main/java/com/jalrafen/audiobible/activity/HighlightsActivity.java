/*
 * Shows the user's highlights as expandable cards, with tag filtering and three sort orders fed
 * from UserContentManager. Tapping a card opens MainActivity at the verse. The edit button opens
 * HighlightPickerActivity through an activity-result launcher, and the delete button removes the
 * card with an undo snackbar. The inner adapter binds each Highlight to a HighlightCardViewHolder,
 * tags the card's views with it and passes clicks back to the activity with the highlight's
 * current list index. The activity and the adapter share the adapter's expanded-card index, which
 * delete and undo shift so that it keeps pointing at the same card.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Verse;
import com.jalrafen.audiobible.data.usercontent.Highlight;
import com.jalrafen.audiobible.data.usercontent.Tag;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.Snackbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the result callback for its own launcher, so onActivityResult receives what
 * HighlightPickerActivity returns.
 */
public class HighlightsActivity extends UserContentCardListActivity implements ActivityResultCallback<ActivityResult> {
  private ActivityResultLauncher<Intent> _activityLauncher;
  /**
   * List index of the card whose edit is waiting for a result, or -1 when none; edit() sets it and
   * every result clears it.
   */
  private int _editedHighlightIndex = -1;
  /**
   * True while needsSort() is running, so the filter it triggers goes to the base class instead of
   * starting another sort.
   */
  private boolean _sortFilterProcessStarted;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stops when the base onCreate has already finished the activity, so no list is set up for it.
    if(isFinishing()) return;

    setTitle(R.string.highlights);
    showFab(false);
    setEmptyListText(getString(R.string.highlights_empty_title), getString(R.string.highlights_empty_message));

    HighlightsAdapter adapter = new HighlightsAdapter(this);
    // The id is that of the clicked view: the two buttons are told apart by id, and any other id,
    // which is the card itself, jumps to the verse.
    adapter.setOnItemClickListener((id, position, highlight) -> {
      if(id == R.id.highlight_card_delete_button) {
        delete(highlight, position);
      } else if(id == R.id.highlight_card_edit_button) {
        edit(highlight, position);
      } else {
        jump(highlight);
      }
    });

    setAdapter(adapter);
    getRecyclerView().addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    // Registered inside onCreate because the Activity Result API requires registration before the
    // activity is started.
    _activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);
  }

  @Override
  public void onActivityResult(ActivityResult result) {
    // Only RESULT_FIRST_USER from the picker leads to a refresh; any other code, such as a cancel,
    // leaves the card as it was.
    if(_editedHighlightIndex != -1) {
      if(result.getResultCode() == Activity.RESULT_FIRST_USER) {
        refreshHighlight(_editedHighlightIndex);
      }
    }

    _editedHighlightIndex = -1;
  }

  @Override
  protected void needsFilter() {
    // Example: a tag change calls needsFilter() with the flag clear, which turns into needsSort().
    // That reloads the full list in the chosen order and then calls back here with the flag set,
    // so the tag filter runs on the fresh list rather than on an already filtered one.
    if(!_sortFilterProcessStarted) {
      // filtering outside of the sort/filter
      // process starts with a fresh sort
      needsSort();
    } else {
      super.needsFilter();
    }
  }

  @Override
  protected void needsSort() {
    if(!_sortFilterProcessStarted) {
      // start the sort/filter process
      _sortFilterProcessStarted = true;
    }

    super.needsSort();

    // invoke needsFilter() before
    // flagging that the sort/filter
    // process is complete
    needsFilter();

    // flag that the sort/filter
    // process is complete
    _sortFilterProcessStarted = false;
  }

  @Override
  protected void onFilterByTags(List<Tag> tags) {
    // An empty tag list keeps the whole sorted list. A highlight is kept if it carries any one of
    // the chosen tags, and the break stops it from being added once per matching tag.
    if(tags.size() > 0) {
      HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
      ArrayList<Highlight> filteredList = new ArrayList<>();
      List<Tag> highlightTags = null;
      UserContentManager userContentManager = Managers.get(UserContentManager.class);

      for(Highlight highlight : adapter.getItems()) {
        highlightTags = userContentManager.getUserContentTags(highlight);

        for(Tag tag : tags) {
          if(highlightTags.contains(tag)) {
            filteredList.add(highlight);
            break;
          }
        }
      }

      adapter.setItems(filteredList);
    }
  }
  
  @Override
  protected void onSortByPosition() {
    HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();

    UserContentManager userContentManager = Managers.get(UserContentManager.class);
    List<Highlight> highlights = userContentManager.getHighlights();

    // Positions that are neither before nor after each other compare as equal, and because
    // List.sort is stable they keep their order from getHighlights().
    highlights.sort((a, b) -> {
      if(a.position.before(b.position)) {
        return -1;
      } else if(a.position.after(b.position)) {
        return 1;
      } else {
        return 0;
      }
    });

    adapter.setItems(highlights);
  }

  @Override
  protected void onSortByNewestFirst() {
    HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
    UserContentManager userContentManager = Managers.get(UserContentManager.class);
    // Uses the order getHighlights() returns with no argument; the oldest-first sort differs only
    // by passing SORT_ASC.
    adapter.setItems(userContentManager.getHighlights());
  }

  @Override
  protected void onSortByOldestFirst() {
    HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();

    UserContentManager userContentManager = Managers.get(UserContentManager.class);
    adapter.setItems(userContentManager.getHighlights(UserContentManager.SORT_ASC));
  }

  private void jump(Highlight highlight) {
    // Sends the action "newPosition" with the position under "positionStart", the same keys
    // HistoryActivity sends for a plain position entry.
    Intent mainActivityIntent = new Intent(this, MainActivity.class);
    mainActivityIntent.setAction("newPosition");
    mainActivityIntent.putExtra("positionStart", highlight.position);
    startActivity(mainActivityIntent);
  }

  /**
   * At first only the card leaves the list. The highlight is removed from storage only when the
   * snackbar ends without undo, so undo just puts the card back.
   */
  private void delete(Highlight highlight, int index) {
    Bible bible = Managers.get(Library.class).getCurrentBible();
    UserContentManager userContentManager = Managers.get(UserContentManager.class);

    HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
    adapter.removeItem(highlight);
    // Keeps _expandedIndex on the same card: removing the expanded card clears it, and removing an
    // earlier card shifts it down. Example: card 5 is expanded and card 2 is deleted, so the index
    // becomes 4.
    if(adapter._expandedIndex == index) {
      adapter._expandedIndex = -1;
    } else if(adapter._expandedIndex > index) {
      adapter._expandedIndex--;
    }

    Snackbar.show(
        getRecyclerView(),
        getString(
            R.string.highlight_removed_message_format,
            bible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL)),
        getString(R.string.undo),
        isUndo -> {
          if(isUndo) {
            // Mirrors the shift above: with card 4 expanded and card 2 restored, the index returns
            // to 5. If the restored card was itself the expanded one, the index is -1 here, so the
            // card comes back collapsed.
            if(adapter._expandedIndex >= index) {
              adapter._expandedIndex++;
            }
            adapter.insertItem(highlight, index);
          } else {
            userContentManager.removeHighlight(highlight);
          }
        });

  }

  private void edit(Highlight highlight, int index) {
    // Remembered so onActivityResult knows which card to refresh, since the result carries no
    // index.
    _editedHighlightIndex = index;

    // The picker receives a list of positions; here it holds only this highlight's position.
    ArrayList positions = new ArrayList<>();

    positions.add(highlight.position);
    Intent highlightPickerActivityIntent = new Intent(this, HighlightPickerActivity.class);
    highlightPickerActivityIntent.putParcelableArrayListExtra("positions", positions);

    _activityLauncher.launch(highlightPickerActivityIntent);
  }

  private void refreshHighlight(int index) {
    HighlightsAdapter adapter = (HighlightsAdapter)getAdapter();
    // Looks the highlight up again by position because the picker may have changed it. A null
    // result means no highlight exists there any more, so the card is dropped.
    Highlight oldHighlight = adapter.getItem(index);

    UserContentManager userContentManager = Managers.get(UserContentManager.class);
    Highlight newHighlight = userContentManager.getHighlight(oldHighlight.position);

    if(newHighlight == null) {
      adapter.removeItem(oldHighlight);
    } else {
      adapter.replaceItem(oldHighlight, newHighlight);
    }
  }


  /**
   * Holds at most one expanded card, tracked by _expandedIndex. Card, edit and delete clicks all
   * go through one View.OnClickListener, which reads the Highlight from the clicked view's tag.
   */
  private static class HighlightsAdapter extends AnimatedRecyclerViewAdapter<Highlight, HighlightCardViewHolder> implements View.OnClickListener {
    private final Resources _resources;
    private final LayoutInflater _inflater;
    private final Bible _bible;
    /**
     * Adapter position of the single expanded card, or -1. onBindViewHolder reads it so that
     * recycled holders show the right state.
     */
    private int _expandedIndex = -1;
    private OnItemClickListener _itemClickListener;


    public HighlightsAdapter(Context context) {
      super(context);
      _resources = context.getResources();
      _inflater = LayoutInflater.from(context);
      // The current Bible is read once here, so titles and verse text come from the Bible that was
      // current when the adapter was built.
      _bible = Managers.get(Library.class).getCurrentBible();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
      _itemClickListener = onItemClickListener;
    }

    @Override
    public HighlightCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View sourceView = _inflater.inflate(R.layout.card_highlight, parent, false);
      HighlightCardViewHolder holder = new HighlightCardViewHolder(sourceView);
      // The card and both buttons share the adapter as their listener, and onClick tells them
      // apart later by view id.
      holder.itemView.setOnClickListener(this);
      holder.deleteButton.setOnClickListener(this);
      holder.editButton.setOnClickListener(this);

      holder.expandedContent.setVisibility(View.GONE);
      // The expand button is never tagged, so its Highlight is read from the card's itemView tag.
      holder.expandButton.setOnClickListener(button -> {
        if(holder.expandedContent.getVisibility() == View.GONE) {
          holder.expandedContent.setVisibility(View.VISIBLE);
          holder.expandButton.setRotation(180);

          // Asks the previously expanded card to rebind. By the time it rebinds, _expandedIndex
          // points at this card, so the old card is drawn collapsed.
          if(_expandedIndex >= 0) {
            notifyItemChanged(_expandedIndex);
          }

          _expandedIndex = getItemPosition((Highlight)holder.itemView.getTag());
        } else {
          holder.expandedContent.setVisibility(View.GONE);
          holder.expandButton.setRotation(0);
          _expandedIndex = -1;
        }
      });

      return holder;
    }

    @Override
    public void onBindViewHolder(HighlightCardViewHolder holder, int position) {
      Highlight highlight = getItem(position);
      // Tags the card and its buttons with this highlight, so click handlers find it without the
      // bind position, which goes stale after inserts and removals.
      holder.setTag(highlight);

      int color = _resources.getColor(Highlight.getHighlightColorResID(highlight.color), null);
      holder.colorIndicator.setBackgroundColor(color);

      holder.titleTextView.setText(_bible.getPositionTitle(highlight.position, Bible.PositionTitleFormat.FULL));

      Verse verse = _bible.getVerse(highlight.position);
      if(verse != null) {
        holder.descriptionTextView.setText(verse.getPlainText());
      } else {
        // Clears text left from the holder's previous highlight when no verse is found for this
        // position.
        holder.descriptionTextView.setText("");
      }

      // The expanded state is set on every bind because holders are recycled between rows.
      if(_expandedIndex == position) {
        holder.expandedContent.setVisibility(View.VISIBLE);
        holder.expandButton.setRotation(180);
      } else {
        holder.expandedContent.setVisibility(View.GONE);
        holder.expandButton.setRotation(0);
      }
    }

    @Override
    public void onClick(View view) {
      Highlight highlight = (Highlight)view.getTag();
      notifyClick(view.getId(), highlight);
    }

    private void notifyClick(int id, Highlight highlight) {
      if(_itemClickListener != null) {
        // Reports the highlight's current index in the adapter's list, which delete() and edit()
        // rely on after earlier rows were removed or inserted.
        _itemClickListener.onItemClick(id, getItemPosition(highlight), highlight);
      }
    }


    public interface OnItemClickListener {
      void onItemClick(int id, int index, Highlight highlight);
    }
  }


  /**
   * setTag tags only the card, both text views and the two buttons; the color indicator and the
   * expand button stay untagged.
   */
  private static class HighlightCardViewHolder extends RecyclerView.ViewHolder {
    public final View colorIndicator;
    public final TextView titleTextView;
    public final TextView descriptionTextView;
    public final Button editButton;
    public final Button deleteButton;
    public final View expandButton;
    public final View expandedContent;

    public HighlightCardViewHolder(View itemView) {
      super(itemView);

      colorIndicator = itemView.findViewById(R.id.highlight_card_color_indicator);
      titleTextView = itemView.findViewById(R.id.highlight_card_title_text_view);
      descriptionTextView = itemView.findViewById(R.id.highlight_card_description_text_view);
      editButton = itemView.findViewById(R.id.highlight_card_edit_button);
      deleteButton = itemView.findViewById(R.id.highlight_card_delete_button);
      expandButton = itemView.findViewById(R.id.highlight_card_expand_button);
      expandedContent = itemView.findViewById(R.id.highlight_card_expanded_content);
    }

    public void setTag(Object tag) {
      itemView.setTag(tag);
      titleTextView.setTag(tag);
      descriptionTextView.setTag(tag);
      deleteButton.setTag(tag);
      editButton.setTag(tag);
    }
  }
}
