/*
 * Shows the daily readings playlist as a grid of cards. onStart parses the DAILY_READINGS feed,
 * and a non-empty result stores the first item's playlist and has loadReadings build an adapter
 * over its sections. The parser is created once and reused. Each later onStart cancels any parse
 * in progress before starting a new one, and onPause cancels it too. The adapter binds sections in
 * reverse order. Each click is traced back to its section through view tags, and it opens
 * MainActivity on that playlist and section.
 */
package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.DailyReadingsItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.PlaylistSection;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;

public class DailyReadingsActivity extends CardListActivity
{
    private Parser _parser;
    private Playlist _readings;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This screen has no actions, so the FAB is hidden.
        showFab(false);

        setTitle(R.string.daily_readings_title);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // On the first start the parser is created. On later starts the same parser is reused
        // after cancelling whatever parse it was running.
        if (_parser != null)
        {
            _parser.cancel();
        }
        else
        {
            _parser = ParserFactory.create(FeedType.DAILY_READINGS);
        }

        // Errors are ignored, and an empty result changes nothing, so the list keeps whatever it
        // showed before, or the empty text.
        _parser.parse("", new Parser.ParserListener()
        {
            @Override
            public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean hasMoreItems)
            {
                if (feedItems.size() > 0)
                {
                    // Only the first feed item is used, and it is cast to DailyReadingsItem; any
                    // further items are ignored.
                    DailyReadingsItem item = (DailyReadingsItem) feedItems.get(0);

                    _readings = item.getPlaylist();

                    loadReadings();
                }
            }

            @Override
            public void onError(Parser parser, String error)
            {
                // no-op
            }
        });

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // set the screen name for analytics
        AnalyticsTracker.Tracker().setScreenName("Daily Readings");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (_parser != null)
        {
            // Cancels the parse started in onStart; the next onStart begins a fresh one.
            _parser.cancel();
        }

        // reset the screen name for analytics
        AnalyticsTracker.Tracker().setScreenName(null);
    }

    /**
     * Loads the readings into the list, and scrolls to the center of the list.
     */
    private void loadReadings()
    {
        DailyReadingsAdapter adapter = null;

        if (_readings != null)
        {
            adapter = new DailyReadingsAdapter(this);
            adapter.setItems(_readings.getSections());
            // The same action runs whether the card body or its go button was clicked. index comes
            // from the adapter's indexOf for the clicked section, not from the on-screen card
            // position, which onBindViewHolder reverses. Playback starts at the section's first
            // item, 0.
            adapter.setOnItemClickListener((id, index, item) ->
            {
                Intent intent = new Intent(DailyReadingsActivity.this, MainActivity.class);
                intent.setAction("newPlaylist");
                intent.putExtra("playlistUUID", _readings.getUUID());
                intent.putExtra("playlistSection", index);
                intent.putExtra("playlistSectionItem", 0);
                startActivity(intent);
            });
        }

        // With no readings, null is passed, which clears the list and shows the empty text.
        setAdapter(adapter);

        if (_readings != null)
        {
            // scroll to the center of the list.
            int index = (_readings.getSectionCount() / 2) - 1;
            // The target position is sectionCount / 2 - 1, for example 7 sections gives 2 and 8
            // gives 3, placed 20dp from the top. The cast relies on the grid manager installed by
            // CardListActivity still being in place.
            GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
            layoutManager.scrollToPositionWithOffset(index, PixelUtils.fromDip(20));
        }
    }


    /**
     * Caches the card's views. setTag puts the same section on the root and on all three children,
     * so a click on any of them can find its section.
     */
    private static class DailyReadingCardViewHolder extends RecyclerView.ViewHolder
    {
        public final TextView titleTextView;
        public final TextView descriptionTextView;
        public final Button goButton;

        public DailyReadingCardViewHolder(View itemView)
        {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.daily_reading_card_title_text_view);
            descriptionTextView = itemView.findViewById(R.id.daily_reading_card_description_text_view);
            goButton = itemView.findViewById(R.id.daily_reading_card_go_button);
        }

        public void setTag(Object tag)
        {
            itemView.setTag(tag);

            titleTextView.setTag(tag);
            descriptionTextView.setTag(tag);
            goButton.setTag(tag);
        }
    }

    /**
     * Adapts playlist sections to card views. The adapter itself listens for clicks on both the
     * card and its go button, and it reports the clicked view's id so the two can be told apart.
     */
    private static class DailyReadingsAdapter extends AnimatedRecyclerViewAdapter<PlaylistSection, DailyReadingCardViewHolder> implements View.OnClickListener
    {
        private final LayoutInflater _inflater;
        private OnItemClickListener _itemClickListener;

        public DailyReadingsAdapter(Context context)
        {
            super(context);

            _inflater = LayoutInflater.from(context);

        }

        /**
         * Registers the item click listener.
         * @param listener The listener to receive click events.
         */
        public void setOnItemClickListener(OnItemClickListener listener)
        {
            _itemClickListener = listener;
        }

        @Override
        public DailyReadingCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = _inflater.inflate(R.layout.card_daily_reading, parent, false);
            DailyReadingCardViewHolder viewHolder = new DailyReadingCardViewHolder(view);

            // Listeners are attached once per holder. The section they report is read from the tag
            // at click time, so recycled holders stay correct.
            viewHolder.itemView.setOnClickListener(this);
            viewHolder.goButton.setOnClickListener(this);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(DailyReadingCardViewHolder holder, int position)
        {
            // show the items in reverse order
            PlaylistSection item = getItem(getItemCount() - position - 1);

            // The section was taken in reverse. Example: with 5 sections, position 0 binds section
            // 4 and position 4 binds section 0.
            holder.setTag(item);

            // The name is expected to hold a title and a description separated by a newline.
            String[] titleParts = item.getName().split("\\n");

            // fall back to splitting on HTML line breaks if the newline doesn't work
            if (titleParts.length != 2)
            {
                // The "<br/>" split is only tried when the newline split did not give exactly two
                // parts.
                titleParts = item.getName().split("<br/>");
            }

            holder.titleTextView.setText(titleParts[0]);

            // Example: "Day 1<br/>Genesis 1" gives the title "Day 1" and the description "Genesis
            // 1". A name with neither separator becomes the whole title, and the description is
            // cleared so a recycled card shows no stale text.
            if (titleParts.length == 2)
            {
                holder.descriptionTextView.setText(titleParts[1]);
            }
            else
            {
                holder.descriptionTextView.setText(null);
            }

            holder.setTag(item);
        }

        @Override
        public void onClick(View v)
        {
            // The tag was set to a PlaylistSection in onBindViewHolder, which makes the cast valid
            // for any view that got this listener.
            notifyClick(v.getId(), (PlaylistSection) v.getTag());
        }

        private void notifyClick(int id, PlaylistSection item)
        {
            // Clicks made before a listener is set are dropped.
            if (_itemClickListener != null)
            {
                _itemClickListener.onItemClick(id, indexOf(item), item);
            }
        }

        public interface OnItemClickListener
        {
            /**
             * Called when an item is clicked.
             * @param id The resource id of the view that received a click event.
             * @param index The index of the item in the adapter.
             * @param item The item containing the data.
             */
            void onItemClick(int id, int index, PlaylistSection item);

        }
    }
}
