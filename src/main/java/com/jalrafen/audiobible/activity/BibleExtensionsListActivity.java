package com.jalrafen.audiobible.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtension;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.widget.FSImageView;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows the extensions passed under EXTENSIONS, sorted, one row each. Tapping a row opens that
 * extension.
 */
public class BibleExtensionsListActivity extends BaseActivity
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
    public static final String EXTENSIONS = "bibleExtensions";
    public static final String BIBLE_POSITION = "biblePosition";
    
    ListView _listView;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing() == false)
        {
            setContentView(R.layout.activity_bible_extension_list);

            setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            setTitle(intent.getStringExtra(TITLE));

            _listView = (ListView) findViewById(R.id.extension_list_view);

            // Without the EXTENSIONS extra there is nothing to show, so the activity closes.
            List<BibleExtension> parcelables = intent.getParcelableArrayListExtra(EXTENSIONS);
            if (parcelables != null)
            {
                BibleExtension[] extensions = parcelables.toArray(new BibleExtension[0]);
                // Arrays.sort uses natural ordering, so BibleExtension must be Comparable or this
                // throws ClassCastException. The sort works on the new array, not the intent's
                // list.
                Arrays.sort(extensions);
                _listView.setAdapter(new BibleExtensionAdapter(this, extensions));
            } else {
                finish();
            }
        }
    }

    /**
     * Holds the sorted array as given. Rows map one-to-one to array indexes.
     */
    private static class BibleExtensionAdapter extends BaseAdapter
    {
        final Context _context;
        final BibleExtension[] _extensions;

        public BibleExtensionAdapter(Context context, final BibleExtension[] extensions)
        {
            _context = context;
            _extensions = extensions;
        }

        /**
         * How many items are in the data set represented by this Adapter.
         *
         * @return Count of items.
         */
        @Override
        public int getCount()
        {
            return _extensions.length;
        }

        /**
         * Get the data item associated with the specified position in the data set.
         *
         * @param position Position of the item whose data we want within the adapter's
         *                 data set.
         * @return The data at the specified position.
         */
        @Override
        public Object getItem(int position)
        {
            return _extensions[position];
        }

        /**
         * Get the row id associated with the specified position in the list.
         *
         * @param position The position of the item within the adapter's data set whose row id we want.
         * @return The id of the item at the specified position.
         */
        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions. That works because the array never changes after
            // construction.
            return position;
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         * You can either create a View manually or inflate it from an XML layout file.
         * When the View is inflated, the parent View (GridView, ListView...) will apply
         * layout parameters defined in the cell's layout file.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check
         *                    that this view is non-null and of an appropriate type before
         *                    using. If it is not possible to convert this view to display
         *                    the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Rows are recycled, so every field below must be set on each call. That includes
            // clearing the links, which the else branch does.
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.bible_extension_list_item, parent, false);
            }

            BibleExtension item = _extensions[position];

            FSImageView imageView = convertView.findViewById(R.id.bible_extension_image_view);
            imageView.setImageURL(item.get_imageUrl());

            TextView titleView = (TextView) convertView.findViewById(R.id.bible_extensions_title);
            titleView.setText(item.get_title());

            TextView descriptionView = (TextView) convertView.findViewById(R.id.bible_extensions_description);
            descriptionView.setText(item.get_description());

            TextView linkView = (TextView) convertView.findViewById(R.id.bible_extensions_bible_links);
            if (item.get_bibleLocations() != null)
            {
                // Semicolon-separated locations become a comma list, and a colon right before a
                // separator is dropped. For example, "Gen 1:;Exo 2:3" becomes "Gen 1:, Exo 2:3"
                // and then "Gen 1, Exo 2:3". A trailing colon at the very end stays.
                String links = item.get_bibleLocations().replace(";", ", ");
                links = links.replace(":,", ",");
                linkView.setText(links);
            }
            else
            {
                // clear text left over from a recycled row
                linkView.setText("");
            }

            // The listener reads the item from the view's tag rather than a captured index. Tag
            // and listener are both reset on every bind, so a recycled row opens its current item.
            convertView.setTag(_extensions[position]);

            convertView.setOnClickListener(view ->
            {
                BibleExtension extension = ((BibleExtension)view.getTag());
                if (extension != null)
                {
                    // Items the resource manager claims are opened by get_itemID. All others are
                    // opened by get_id through the extension manager.
                    if (ResourceManager.manager().handlesBibleExtension(extension))
                        ResourceManager.manager().handleResourceClicked(extension.get_itemID(), _context);
                    else
                        BibleExtensionManager.manager().handleExtensionClicked(extension.get_id(), _context);
                }
            });

            return convertView;
        }
    }
}
