package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Program guide for TV: one row per broadcast day, each a horizontally scrolling line of programs
 * whose widths follow their lengths. Focusing or clicking a program reports it to the listener;
 * the first program is focused (and so reported) when the items are set.
 */
public class TvProgramScheduleView extends LinearLayout {

    // A program of unknown length is drawn as if it ran this long
    private static final long DEFAULT_LENGTH_MS = 30 * 60 * 1000;

    public interface OnScheduleItemSelectedListener {
        void onScheduleItemSelected(ScheduleItem item);
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private int _daysToShow = Integer.MAX_VALUE;
    private OnScheduleItemSelectedListener _listener;

    // </editor-fold>

    public TvProgramScheduleView(final Context context) {
        this(context, null);
    }

    public TvProgramScheduleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
    }

    /**
     * Only the first days given to setScheduleItems are shown.
     */
    public void setDaysToShow(final int days) {
        _daysToShow = days;
    }

    public void setOnScheduleItemSelectedListener(final OnScheduleItemSelectedListener listener) {
        _listener = listener;
    }

    /**
     * days are the broadcast dates (local midnight, in ms) in display order; items holds each
     * day's programs in time order.
     */
    public void setScheduleItems(final ArrayList<Long> days, final HashMap<Long, List<ScheduleItem>> items) {
        removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
        final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
        final float pxPerMinute = getResources().getDimension(R.dimen.tv_program_schedule_width_per_minute);
        final int minWidth = getResources().getDimensionPixelSize(R.dimen.tv_program_schedule_min_cell_width);
        View firstCell = null;
        ScheduleItem firstItem = null;

        for (int d = 0; d < days.size() && d < _daysToShow; d++) {
            final long day = days.get(d);
            final List<ScheduleItem> dayItems = items.get(day);

            if (dayItems == null) {
                continue;
            }

            final TextView dayView = (TextView) inflater.inflate(R.layout.tv_program_schedule_day, this, false);
            dayView.setText(dayFormat.format(new Date(day)));
            addView(dayView);

            final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            final LinearLayout row = new LinearLayout(getContext());
            scrollView.addView(row);
            addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            for (final ScheduleItem item : dayItems) {
                final View cell = inflater.inflate(R.layout.tv_program_schedule_item, row, false);
                final long length = item.getLength() > 0 ? item.getLength() : DEFAULT_LENGTH_MS;

                ((TextView) cell.findViewById(R.id.tv_program_schedule_item_time_text_view))
                    .setText(timeFormat.format(new Date(item.getBroadcastDate() + item.getStartTime())));
                ((TextView) cell.findViewById(R.id.tv_program_schedule_item_title_text_view))
                    .setText(item.getName());

                final ViewGroup.LayoutParams params = cell.getLayoutParams();
                params.width = Math.max(minWidth, Math.round(length / 60000f * pxPerMinute));
                row.addView(cell, params);

                cell.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        notifySelected(item);
                    }
                });
                cell.setOnClickListener(v -> notifySelected(item));

                if (firstCell == null) {
                    firstCell = cell;
                    firstItem = item;
                }
            }
        }

        // In touch mode the cell takes no focus, so the first program is reported directly.
        if (firstCell != null && !firstCell.requestFocus()) {
            notifySelected(firstItem);
        }
    }

    private void notifySelected(final ScheduleItem item) {
        if (_listener != null) {
            _listener.onScheduleItemSelected(item);
        }
    }
}
