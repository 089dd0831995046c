/*
 * Filters the resources that ResourceManager lists against the search field's text and shows the
 * matches in a two-line list. Every edit re-runs search on the whole text, which empties the
 * adapter, refills it and shows or hides the empty message. onCreate runs it once as well, so text
 * already in the field is applied. A click maps the row position back to the adapter's item and
 * opens ResourceStoreItemDetailsActivity with that resource's id under "resourceID".
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Searches the store's resources as the user types: a resource matches when its name, author,
 * description or tags contain the text, ignoring case. A result opens its details screen.
 */
public class ResourceStoreSearchActivity extends BaseActivity implements TextWatcher, AdapterView.OnItemClickListener {
    /**
     * Holds the current results: search empties and refills it, and onItemClick reads a row's
     * resource back from it.
     */
    private ResultsAdapter _adapter;
    private TextView _emptyTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_resource_store_search);
            setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.search);
            setGAScreenName("Resource Store Search");

            _adapter = new ResultsAdapter();
            ListView listView = findViewById(R.id.resource_store_search_list_view);
            listView.setAdapter(_adapter);
            listView.setOnItemClickListener(this);

            _emptyTextView = findViewById(R.id.resource_store_search_empty_text_view);

            EditText searchEditText = findViewById(R.id.resource_store_search_edit_text);
            searchEditText.addTextChangedListener(this);
            // Applies whatever text the field already holds; an empty field gives no rows and
            // hides the empty message.
            search(searchEditText.getText().toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Each change searches the full text again, not just the edited part, and does so at once with
     * no delay.
     */
    @Override
    public void afterTextChanged(Editable s) {
        search(s.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ExternalResource resource = _adapter.getItem(position);
        if (resource != null) {
            Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
            intent.putExtra("resourceID", resource.getId());
            startActivity(intent);
        }
    }

    /**
     * Trims and lowercases the query, so "  Psalms " becomes "psalms" and matches a name "Book of
     * PSALMS". Results keep getAllResources order. The || chain stops at the first field that
     * matches, so a resource matching several fields is added once.
     */
    private void search(String text) {
        String query = text.trim().toLowerCase(Locale.getDefault());
        List<ExternalResource> results = new ArrayList<>();

        // An empty query lists nothing rather than the whole store.
        if (!query.isEmpty()) {
            ExternalResource[] resources = Managers.get(ResourceManager.class).getAllResources();
            // A null array is treated as an empty store.
            if (resources != null) {
                for (ExternalResource resource : resources) {
                    if (matches(resource.getName(), query) || matches(resource.getAuthor(), query) ||
                            matches(resource.getDescription(), query) || matches(resource.getTags(), query)) {
                        results.add(resource);
                    }
                }
            }
        }

        _adapter.clear();
        _adapter.addAll(results);
        // The empty message needs both typed text and no match; an empty query hides it as well as
        // listing nothing.
        _emptyTextView.setVisibility(!query.isEmpty() && results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Null or empty fields never match. The value is lowercased with the same default locale as
     * the query, so both sides are compared in the same case.
     */
    private static boolean matches(String value, String query) {
        return !TextUtils.isEmpty(value) && value.toLowerCase(Locale.getDefault()).contains(query);
    }

    /**
     * Two lines per result: the name, then the author.
     */
    private class ResultsAdapter extends ArrayAdapter<ExternalResource> {
        /**
         * text1 is the view ArrayAdapter fills with toString(); getView then overwrites both
         * lines.
         */
        ResultsAdapter() {
            super(ResourceStoreSearchActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ExternalResource resource = getItem(position);
            if (resource != null) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(resource.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(resource.getAuthor());
            }
            return view;
        }
    }
}
