/*
 * Checks that SectionedListAdapter puts a header row before each titled section and none before an
 * untitled one. It also checks that a subtitle shows only when it is not empty, and that taps
 * reach the listener only for item rows, with the adapter position and the item id. The list is
 * laid out in a Robolectric activity, and each child is read and then tapped with a synthetic down
 * and up.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class SectionedListAdapterTest
{
    private static class Row extends SectionedListAdapter.ItemInfo
    {
        /**
         * Passes 0 as the third ItemInfo argument and keeps the title, subtitle and id.
         */
        Row(String title, String subtitle, long id)
        {
            super(title, subtitle, 0, id);
        }
    }

    @Test
    public void titledSectionsStartWithAHeaderAndOnlyItemRowsAnswerATap()
    {
        Activity activity = WidgetHost.open();
        SectionedListAdapter adapter = new SectionedListAdapter(activity);
        adapter.addSection("Audio Bible", List.of(new Row("Version", "1.0", 7), new Row("Copyrights", null, 8)));
        // A null section title adds no header, and the empty subtitle on Guide stays hidden like a
        // null one.
        adapter.addSection(null, List.of(new Row("Guide", "", 9)));
        adapter.addSection("Sample Bible", List.of(new Row("About this edition", null, 100)));
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        List<String> taps = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) ->
                taps.add(position + " " + id + " " + ((Row) parent.getItemAtPosition(position)).title));
        activity.setContentView(list);
        WidgetHost.idle(0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // A row that has the header text view is a header; every other row has text1 and
            // text2.
            TextView header = row.findViewById(R.id.list_section_header_text_view);
            TextView subtitle = row.findViewById(android.R.id.text2);
            shown.add(header != null ? "[" + header.getText() + "]"
                    : ((TextView) row.findViewById(android.R.id.text1)).getText()
                      + (subtitle.getVisibility() == View.VISIBLE ? " / " + subtitle.getText() : ""));
            tap(list, row);
        }
        assertEquals(List.of("[Audio Bible]", "Version / 1.0", "Copyrights", "Guide", "[Sample Bible]", "About this edition"), shown);
        // Headers take positions 0 and 4, so item rows sit at 1, 2, 3 and 5 with ids 7, 8, 9 and
        // 100. Tapping a header adds nothing.
        assertEquals(List.of("1 7 Version", "2 8 Copyrights", "3 9 Guide", "5 100 About this edition"), taps);
    }

    /**
     * Presses and lifts at the row's centre 20 ms apart, then idles 500 ms so the click ListView
     * posts is run.
     */
    private static void tap(ListView list, View row)
    {
        long now = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f, y = (row.getTop() + row.getBottom()) / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
        WidgetHost.idle(500);
    }
}
