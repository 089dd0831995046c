/*
 * Fetches a schedule feed through a Parser and turns its ScheduleItems into flat text rows,
 * inserting a bold date heading whenever the broadcast date changes. The parser answers through
 * onCompletion or onError. A cached result leaves _parser set, since a further callback can still
 * follow, so onDestroy can cancel it. _rowItems mirrors the adapter rows one to one, so a clicked
 * position maps back to its item, and the details dialog is built from that item.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.TimeUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The programme schedule of one schedule feed ("scheduleFeed", titled "scheduleFeedName"): the
 * items in feed order under a heading for each broadcast day. Tapping an item shows its details.
 */
public class ScheduleActivity extends BaseActivity implements Parser.ParserListener, AdapterView.OnItemClickListener {
    public static final String SCHEDULE_FEED = "scheduleFeed";
    public static final String SCHEDULE_FEED_NAME = "scheduleFeedName";

    /**
     * Non-null while a parse may still call back; a non-cached completion or an error clears it.
     */
    private Parser _parser;
    private ProgressBar _loadingIndicator;
    private TextView _messageTextView;
    private ListView _listView;
    /**
     * Parallel to the list rows: the item of each row, or null for a day heading.
     */
    private final ArrayList<ScheduleItem> _rowItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_schedule);
            setDisplayHomeAsUpEnabled(true);

            String name = getIntent().getStringExtra(SCHEDULE_FEED_NAME);
            setTitle(name);
            setGAScreenName(String.format("Schedule: %s", name));

            _loadingIndicator = findViewById(R.id.schedule_loading_indicator);
            _messageTextView = findViewById(R.id.schedule_message_text_view);
            _listView = findViewById(R.id.schedule_list_view);
            _listView.setOnItemClickListener(this);

            String feed = getIntent().getStringExtra(SCHEDULE_FEED);
            // With no feed no parser is created, so _parser stays null and onDestroy has nothing
            // to cancel.
            if (TextUtils.isEmpty(feed)) {
                showError();
            } else {
                _parser = ParserFactory.create(FeedType.SCHEDULE);
                _parser.parse(feed, this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A parse still running must not call back into a destroyed screen.
        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser parser, ArrayList<FeedItem> items, boolean fromCache) {
        if (!isFinishing()) {
            // A cached result keeps _parser, so the later result can still be cancelled in
            // onDestroy.
            if (!fromCache) {
                _parser = null;
            }
            _loadingIndicator.setVisibility(View.GONE);

            // Non-empty results replace any rows shown earlier. An empty cached result changes
            // nothing and waits for the next callback; only an empty fresh result shows the error.
            if (items.size() > 0) {
                showItems(items);
            } else if (!fromCache) {
                showError();
            }
        }
    }

    @Override
    public void onError(Parser parser, String message) {
        // Cleared even while finishing, as an error ends the parse.
        _parser = null;
        if (!isFinishing()) {
            _loadingIndicator.setVisibility(View.GONE);
            // If an earlier cached result is already showing, the error keeps those rows instead
            // of replacing them with the message.
            if (_rowItems.isEmpty()) {
                showError();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes _rowItems directly because showItems adds exactly one entry per
        // row; heading rows hold null and do nothing.
        ScheduleItem item = _rowItems.get(position);
        if (item != null) {
            // The start time is added to the broadcast date, so a start time of 5,400,000 ms gives
            // a time 90 minutes after that date's value.
            String body = TimeUtils.millisToTimeString(item.getBroadcastDate() + item.getStartTime());
            if (item.getLength() > 0) {
                body += "\n" + TimeUtils.millisToLongDurationString(item.getLength());
            }
            if (!TextUtils.isEmpty(item.getEpisodeSummary())) {
                body += "\n\n" + item.getEpisodeSummary();
            }

            new AlertDialog.Builder(this)
                    .setTitle(TextUtils.isEmpty(item.getEpisodeName()) ? item.getName() : item.getName() + " – " + item.getEpisodeName())
                    .setMessage(body)
                    .setPositiveButton(R.string.ok, null)
                    .show();

            AnalyticsTracker.Tracker().sendEventWithCategory("schedule", "details", item.getName(), 0L);
        }
    }

    private void showItems(ArrayList<FeedItem> items) {
        ArrayList<CharSequence> rows = new ArrayList<>();
        _rowItems.clear();

        // Headings use the full date style of the default locale.
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
        // Long.MIN_VALUE as the starting day makes the first item always open a heading. Dates D1,
        // D1, D2 give the rows heading, item, item, heading, item, with _rowItems holding null,
        // i1, i2, null, i3. Only consecutive items are compared, so a date that appears again
        // later gets a second heading.
        long currentDay = Long.MIN_VALUE;
        for (FeedItem feedItem : items) {
            // Items that are not ScheduleItems get no row and no _rowItems entry.
            if (feedItem instanceof ScheduleItem) {
                ScheduleItem item = (ScheduleItem) feedItem;

                // A heading opens each new broadcast day.
                if (item.getBroadcastDate() != currentDay) {
                    currentDay = item.getBroadcastDate();
                    SpannableString heading = new SpannableString(dayFormat.format(new Date(currentDay)));
                    heading.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    rows.add(heading);
                    _rowItems.add(null);
                }

                String row = TimeUtils.millisToTimeString(item.getBroadcastDate() + item.getStartTime()) + "   " + item.getName();
                if (!TextUtils.isEmpty(item.getEpisodeName())) {
                    row += " – " + item.getEpisodeName();
                }
                rows.add(row);
                _rowItems.add(item);
            }
        }

        // A new adapter is built on each call.
        _listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        _listView.setVisibility(View.VISIBLE);
        _messageTextView.setVisibility(View.GONE);
    }

    private void showError() {
        _listView.setVisibility(View.GONE);
        _messageTextView.setText(R.string.tv_schedule_error);
        _messageTextView.setVisibility(View.VISIBLE);
    }
}
