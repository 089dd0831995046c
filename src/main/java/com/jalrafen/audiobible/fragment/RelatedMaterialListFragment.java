/*
 * Shows a list of related material described by a JSON file whose path comes in the fragment's
 * "file" argument. createAdapter parses the file's "items" array and looks only at the first
 * entry: if that entry has a non-empty "items" array of its own, every top-level entry becomes a
 * titled section of child rows; otherwise the entries themselves form one untitled section. Both
 * paths produce a SectionedListAdapter of ContentItemInfo rows whose file path is joined to the
 * JSON file's directory. Tapping a row passes its file and title to the inherited push.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedMaterialListFragment extends RelatedMaterialFragment implements AdapterView.OnItemClickListener {
    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialListFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a ListView with id list_view, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.list_view);
        Bundle arguments = getArguments();
        // The click listener and adapter are set only when arguments exist, but fast scrolling is
        // enabled either way.
        if (arguments != null) {
            listView.setOnItemClickListener(this);
            listView.setAdapter(createAdapter(arguments.getString("file")));
        }
        listView.setFastScrollAlwaysVisible(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows come from ContentItemInfo lists built below; the row's title is passed as the
        // pushed name.
        ContentItemInfo info = (ContentItemInfo)(adapterView.getItemAtPosition(position));
        if (info.file != null) push(info.file, info.title);
    }

    /**
     * Returns null when file is null, reading or parsing throws, "items" is missing or empty, or
     * its first entry is not an object. The layout is chosen from the first entry alone: for
     * [{"name":"Maps","items":[…]}, {"name":"X","file":"x.html"}] the result is sectioned, and the
     * second entry, having no children, adds no section.
     */
    private ListAdapter createAdapter(String file) {
        ListAdapter adapter = null;
        if (file != null) {
            try {
                JSONObject object = new JSONObject(FileUtils.read(file));
                JSONArray items = object.optJSONArray("items");
                String parentDir = FileUtils.getParentDir(file);
                if (items != null && items.length() > 0) {
                    JSONObject item = items.optJSONObject(0);
                    if (item != null) {
                        // Sections are used when the first entry has its own items
                        JSONArray itemItems = item.optJSONArray("items");
                        boolean sectioned = itemItems != null && itemItems.length() > 0;
                        adapter = sectioned ? createSectionedListAdapter(items, parentDir) : createSingleListAdapter(items, parentDir);
                    }
                }
            }
            catch (Exception e) {
                _logger.error("Failed to read '" + file + "'.", e);
            }
        }
        return adapter;
    }

    /**
     * Every entry must have a non-empty name and file to become a row; the others are dropped. The
     * rows form a single section with a null title. If none qualify, an empty adapter is returned
     * rather than null.
     */
    private ListAdapter createSingleListAdapter(JSONArray items, String path) {
        SectionedListAdapter adapter = new SectionedListAdapter(getActivity());
        ArrayList<ContentItemInfo> list = new ArrayList<>();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                String name = item.optString("name");
                String file = item.optString("file");
                if (name != null && !name.isEmpty() && file != null && !file.isEmpty()) {
                    list.add(new ContentItemInfo(name, FileUtils.combine(path, file)));
                }
            }
        }
        if (list.size() != 0) adapter.addSection(null, list);
        return adapter;
    }

    /**
     * Each top-level entry becomes a section titled by its name, and its children pass the same
     * name-and-file filter as in createSingleListAdapter. A section whose children are all
     * filtered out is omitted, so an entry with three children, one lacking "file", gives a
     * section of two rows.
     */
    private ListAdapter createSectionedListAdapter(JSONArray items, String path) {
        SectionedListAdapter adapter = new SectionedListAdapter(getActivity());
        for (int i = 0; i < items.length(); ++i) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                ArrayList<ContentItemInfo> list = new ArrayList<>();
                String name = item.optString("name");
                JSONArray itemItems = item.optJSONArray("items");
                if (itemItems != null && itemItems.length() > 0) {
                    for (int j = 0; j < itemItems.length(); ++j) {
                        JSONObject itemItem = itemItems.optJSONObject(j);
                        if (itemItem != null) {
                            String itemName = itemItem.optString("name");
                            String itemFile = itemItem.optString("file");
                            if (itemName != null && !itemName.isEmpty() && itemFile != null && !itemFile.isEmpty()) {
                                list.add(new ContentItemInfo(itemName, FileUtils.combine(path, itemFile)));
                            }
                        }
                    }
                }
                if (list.size() != 0) adapter.addSection(name, list);
            }
        }
        return adapter;
    }

    /**
     * Adds the resolved file path to the title held by the base ItemInfo, so onItemClick can open
     * the row directly.
     */
    private static class ContentItemInfo extends SectionedListAdapter.ItemInfo {
        public final String file;
        public ContentItemInfo(String title, String file) {
            super(title, null, -1, -1L);
            this.file = file;
        }
    }
}
