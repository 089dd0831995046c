/*
 * Shows category feed items in a RecyclerView grid, either as one flat run of cells or as sections
 * where a title row precedes each group of subcategories. createAdapter picks the mode from the
 * first item: if it has a subcategory list, each top-level category becomes a header string
 * followed by its subcategories in one mixed list. setAdapter then builds a GridLayoutManager
 * whose SpanLookup asks the adapter for each position's view type, so headers fill a whole row.
 * Taps on enabled cells travel from the adapter through its listener to push with the tapped
 * CategoryItem.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment to display a grid of CategoryItems, optionally grouped into sections.
 */
public class ItemsListCategoriesFragment
        extends ItemsListAbsFragment
        implements Parser.ParserListener
{
    /**
     * Serves both row layouts: card layouts fill contentView, imageView and textView, while the
     * section header layout has no card text view.
     */
    private static class CategoryViewHolder
            extends RecyclerView.ViewHolder
    {
        public final View       contentView;
        public final FSImageView    imageView;
        public TextView         textView;
        public View             dividerView;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.items_list_category_card_content_view);
            imageView = itemView.findViewById(R.id.items_list_category_card_image_view);
            textView = itemView.findViewById(R.id.items_list_category_card_text_view);
            // A missing card text view marks the header layout, so textView falls back to the
            // header's title and dividerView is found only here; for cards dividerView stays null.
            if (textView == null) {
                textView = itemView.findViewById(R.id.list_section_header_text_view);
                dividerView = itemView.findViewById(R.id.list_section_header_divider);
            }
        }
    }

    /**
     * Section headers span the full row; everything else takes one column.
     */
    private static class SpanLookup
            extends GridLayoutManager.SpanSizeLookup
    {
        private final CategoriesAdapter     _adapter;

        int                                 _maxSpan;

        public SpanLookup(CategoriesAdapter adapter, int maxSpan) {
            super();

            _adapter = adapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {
            // With a single column there is nothing to widen, so every position takes span 1; with
            // more, a header (view type 0) takes them all. For example, maxSpan 3 gives headers
            // span 3 and cells span 1.
            if (_maxSpan > 1) {
                if (_adapter.getItemViewType(position) == 0)
                    return _maxSpan;
            }
            return 1;
        }

        public void setMaxSpan(int maxSpan) {
            _maxSpan = maxSpan;
        }
    }

    private static class CategoriesAdapter
            extends RecyclerView.Adapter<CategoryViewHolder>
            implements View.OnClickListener
    {
        public interface OnItemClickListener {
            void    onItemClick(int viewId, int position, CategoryItem item);
        }

        public static final int             VIEW_TYPE_HEADER = 0;   // header
        public static final int             VIEW_TYPE_ITEM = 1;     // standard cell
        public static final int             VIEW_TYPE_ITEM_LARGE = 2;   // items with AlwaysShowTitle == TRUE

        private final LayoutInflater        _inflater;
        /**
         * Holds the display order: String entries are section titles and CategoryItem entries are
         * cells, and getItemViewType tells them apart by type.
         */
        private final ArrayList<Object>     _items = new ArrayList<>();
        private final FeedType              _feedType;
        private final boolean               _displayAsNewStyleCategory;

        private OnItemClickListener         _itemClickListener;

        public CategoriesAdapter(Context context, FeedType feedType, boolean displayAsNewStyleCategory) {
            super();

            _inflater = LayoutInflater.from(context);
            _feedType = feedType;
            _displayAsNewStyleCategory = displayAsNewStyleCategory;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _itemClickListener = listener;
        }

        /**
         * Appends after whatever is already present without notifying observers, so the create
         * methods below fill the adapter before it is attached; sections come from alternating
         * addSectionHeader and addCategories.
         */
        public void addCategories(ArrayList<CategoryItem> items) {
            _items.addAll(items);
        }

        public void addSectionHeader(String sectionTitle) {
            _items.add(sectionTitle);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;

            if (viewType == VIEW_TYPE_HEADER) {
                view = _inflater.inflate(R.layout.list_section_header, parent, false);
            }
            else if (viewType == VIEW_TYPE_ITEM) {
                view = _inflater.inflate(R.layout.card_items_list_category, parent, false);

                float           aspectRatio;

                // New-style and schedule categories use a wide 2.8 banner card (width over
                // height); all other standard cells use 4:3.
                if (_displayAsNewStyleCategory || _feedType == FeedType.SCHEDULE_CATEGORY) {
                    aspectRatio = 2.8f;     // card aspect (w/h) -- 560w x 200h
                }
                else {
                    aspectRatio = 4.0f / 3.0f;
                }
                ((AspectRatioCardView) view).setAspectRatio(aspectRatio);
            }
            else {
                // Large cells use their own layout at 6:7, slightly taller than wide.
                view = _inflater.inflate(R.layout.card_items_list_category_large, parent, false);

                float           aspectRatio = 6.0f / 7.0f;
                ((AspectRatioCardView) view).setAspectRatio(aspectRatio);
            }

            CategoryViewHolder      holder = new CategoryViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {

            int         viewType = getItemViewType(position);

            if (viewType == VIEW_TYPE_HEADER) {
                String      sectionTitle = (String) _items.get(position);
                holder.textView.setText(sectionTitle);
                holder.dividerView.setVisibility((position != 0) ? View.VISIBLE : View.GONE);   // no divider above the first section header
            }
            else {
                CategoryItem    item = (CategoryItem) _items.get(position);
                holder.textView.setText(item.getName());
                // The tag carries the item to onClick, which reads it back from the view instead
                // of using a position.
                holder.itemView.setTag(item);
                // Clearing first keeps a recycled holder from showing the previous item's image
                // when this item has none.
                holder.imageView.setImageDrawable(null);

                // Must match the check in onCreateViewHolder, so the banner style cells lose the
                // card background and shadow.
                if (_displayAsNewStyleCategory || _feedType == FeedType.SCHEDULE_CATEGORY) {
                    ((AspectRatioCardView) holder.itemView).setCardBackgroundColor(Color.TRANSPARENT);
                    ((AspectRatioCardView) holder.itemView).setCardElevation(0.0f);
                }

                String      imageURL = getAppropriateImage(item);
                if (!TextUtils.isEmpty(imageURL)) {
                    Uri uri = Uri.parse(imageURL);

                    holder.imageView.setImageURI(uri, null);

                    // Only standard cells hide the title when an image exists; the else branch
                    // makes it visible again because holders are reused.
                    if (viewType == VIEW_TYPE_ITEM)
                        holder.textView.setVisibility(View.GONE);       // hide the text title

                }
                else
                    holder.textView.setVisibility(View.VISIBLE);

                // Disabled items are drawn at a quarter opacity and get no click listener, so
                // tapping them does nothing.
                if (item.getEnabled()) {
                    holder.itemView.setAlpha(1.0f);
                    holder.itemView.setOnClickListener(this);
                }
                else {
                    holder.itemView.setAlpha(0.25f);
                    holder.itemView.setOnClickListener(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Object      item = _items.get(position);

            //  string item = section header
            //  categoryItem = categories item

            if (item instanceof CategoryItem) {
                // Schedule feeds never use large cells; other feeds use them when the item's
                // AlwaysShowTitle flag is set.
                return (useLargeCell((CategoryItem) item)) ? VIEW_TYPE_ITEM_LARGE : VIEW_TYPE_ITEM;
            }
            else
                return VIEW_TYPE_HEADER;
        }

        @Override
        public void onClick(View v) {
            // v is the bound item view, so the id passed on is that view's id and the item is the
            // one stored in its tag during binding.
            notifyClick(v.getId(), (CategoryItem) v.getTag());
        }

        private void notifyClick(int id, CategoryItem item) {
            // The position is the first index in _items equal to the item, counting header
            // strings, so it is an adapter position rather than an index within a section.
            if (_itemClickListener != null)
                _itemClickListener.onItemClick(id, _items.indexOf(item), item);
        }

        private boolean     useLargeCell(CategoryItem item) {

            if (_feedType != FeedType.SCHEDULE_CATEGORY) {
                return item.getAlwaysShowTitle();
            }
            return false;
        }

        private String      getAppropriateImage(CategoryItem item) {

            // In dark mode the dark image wins when present; otherwise the light image, and only
            // when that is null, the generic image URL.
            if (DeviceUtils.isDarkMode() && item.getDarkImageURL() != null)
                return item.getDarkImageURL();
            else if (item.getLightImageURL() != null)
                return item.getLightImageURL();
            else
                return item.getImageURL();
        }
    }

    //region Base class methods

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FeedItem> items) {

        // Only the first item decides the mode: a subcategory list there makes the whole feed
        // sectioned, otherwise it is flat; an empty list gets the flat adapter with no cells.
        CategoryItem        firstItem = (items.size() > 0) ? (CategoryItem) items.get(0) : null;
        CategoriesAdapter   adapter = (firstItem != null && firstItem.getSubCategories() != null)
                                    ? createMultiSectionAdapter(items) : createSingleSectionAdapter(items);

        // Every tap, whatever the view id or position, opens the tapped category through push.
        adapter.setOnItemClickListener((viewId, position, item) -> push(item));

        return adapter;
    }

    @Override
    protected void setAdapter(RecyclerView.Adapter<?> adapter) {

        int     spanCount;

        // New-style categories stack one per row; schedule feeds use the card column count and
        // other feeds the categories column count from resources.
        if (displayAsNewStyleCategory()) {
            spanCount = 1;
        }
        else {
            spanCount = (getFeedType() == FeedType.SCHEDULE_CATEGORY)
                    ? requireActivity().getResources().getInteger(R.integer.card_column_count)
                    : requireActivity().getResources().getInteger(R.integer.items_list_categories_column_count);
        }

        GridLayoutManager   layoutManager = new GridLayoutManager(getActivity(), spanCount);
        // The same spanCount goes to SpanLookup so a header spans exactly the grid width; the cast
        // requires the adapter from createAdapter in this class.
        layoutManager.setSpanSizeLookup(new SpanLookup((CategoriesAdapter) adapter, spanCount));
        setLayoutManager(layoutManager);
        super.setAdapter(adapter);
    }
    //endregion

    //region Parser.ParserListener interface

    @Override
    public void onError(Parser feed, String message) {
    }

    //endregion

    //region Private methods

    private CategoriesAdapter   createMultiSectionAdapter(ArrayList<FeedItem> items) {

        CategoriesAdapter       adapter = new CategoriesAdapter(getActivity(), getFeedType(), displayAsNewStyleCategory());

        // Each category with a subcategory list becomes a header titled with its name, followed by
        // its subcategories; categories with a null list and non-category items add nothing.
        for (FeedItem feedItem : items) {
            if (feedItem instanceof CategoryItem) {
                CategoryItem    item = (CategoryItem) feedItem;
                ArrayList<CategoryItem> subcategories = item.getSubCategories();

                if (subcategories != null) {
                    adapter.addSectionHeader(item.getName());
                    adapter.addCategories(subcategories);
                }
            }
        }

        return adapter;
    }

    private CategoriesAdapter   createSingleSectionAdapter(ArrayList<FeedItem> items) {

        CategoriesAdapter       adapter = new CategoriesAdapter(getActivity(), getFeedType(), displayAsNewStyleCategory());
        // Every item must be a CategoryItem or the cast throws ClassCastException.
        // Collections2.transform returns a lazy view, so the casts run when the view is copied
        // into the new ArrayList below.
        Collection<CategoryItem>    categoryItems = Collections2.transform(items, (Function<FeedItem, CategoryItem>) feedItem -> {

            return (CategoryItem) feedItem;
        });

        adapter.addCategories(new ArrayList<>(categoryItems));

        return adapter;
    }

    //endregion
}
