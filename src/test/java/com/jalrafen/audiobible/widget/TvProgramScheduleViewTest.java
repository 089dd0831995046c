/*
 * Checks how TvProgramScheduleView lays out a program guide across days. Only the number of days
 * given to setDaysToShow appear, each as a date heading followed by a row. The first program is
 * reported to the selection listener as soon as items are set. Cells are sized by program length,
 * with a minimum width. program() builds items from a day and minute offsets within it.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.data.parser.item.ScheduleItem;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@RunWith(AppTestRunner.class)
public class TvProgramScheduleViewTest
{
    /**
     * One minute in milliseconds, used to turn minute offsets into the times stored on each item.
     */
    private static final long MINUTE = 60_000;

    @Test
    public void programsLineUpSizedByLengthWithAFloorAndOnlyTheFirstDaysShow()
    {
        Activity activity = WidgetHost.open();
        TvProgramScheduleView guide = new TvProgramScheduleView(activity);
        guide.setDaysToShow(3);
        List<String> selected = new ArrayList<>();
        guide.setOnScheduleItemSelectedListener(item -> selected.add(item.getName()));
        activity.setContentView(guide);

        ArrayList<Long> days = new ArrayList<>();
        HashMap<Long, List<ScheduleItem>> items = new HashMap<>();
        for (int d = 0; d < 4; d++)
        {
            // GregorianCalendar months are zero-based. Four consecutive days are built although
            // only three are to be shown.
            long day = new GregorianCalendar(2024, 2, 4 + d).getTimeInMillis();
            days.add(day);
            // 360 to 370 is a 10 minute program, an end of 0 leaves Live's length unknown, and 400
            // to 460 is 60 minutes.
            items.put(day, List.of(program("News " + d, day, 360, 370), program("Live", day, 370, 0), program("Gospel Hour", day, 400, 460)));
        }
        guide.setScheduleItems(days, items);
        WidgetHost.idle(0);

        assertEquals(List.of("News 0"), selected);
        // Children alternate heading and row, so three days give six children and headings sit at
        // even indexes.
        assertEquals("three days, each a heading and a row", 6, guide.getChildCount());
        DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
        for (int d = 0; d < 3; d++)
            assertEquals(dayFormat.format(new Date(days.get(d))), ((TextView) guide.getChildAt(2 * d)).getText().toString());

        // The day's row is child 1, and the cells are inside its first child.
        ViewGroup row = (ViewGroup) ((ViewGroup) guide.getChildAt(1)).getChildAt(0);
        float dp = activity.getResources().getDisplayMetrics().density;
        List<String> bounds = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++)
        {
            View cell = row.getChildAt(i);
            bounds.add(Math.round(cell.getLeft() / dp) + ".." + Math.round(cell.getRight() / dp));
        }
        // 60 minutes takes 360 dp, or 6 dp a minute, so 30 minutes is 180 dp. The 10 minute
        // program would be 60 dp but is held at 160. Adding the 4 dp gaps gives 0..160, 164..344
        // and 348..708.
        assertEquals("10 min at the floor width, unknown length as 30 min, 60 min; 4dp apart",
                List.of("0..160", "164..344", "348..708"), bounds);
    }

    /**
     * Start and end are given in minutes from the day's start and stored in milliseconds; an end
     * of 0 stays 0.
     */
    private static ScheduleItem program(String name, long day, long startMinute, long endMinute)
    {
        ScheduleItem item = new ScheduleItem();
        item.setName(name);
        item.setBroadcastDate(day);
        item.setStartTime(startMinute * MINUTE);
        item.setEndTime(endMinute * MINUTE);
        return item;
    }
}
