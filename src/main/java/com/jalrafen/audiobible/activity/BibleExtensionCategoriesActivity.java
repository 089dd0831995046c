/*
 * Lets the user pick a category of Bible extensions and then opens BibleExtensionsListActivity
 * with the matching ones. onCreate reads a title, a Bible position and an all-extensions flag from
 * the launching Intent. If the flag is set or there is no usable position, it shows a one-section
 * menu built by createAdapter, which groups extensions by their semicolon-separated tags into
 * _extensionMap. Otherwise it forwards the position's extensions straight to the list screen
 * through displayList and finishes. onItemClick turns the clicked row (current position, All, or a
 * tag) into an extension array and passes it to displayList.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleExtensionCategoriesActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    protected Logger getLogger()
    {
        if (_logger == null)
        {
            _logger = LoggerFactory.getLogger(getClass());
        }
        return _logger;
    }
    private Logger _logger;
    
    public static final String TITLE = "title";
    public static final String ALL_EXTENSIONS = "allExtensions";
    public static final String BIBLE_POSITION = "biblePosition";
    
    /**
     * These ids are given to the fixed rows, and onItemClick compares its id argument against
     * them. Tag rows are built with -1, so they fall through to the lookup in _extensionMap.
     */
    private static final int ALL_ITEMS_ID = 99;
    private static final int CURRENT_BIBLE_POSITION_ID = 100;
    
    ListView _listView;
    /**
     * A TreeMap keeps tag keys in natural String order, so category rows come out sorted and
     * case-sensitive. Only createAdapter fills it, and onItemClick reads it to resolve tag rows by
     * title.
     */
    final Map<String, List<BibleExtension>> _extensionMap = new TreeMap<>();
    private BibleExtension[] _extensions;
    private BiblePosition _biblePosition;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setup is skipped when the activity is already finishing after super.onCreate.
        if (isFinishing() == false)
        {
            setContentView(R.layout.activity_bible_extension_list);

            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            setTitle(intent.getStringExtra(TITLE));
            _biblePosition = intent.getParcelableExtra(BIBLE_POSITION);
            boolean showAllListItems = intent.getBooleanExtra(ALL_EXTENSIONS, false);

            _listView = (ListView) findViewById(R.id.extension_list_view);
            _listView.setOnItemClickListener(this);

            // The menu is shown only when all extensions were requested or there is no non-empty
            // position. Otherwise the screen is skipped and the position's extensions are shown
            // directly.
            if (showAllListItems || _biblePosition == null || _biblePosition.isEmpty())
            {
                _extensions = BibleExtensionManager.manager().getAllExtensions();
                SectionedListAdapter adapter = createAdapter();
                // A null adapter means the menu would hold only the All row. In that case the full
                // list is opened directly and this screen closes.
                if (adapter != null)
                    _listView.setAdapter(adapter);
                else {
                    displayList(
                            _extensions,
                            _biblePosition != null ? _biblePosition.toFormalName() : getString(R.string.related_content_string)
                    );
                    finish();
                }
            }
            else
            {
                _extensions = BibleExtensionManager.manager().getExtensionsForPosition(_biblePosition);
                // If the position has no extensions, displayList starts nothing, but the activity
                // still finishes and the user lands back on the caller.
                displayList(_extensions, _biblePosition.toFormalName());
                finish();
            }
        }
    }
    /**
     * Blank or null tags are ignored. A tag that appears twice in one extension's tag field
     * appends that extension twice under the same key.
     */
    private void MapExtension(BibleExtension extension, String tag)
    {
        if (tag != null && tag.trim().length() > 0)
        {
            if (_extensionMap.containsKey(tag) == false)
            {
                _extensionMap.put(tag, new ArrayList<>());
            }
            _extensionMap.get(tag).add(extension);
        }
    }

    /**
     * Rows are built in this order: an optional row for the current position, the All row, then
     * one row per distinct tag.
     */
    private SectionedListAdapter createAdapter()
    {
        SectionedListAdapter adapter = new SectionedListAdapter(this);

        List<SectionedListAdapter.ItemInfo> items = new ArrayList<>();
        if (_biblePosition != null && _biblePosition.isEmpty() == false)
        {
            String title = _biblePosition.toFormalName();
            items.add(new SectionedListAdapter.ItemInfo(title, null, -1, CURRENT_BIBLE_POSITION_ID));
        }
        items.add(new SectionedListAdapter.ItemInfo(getString(R.string.all), null, -1, ALL_ITEMS_ID));

        for (BibleExtension extension : _extensions)
        {
            String tagField = extension.get_Tags();
            if (tagField != null)
            {
                // For example, "Maps; People;" splits into "Maps" and " People"; the trailing
                // empty piece is dropped by split, and the trim below turns " People" into
                // "People".
                String[] tags = tagField.split(";");
                for (String tag : tags)
                {
                    MapExtension(extension, tag.trim());
                }
            }
        }

        for (String tag : _extensionMap.keySet())
        {
            items.add(new SectionedListAdapter.ItemInfo(tag, null, -1, -1));
        }

        adapter.addSection(getString(R.string.categories_string), items);

        // Returning null tells onCreate that nothing beyond All exists. For example, with no
        // position and no tagged extensions the list size is 1, so the method returns null.
        if (items.size() > 1)
            return adapter;
        else
            return null;
    }

    /**
     * A callback method invoked when an item in this AdapterView has been clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need to access the
     * data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        BibleExtension[] extensions = null;
        String title = getString(R.string.related_content_string);
        // Each branch overrides the default related-content title. All reuses the title this
        // activity was started with.
        if (id == ALL_ITEMS_ID)
        {
            extensions = _extensions;
            title = getIntent().getStringExtra(TITLE);
        }
        else if (id == CURRENT_BIBLE_POSITION_ID)
        {
            // The position row is added only when _biblePosition is non-null and non-empty, so
            // this dereference follows from that.
            extensions = BibleExtensionManager.manager().getExtensionsForPosition(_biblePosition);
            title = _biblePosition.toFormalName();
        }
        else
        {
            // Tag rows are resolved by their title. If the title is not a key in the map,
            // extensions stays null and displayList does nothing.
            SectionedListAdapter.ItemInfo item = (SectionedListAdapter.ItemInfo)_listView.getAdapter().getItem(position);

            if (item != null && _extensionMap.containsKey(item.title))
            {
                List<BibleExtension> sectionItems = _extensionMap.get(item.title);
                extensions = sectionItems.toArray(new BibleExtension[0]);
                title = item.title;
            }
        }

        displayList(extensions, title);
    }

    private void displayList(BibleExtension[] extensions, String title)
    {
        // Null or empty arrays start nothing, so callers can pass lookup results straight in.
        if (extensions != null && extensions.length > 0)
        {
            Intent intent = new Intent(BibleExtensionCategoriesActivity.this,
                    BibleExtensionsListActivity.class);

            intent.putExtra(BibleExtensionsListActivity.TITLE, title);
            // BibleExtensionsListActivity reads this list back with getParcelableArrayListExtra
            // under the same EXTENSIONS key.
            intent.putParcelableArrayListExtra(
                    BibleExtensionsListActivity.EXTENSIONS,
                    new ArrayList<>(Arrays.asList(extensions)));

            startActivity(intent);
        }
    }
}
