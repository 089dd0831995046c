/*
 * Shows one category's feed as a grid: the intent carries a CategoryItem and its FeedType, a
 * parser for that type reads the category URL, and the items it returns fill the grid through
 * TvItemPresenter. Clicks open a nested category in a new instance of this activity, a news item
 * in the web browser activity, or playback for media. An empty result or a parse error shows an
 * error message whose action finishes the activity.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.widget.TvItemPresenter;

import java.util.ArrayList;

public class TvCategoryActivity extends TvBrowseActivity {
    /**
     * Intent extra keys; the category is read as a Parcelable and its type as a Serializable
     * FeedType.
     */
    public static final String CATEGORY = "category";
    public static final String CATEGORY_TYPE = "categoryType";
    private FeedType _feedType;
    private Parser _parser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFragmentClass(VerticalGridSupportFragment.class);
        CategoryItem categoryItem = getIntent().getParcelableExtra(CATEGORY);
        FeedType feedType = (FeedType)getIntent().getSerializableExtra(CATEGORY_TYPE);

        // Without both extras the grid stays empty and untitled, with no wait indicator and no
        // parse.
        if (categoryItem != null && feedType != null) {
            setTitle(categoryItem.getName());
            // Replaces the base class's default of 3 columns with 4.
            setGridColumnCount(4);
            setBackgroundImage(categoryItem.getPosterURL());
            // Shows only the overlay, with no label and a transparent background, until the parser
            // reports back.
            showWaitIndicator(null, false);

            buildRows(categoryItem, feedType);
        }
    }

    @Override
    protected void onItemClicked(Object item) {
        if (item instanceof CategoryItem) {
            Intent videoOnDemandIntent = new Intent(this, TvCategoryActivity.class);
            CategoryItem categoryItem = (CategoryItem)item;
            videoOnDemandIntent.putExtra(CATEGORY, categoryItem);

            // A sub-category's own item type wins when known; otherwise the type comes from the
            // current feed's category item type, which buildRows stored in _feedType.
            if (categoryItem.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                videoOnDemandIntent.putExtra(CATEGORY_TYPE, categoryItem.getSubCategoryItemsType());
            } else {
                videoOnDemandIntent.putExtra(CATEGORY_TYPE, _feedType.getCategoryItemType());
            }

            startActivity(videoOnDemandIntent);
        } else if (item instanceof NewsItem) {
            Intent newsIntent = new Intent(this, TvWebBrowserActivity.class);
            newsIntent.putExtra("url", ((NewsItem)item).getURL());
            startActivity(newsIntent);
        } else if (item instanceof MediaItem) {
            playMedia((MediaItem)item);
        }
    }

    private void buildRows(CategoryItem categoryItem, FeedType feedType) {
        _feedType = feedType;
        _parser = ParserFactory.create(feedType);

        _parser.parse(categoryItem.getURL(), new Parser.ParserListener() {
            @Override
            public void onError(Parser parser, String errorMsg) {
                // Callbacks can arrive after the user has left; a finishing activity skips all UI
                // work.
                if (!isFinishing()) {
                    _parser = null;
                    hideWaitIndicator();
                    showErrorMsg();
                }
            }

            @Override
            public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean fromCache) {
                // Results served from cache are ignored, so the overlay stays until the non-cached
                // completion arrives.
                if (!fromCache) {
                    if (!isFinishing()) {
                        _parser = null;
                        hideWaitIndicator();

                        if (feedItems.size() > 0) {
                            buildAdapter(feedItems);
                        } else {
                            showErrorMsg();
                        }
                    }
                }
            }
        });
    }

    private void buildAdapter(ArrayList<FeedItem> feedItems) {
        // Items are added in the order the parser returned them.
        ArrayObjectAdapter adapter =  new ArrayObjectAdapter(new TvItemPresenter());

        for (FeedItem feedItem : feedItems) {
            adapter.add(feedItem);
        }

        setAdapter(adapter);
    }

    private void showErrorMsg() {
        // Shows the feed error text with an action that closes this screen.
        showErrorMsg(getString(R.string.tv_feed_error), v -> finish());
    }
}
