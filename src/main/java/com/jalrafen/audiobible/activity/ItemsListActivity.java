/*
 * Shows a feed's items in a fragment, choosing the fragment class from the feed type and an
 * optional style. onCreate reads the feed, title, type, style and readability flag from intent
 * extras and pushes the first fragment without animation. The public push overload adds further
 * feeds with animation and no style.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.fragment.ItemsListCategoriesFragment;
import com.jalrafen.audiobible.fragment.ItemsListFragment;
import com.jalrafen.audiobible.fragment.StackedItemsListFragment;

public class ItemsListActivity extends BaseFragmentActivity
{
    /**
     * Keys for the intent extras that onCreate reads; TYPE holds a serialized FeedType.
     */
    public static final String FEED = "feed";
    public static final String TITLE = "title";
    public static final String TYPE = "type";
    public static final String STYLE = "style";
    public static final String USE_READABILITY = "readability";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(!isFinishing())
        {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);
            Intent passedInIntent = getIntent();
            setTitle(passedInIntent.getStringExtra(TITLE));
            // Pushes only on a fresh start, so a recreation does not push the initial feed a
            // second time.
            if (savedInstanceState == null) {
                push(passedInIntent.getStringExtra(FEED), "", (FeedType) passedInIntent.getSerializableExtra(TYPE), passedInIntent.getStringExtra(STYLE), passedInIntent.getBooleanExtra(USE_READABILITY, false), false);
            }
        }
    }

    public void push(String url, String title, FeedType type, boolean useReadability)
    {
        push(url, title, type, useReadability, true);
    }

    private void push(String url, String title, FeedType type, boolean useReadability, boolean animated)
    {
        push(url, title, type, null, useReadability, animated);
    }

    /**
     * A null or empty url pushes nothing. The "feed", "feedType" and "readability" arguments are
     * handed to the chosen fragment.
     */
    private void push(String url, String title, FeedType type, String style, boolean useReadability, boolean animated)
    {
        if (!TextUtils.isEmpty(url))
        {
            Fragment f = getFragment(type, style);
            Bundle args = new Bundle();
            args.putString("feed", url);
            args.putSerializable("feedType", type);
            args.putBoolean("readability", useReadability);

            if (type != FeedType.MEDIA_VIDEO)
            {
                FeedType categoryType = FeedType.NEWS_CATEGORY;
            }

            f.setArguments(args);
            push(f, title, animated);
        }
    }

    /**
     * For category types, a "stacked" style (any case) picks the stacked list and any other style,
     * including null, picks the categories list. Other types get the plain list. A null feedType
     * throws here.
     */
    private Fragment getFragment(FeedType feedType, String style)
    {
        Fragment itemsFrag;
        if (feedType.isCategoryType())
        {
            if (style == null || !style.equalsIgnoreCase("stacked"))
            {
                itemsFrag = new ItemsListCategoriesFragment();
            }
            else
            {
                itemsFrag = new StackedItemsListFragment();
            }
        }
        else
        {
            itemsFrag = new ItemsListFragment();
        }
        return itemsFrag;
    }
}
