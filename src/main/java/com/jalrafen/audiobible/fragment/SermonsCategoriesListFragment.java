/*
 * Lists the sermon categories of one package, with an extra All row first, and pushes a
 * SermonsListFragment for the chosen row onto the SermonsActivity. The package ID is read from the
 * PACKAGE_ID argument in onCreate and passed on to both SermonsManager and the next fragment.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.SermonsActivity;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The fragment for displaying available categories
public class SermonsCategoriesListFragment extends ListFragment
{
    private String _packageId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null)
            _packageId = arguments.getString("PACKAGE_ID");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(createAdapter());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        final ListView listView = getListView();
        // Each row is one of the HashMaps built in createAdapter, holding its label under the
        // Category key.
        final Map<String, String> selectedItem = (HashMap<String, String>) listView.getItemAtPosition(position);

        SermonsActivity activity = (SermonsActivity) requireActivity();
        SermonsListFragment nextFragment = new SermonsListFragment();
        String category = selectedItem.get("Category");
        Bundle arguments = new Bundle();
        // Row 0 is the All row, so it sends no sermonCategory argument to the next list.
        if (position != 0)
            arguments.putString("sermonCategory", category);

        arguments.putString("PACKAGE_ID", _packageId);
        nextFragment.setArguments(arguments);
        // The pushed title is the row's label, or the All string when a category's name is empty.
        activity.push(nextFragment, TextUtils.isEmpty(category) ? getString(R.string.all) : category);
    }

    /**
     * Builds one map per row for SimpleAdapter, which puts the Category value into the stock row's
     * text1. The All row always sits at index 0, so real categories start at index 1; for example,
     * two categories from SermonsManager give three rows.
     */
    private ListAdapter createAdapter()
    {
        SermonsManager sermonsManager = Managers.get(SermonsManager.class);
        Category[] categories = sermonsManager.getCategories(_packageId);

        List<Map<String, String>> data = new ArrayList<>();
        Map<String, String> items = new HashMap<>();
        items.put("Category", getString(R.string.all));
        data.add(items);

        for (Category category : categories)
        {
            items = new HashMap<>();
            items.put("Category", category.getName());
            data.add(items);
        }

        return new SimpleAdapter(getContext(), data, android.R.layout.simple_list_item_1,
                new String[]{"Category"}, new int[]{android.R.id.text1});
    }
}
