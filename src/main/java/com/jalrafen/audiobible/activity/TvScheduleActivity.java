/*
 * Shows a TV program schedule for a category passed in the launching intent, with a details panel
 * for the selected program. onCreate binds the views and starts a schedule parser on the
 * category's URL. The parser reports back through onCompletion or onError, which hide the loading
 * indicator and then either group the items by broadcast date into the schedule view or show an
 * error whose click closes the screen. Choosing an item in the schedule view fills the details
 * panel. The parser reference is cleared when a result arrives, so onDestroy cancels only a
 * request that is still running.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.TimeUtils;
import com.jalrafen.audiobible.widget.TvProgramScheduleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TvScheduleActivity extends TvActivity implements Parser.ParserListener, TvProgramScheduleView.OnScheduleItemSelectedListener {

    /**
     * Intent extra key for the parcelable CategoryItem; if it is absent the activity finishes at
     * once and starts no request.
     */
    public static final String SCHEDULE_CATEGORY = "scheduleCategory";

    private TvProgramScheduleView _programScheduleView;
    private TextView _detailsTitleTextView;
    private TextView _detailsSubTitleTextView;
    private TextView _detailsBodyTextView;
    /**
     * Non-null only while a request is outstanding; both callbacks clear it.
     */
    private Parser _parser;
    private ProgressBar _loadingIndicator;
    private View _mainContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_schedule);

        CategoryItem category = getIntent().getParcelableExtra(SCHEDULE_CATEGORY);

        if (category != null) {
            _loadingIndicator = (ProgressBar) findViewById(R.id.tv_program_schedule_loading_indicator);
            _mainContainer = findViewById(R.id.tv_program_schedule_main_content);

            _detailsTitleTextView = (TextView) findViewById(R.id.tv_schedule_details_title_text_view);
            _detailsSubTitleTextView = (TextView) findViewById(R.id.tv_schedule_details_subtitle_text_view);
            _detailsBodyTextView = (TextView) findViewById(R.id.tv_schedule_details_body_text_view);

            _programScheduleView = (TvProgramScheduleView) findViewById(R.id.tv_program_schedule_view);
            _programScheduleView.setDaysToShow(3);
            _programScheduleView.setOnScheduleItemSelectedListener(this);

            setGAScreenName(String.format("Schedule: %s", category.getName()));

            _parser = ParserFactory.create(FeedType.SCHEDULE);
            _parser.parse(category.getURL(), this);
        }
        else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_parser != null) {
            _parser.cancel();
        }
    }

    @Override
    public void onCompletion(Parser source, ArrayList<FeedItem> items, boolean isRetry) {
        // Retry completions and results that arrive after finish() are ignored, and in those cases
        // _parser is kept so onDestroy can still cancel it.
        if (!isRetry && !isFinishing()) {
            _parser = null;
            _loadingIndicator.setVisibility(View.GONE);

            if (items.size() > 0) {
                _mainContainer.setVisibility(View.VISIBLE);
                groupItems(items);
            }
            else {
                showErrorMsg();
            }
        }
    }

    @Override
    public void onError(Parser source, String errorMsg) {
        // Cleared and the indicator hidden before the isFinishing check, so a failed request is
        // never cancelled again in onDestroy.
        _parser = null;
        _loadingIndicator.setVisibility(View.GONE);

        if (!isFinishing()) {
            showErrorMsg();
        }
    }

    @Override
    public void onScheduleItemSelected(ScheduleItem item) {
        updateDetails(item);
    }

    private void updateDetails(ScheduleItem item) {
        _detailsTitleTextView.setText(item.getName());
        _detailsSubTitleTextView.setText(item.getEpisodeName());

        // The body is the start time, then a duration line only when the length is positive, then
        // a blank line, then the summary or a placeholder.
        String body = TimeUtils.millisToTimeString(item.getStartTime()) + "\n";

        if (item.getLength() > 0) {
            body += TimeUtils.millisToLongDurationString(item.getLength()) + "\n";
        }

        if (!TextUtils.isEmpty(body)) {
            body += "\n";
        }

        if (item.getEpisodeSummary() != null) {
            body += item.getEpisodeSummary();
        }
        else {
            body += "(No Description)";
        }

        _detailsBodyTextView.setText(body);

        // Sent on every selection, with the program name as the label and a value of 0.
        AnalyticsTracker.Tracker().sendEventWithCategory("schedule", "details", item.getName(), 0L);
    }

    /**
     * Builds the day list in the order dates first appear, plus a map from each date to its
     * programs. For example, A and B on day 1 followed by C on day 2 with a nonzero start time
     * give day 2 the list [B, C].
     */
    private void groupItems(ArrayList<FeedItem> items) {
        ArrayList<Long> days = new ArrayList<Long>();
        HashMap<Long, List<ScheduleItem>> scheduleItems = new HashMap<Long, List<ScheduleItem>>();

        ScheduleItem previousItem = null;

        for (FeedItem item : items) {
            if (item instanceof ScheduleItem) {
                ScheduleItem scheduleItem = (ScheduleItem) item;
                long date = scheduleItem.getBroadcastDate();

                if (!days.contains(date)) {
                    days.add(date);
                }

                List<ScheduleItem> scheduleItemsForDate = scheduleItems.get(date);

                if (scheduleItemsForDate == null) {
                    scheduleItemsForDate = new ArrayList<ScheduleItem>();
                    scheduleItems.put(date, scheduleItemsForDate);

                    // a new day not starting at midnight begins with the item carried over from the day before
                    if (scheduleItem.getStartTime() != 0 && previousItem != null) {
                        scheduleItemsForDate.add(previousItem);
                    }
                }

                // A carried-over item stays in the previous day's list as well, so it shows under
                // both days.
                scheduleItemsForDate.add(scheduleItem);

                previousItem = scheduleItem;
            }
        }

        // drop the first day if it holds only a single item
        long currentDate = days.get(0);
        // For example, a feed that opens with only the tail of the previous day's last program has
        // that one-item day removed.
        List<ScheduleItem> daysScheduleItems = scheduleItems.get(currentDate);

        if (daysScheduleItems != null && daysScheduleItems.size() == 1) {
            scheduleItems.remove(currentDate);
            // Long.valueOf makes this call remove(Object) and match by value; a plain long would
            // widen to remove(int) and be treated as an index.
            days.remove(Long.valueOf(currentDate));
        }

        _programScheduleView.setScheduleItems(days, scheduleItems);
    }

    private void showErrorMsg() {
        // The message's click handler closes the activity, so an empty or failed load ends on this
        // screen.
        showErrorMsg(getString(R.string.tv_schedule_error), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
