/*
 * Tests AnimatedRecyclerViewAdapter inside a real RecyclerView on a Robolectric activity.
 * Replacing the items should animate only rows that were added or removed. Removing a row with an
 * undo Snackbar should either put the row back or let the deletion stand. show builds the list
 * with an item animator that records adds and removes, delete removes a row and shows the
 * snackbar, undo clicks its action, and rows reads the visible rows top to bottom. WidgetHost.idle
 * advances the clock so animations and the snackbar timeout run.
 */
package com.jalrafen.audiobible.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AnimatedRecyclerViewAdapterTest
{
    /**
     * The smallest concrete adapter: each row is a bare TextView showing its item string.
     */
    private static class RowsAdapter extends AnimatedRecyclerViewAdapter<String, RecyclerView.ViewHolder>
    {
        RowsAdapter(Context context)
        {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            ((TextView) holder.itemView).setText(getItem(position));
        }
    }

    /**
     * Entries are "+" or "-" followed by the row text, cleared once the first layout is done.
     */
    private final List<String> animated = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;
    private RowsAdapter adapter;

    @Test
    public void newItemsAnimateInAndGoneOnesOutWhileKeptOnesTakeTheirNewPlaces()
    {
        show("Genesis", "Exodus", "Leviticus");
        // The kept items are new String objects, equal but not identical. They are expected to
        // move rather than animate in, so items are matched by equals.
        adapter.setItems(List.of(new String("Leviticus"), new String("Genesis"), "Numbers"));
        WidgetHost.idle(1000);
        // The animator's call order is not asserted, so the list is sorted first; "+" sorts before
        // "-".
        Collections.sort(animated);
        assertEquals(List.of("+Numbers", "-Exodus"), animated);
        assertEquals(List.of("Leviticus", "Genesis", "Numbers"), rows());

        // A null list empties the adapter.
        adapter.setItems(null);
        WidgetHost.idle(1000);
        assertEquals(List.of(), rows());
    }

    @Test
    public void undoInTheSnackbarPutsTheRowBackOtherwiseTheDeletionStands()
    {
        show("Genesis", "Exodus", "Leviticus");
        List<String> deleted = new ArrayList<>();
        // Exodus sat at index 1, so undo puts it back between the other two rows.
        delete("Exodus", deleted);
        assertEquals(List.of("Genesis", "Leviticus"), rows());
        assertEquals("Exodus removed", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        undo();
        assertEquals(List.of("Genesis", "Exodus", "Leviticus"), rows());

        delete("Leviticus", deleted);
        // Leviticus was removed from index 2, and the list now holds one item, so the saved index
        // is past the end.
        adapter.setItems(List.of("Genesis"));
        undo();
        assertEquals("an undo after the list shrank appends", List.of("Genesis", "Leviticus"), rows());

        delete("Genesis", deleted);
        // Five seconds without a click lets the snackbar time out, and the callback records the
        // deletion.
        WidgetHost.idle(5000);
        assertEquals(List.of("Leviticus"), rows());
        assertEquals(List.of("Genesis"), deleted);
    }

    private void show(String... items)
    {
        activity = WidgetHost.open();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Each remove and add is logged with the row's text before the default animation runs.
        list.setItemAnimator(new DefaultItemAnimator()
        {
            @Override
            public boolean animateRemove(RecyclerView.ViewHolder holder)
            {
                animated.add("-" + ((TextView) holder.itemView).getText());
                return super.animateRemove(holder);
            }

            @Override
            public boolean animateAdd(RecyclerView.ViewHolder holder)
            {
                animated.add("+" + ((TextView) holder.itemView).getText());
                return super.animateAdd(holder);
            }
        });
        adapter = new RowsAdapter(activity);
        adapter.setItems(List.of(items));
        list.setAdapter(adapter);
        activity.setContentView(list);
        WidgetHost.idle(1000);
        // The first layout's animations are dropped, so only later changes are counted.
        animated.clear();
    }

    private void delete(String item, List<String> deleted)
    {
        // The index is taken before removal, since the item can no longer be found afterwards.
        int index = adapter.indexOf(item);
        adapter.removeItem(item);
        // The widget package's own Snackbar calls back with true when the action is clicked, and
        // otherwise the item ends up in the deleted list.
        Snackbar.show(list, item + " removed", "Undo", undo ->
        {
            if (undo)
                adapter.insertItem(item, index);
            else
                deleted.add(item);
        });
        WidgetHost.idle(1000);
    }

    private void undo()
    {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        WidgetHost.idle(1000);
    }

    private List<String> rows()
    {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            children.add(list.getChildAt(i));
        // Sorting by top gives screen order whatever order the children are attached in.
        children.sort(Comparator.comparingInt(View::getTop));
        List<String> texts = new ArrayList<>();
        for (View child : children)
            texts.add(((TextView) child).getText().toString());
        return texts;
    }
}
