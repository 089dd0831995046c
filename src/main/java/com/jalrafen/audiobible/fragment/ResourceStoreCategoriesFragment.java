/*
 * Shows a resource store screen as a vertical list of category rows, each holding a horizontal
 * strip of resources, optionally preceded by a randomly chosen featured resource. Fragment
 * arguments pick one of three modes: the full store (position row, "All" row, each catalog
 * category and the featured header), purchases only, or content related to a Bible position, where
 * category names are gathered from the resources for that position. load builds the category list
 * and a fresh CategoriesAdapter, and binding each row queries ResourceManager again and filters
 * through isPurchased and isRelated. Tapping the featured item or a strip item opens the details
 * activity, while a row's more button opens the category items activity with the same mode flags.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Acts as the updater handed to its ResourceActivityHelper, so onLoad rebuilds the list; the other
 * update callbacks do nothing here.
 */
public class ResourceStoreCategoriesFragment extends Fragment implements IResourceUpdater {

    /**
     * Argument keys read in onViewCreated; the position is read back with getParcelable, so it
     * must be stored as a parcelable BiblePosition.
     */
    public static final String ARGS_POSITION = "position";
    public static final String ARGS_SHOW_PURCHASES_ONLY = "showPurchasesOnly";
    public static final String ARGS_SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";

    /**
     * Both sentinel ids are negative, so they can never equal a real category id, which is always
     * a zero-based index; hasPurchasedResources, showCategory and bindCategoryViewHolder branch on
     * them.
     */
    private final int CATEGORY_POSITION_ID = -1;
    private final int CATEGORY_ALL_ID = -2;
    /**
     * Stays null when no arguments were passed; getAllCategories then skips the position row.
     */
    private BiblePosition _currentPosition;
    private RecyclerView _categoriesRecyclerView;
    private boolean _showPurchasesOnly;
    private boolean _showRelatedContentOnly;
    private ResourceActivityHelper _helper;

    public ResourceStoreCategoriesFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resource_store_categories, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created before load and kept until onDestroy; it receives this fragment as the updater
        // that later gets onLoad.
        _helper = new ResourceActivityHelper(this, getContext());

        BillingManager billingManager = Managers.get(BillingManager.class);
        // Prices are refreshed each time the view is created; the featured header later takes its
        // price from the product BillingManager returns.
        billingManager.refreshPrices(false);

        Bundle arguments = getArguments();

        // Without arguments the fields keep their defaults, a null position and both flags false,
        // which is the full store mode.
        if (arguments != null) {
            _currentPosition = arguments.getParcelable(ARGS_POSITION);
            _showPurchasesOnly = arguments.getBoolean(ARGS_SHOW_PURCHASES_ONLY, false);
            _showRelatedContentOnly = arguments.getBoolean(ARGS_SHOW_RELATED_CONTENT_ONLY, false);
        }

        _categoriesRecyclerView = view.findViewById(R.id.resource_categories_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        _categoriesRecyclerView.setLayoutManager(layoutManager);

        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null check and reset make onDestroy harmless when the view was never created and
        // stop the helper only once.
        if (_helper != null) {
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoad() {
        // onLoad can arrive while the hosting activity is finishing or detached; the rebuild is
        // skipped in that case.
        if (getActivity() != null && !getActivity().isFinishing()) {
            load();
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onAudioServiceConnected() {
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID) {
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error) {
    }

    /**
     * Each call builds a new category list and a new adapter and swaps it in, instead of updating
     * the previous adapter.
     */
    private void load() {
        // Related mode lists only categories found on the resources for the current position; the
        // other two modes list the catalog categories.
        ArrayList<DisplayCategory> displayCategories = _showRelatedContentOnly ? getRelatedCategories() : getAllCategories();
        CategoriesAdapter adapter = new CategoriesAdapter(getContext(), displayCategories, _showPurchasesOnly, _showRelatedContentOnly);

        adapter.setOnCategoryClickListener(this::showCategory);
        adapter.setOnResourceClickListener(this::showResource);

        // The featured header appears only in the full store mode and only when a random resource
        // exists; otherwise adapter position 0 is a category row.
        if (!_showPurchasesOnly && !_showRelatedContentOnly) {
            ExternalResource randomResource = getRandomResource();

            if (randomResource != null) {
                adapter.setHeaderResource(randomResource);
            }
        }

        _categoriesRecyclerView.setAdapter(adapter);
    }

    /**
     * Picks uniformly with a fresh Random, so an array of 5 gives an index from 0 to 4; returns
     * null when ResourceManager is missing or has no resources.
     */
    private ExternalResource getRandomResource() {
        ExternalResource randomResource = null;
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        if (resourceManager != null) {
            ExternalResource[] allResources = resourceManager.getAllResources();

            if (allResources.length > 0) {
                randomResource = allResources[new Random().nextInt(allResources.length)];
            }
        }

        return randomResource;
    }

    /**
     * Collects the distinct non-empty category names on the resources for _currentPosition, sorted
     * by String.compareTo, which is case-sensitive, and uses each name's sorted index as its id.
     * Example: resources tagged {"Notes","Maps"} and {"Maps"} yield "Maps" with id 0 and "Notes"
     * with id 1. In purchases-only mode a name is kept only when one of its resources is purchased
     * and also related to the position.
     */
    private ArrayList<DisplayCategory> getRelatedCategories() {
        ArrayList<DisplayCategory> categories = new ArrayList<>();
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // The SortedList serves only for ordering and lookup; its callbacks are empty because
        // nothing is bound to it.
        SortedList<String> sortedCategories = new SortedList<>(String.class, new SortedList.BatchedCallback<String>(new SortedList.Callback<String>() {
            @Override
            public int compare(String item1, String item2) {
                return item1.compareTo(item2);
            }

            @Override
            public boolean areContentsTheSame(String oldItem, String newItem) {
                return oldItem.equals(newItem);
            }

            @Override
            public boolean areItemsTheSame(String item1, String item2) {
                return areContentsTheSame(item1, item2);
            }

            @Override
            public void onChanged(int position, int count) {
            }

            @Override
            public void onInserted(int position, int count) {
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
            }

            @Override
            public void onRemoved(int position, int count) {
            }
        }));

        for (ExternalResource resource : resourceManager.getResourcesForPosition(_currentPosition)) {
            for (String categoryName : resource.getCategories()) {
                // indexOf gives -1 for an absent name, so each name is added once; null and empty
                // names are dropped.
                if (categoryName != null && categoryName.length() > 0 && sortedCategories.indexOf(categoryName) == -1) {
                    sortedCategories.add(categoryName);
                }
            }
        }

        for (int index = 0; index < sortedCategories.size(); index++) {
            // The index is the sorted position before purchase filtering, so the kept ids can have
            // gaps.
            DisplayCategory displayCategory = new DisplayCategory(sortedCategories.get(index), index, _currentPosition);

            if (!_showPurchasesOnly || hasPurchasedResources(displayCategory, true)) {
                categories.add(displayCategory);
            }
        }

        return categories;
    }

    /**
     * Rows come in this order: the current position, "All", then each catalog category. In
     * purchases-only mode the position row is never added and every other row needs at least one
     * purchased resource.
     */
    private ArrayList<DisplayCategory> getAllCategories() {
        BibleExtensionManager bibleExtensionManager = BibleExtensionManager.manager();
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        ArrayList<DisplayCategory> categories = new ArrayList<>();
        // Counts every catalog category, including ones the purchase filter skips, so an id is the
        // category's index in getResourceCategories; with categories A, B, C and B skipped, the
        // ids kept are 0 and 2.
        int categoryIndex = 0;

        if (resourceManager == null) {
            return categories;
        }

        // The position row needs a non-null, non-empty position for which BibleExtensionManager
        // reports available content.
        if (!_showPurchasesOnly && _currentPosition != null && !_currentPosition.isEmpty() && bibleExtensionManager.isContentAvailableForPosition(_currentPosition)) {
            categories.add(new DisplayCategory(_currentPosition.toFormalName(), CATEGORY_POSITION_ID, _currentPosition));
        }

        DisplayCategory displayCategory = new DisplayCategory(getString(R.string.all), CATEGORY_ALL_ID);

        if (!_showPurchasesOnly || hasPurchasedResources(displayCategory, false)) {
            categories.add(displayCategory);
        }

        if (resourceManager.getResourceCategories() != null) {
            for (Category category : resourceManager.getResourceCategories()) {
                displayCategory = new DisplayCategory(category.getName(), categoryIndex);

                if (!_showPurchasesOnly || hasPurchasedResources(displayCategory, false)) {
                    categories.add(displayCategory);
                }

                // Incremented outside the filter so a skipped category still uses up its index.
                ++categoryIndex;
            }
        }

        return categories;
    }

    private void refresh() {
        if (_categoriesRecyclerView.getAdapter() != null) {
            _categoriesRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Returns true at the first purchased resource found. The "All" row checks every resource and
     * any other row looks resources up by its title. With filterByPosition a resource must also be
     * related to the row's Bible position. A missing manager or a null array gives false.
     */
    private boolean hasPurchasedResources(DisplayCategory displayCategory, boolean filterByPosition) {
        boolean result = false;
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        if (resourceManager != null) {
            ExternalResource[] resources = displayCategory.getId() == CATEGORY_ALL_ID ? resourceManager.getAllResources() : resourceManager.getResourcesForCategory(displayCategory.getTitle());

            if (resources != null) {
                for (ExternalResource resource : resources) {
                    if (isPurchased(resource) && (!filterByPosition || isRelated(resource, displayCategory.getBiblePosition()))) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * A resource counts as purchased when it is free and its content is downloaded, when its
     * purchase product is owned, or, failing those, when it is rentable and its rental product is
     * owned or rented. Example: a free resource with downloaded content returns true without any
     * product; a paid, non-rentable resource with no product returns false.
     */
    private boolean isPurchased(ExternalResource resource) {
        boolean isPurchased = false;
        BillingManager billingManager = Managers.get(BillingManager.class);
        // A null content counts as not downloaded.
        boolean isDownloaded = resource.getContent() != null && resource.getContent().isDownloaded();

        if (resource.isPurchaseable() || (resource.isFree() && isDownloaded)) {
            Product item = billingManager.getItem(resource.getPurchaseSku());
            isPurchased = (item != null && item.isOwned()) || (resource.isFree() && isDownloaded);
        }

        // The rental check runs only when the purchase check failed, so an owned purchase decides
        // first.
        if (!isPurchased && resource.isRentable()) {
            Product item = billingManager.getItem(resource.getRentalSku());
            isPurchased = (item != null && (item.isOwned() || item.isRented())) || (resource.isFree() && isDownloaded);
        }

        return isPurchased;
    }

    /**
     * Related means the resource is contained in what getResourcesForPosition2 returns for that
     * position; contains compares with equals.
     */
    private boolean isRelated(ExternalResource resource, BiblePosition position) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);

        return resourceManager.getResourcesForPosition2(position).contains(resource);
    }

    /**
     * Sentinel ids map to the fixed values "all" and "position", and any other row passes its
     * title. The mode flags and current position go along so the items activity gets the same
     * filters.
     */
    private void showCategory(DisplayCategory category) {
        Intent intent = new Intent(getContext(), ResourceStoreCategoryItemsActivity.class);
        String categoryValue;

        if (category.getId() == CATEGORY_ALL_ID) {
            categoryValue = "all";
        } else if (category.getId() == CATEGORY_POSITION_ID) {
            categoryValue = "position";
        } else {
            categoryValue = category.getTitle();
        }

        intent.putExtra("resourceCategory", categoryValue);
        intent.putExtra("showRelatedContentOnly", _showRelatedContentOnly);
        intent.putExtra("showOwnedContentOnly", _showPurchasesOnly);
        intent.putExtra("relatedPosition", _currentPosition);
        startActivity(intent);
    }

    /**
     * Only the resource id is put in the intent.
     */
    private void showResource(ExternalResource resource) {
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.getId());
        startActivity(intent);
    }

    /**
     * Receives the row whose more button was tapped.
     */
    private interface OnCategoryClickListener {
        void onCategoryClick(DisplayCategory category);
    }

    /**
     * Receives the resource tapped in the header or in a strip.
     */
    private interface OnResourceClickListener {
        void onResourceClick(ExternalResource resource);
    }

    /**
     * One row to show. The id is CATEGORY_ALL_ID, CATEGORY_POSITION_ID or a zero-based index; the
     * Bible position is set for the position row and for related-mode rows and is null otherwise.
     */
    private static class DisplayCategory {
        private final String _title;
        private final int _id;
        private final BiblePosition _biblePosition;

        public DisplayCategory(String title, int id) {
            this(title, id, null);
        }

        public DisplayCategory(String title, int id, BiblePosition biblePosition) {
            _title = title;
            _id = id;
            _biblePosition = biblePosition;
        }

        public String getTitle() {
            return _title;
        }

        public int getId() {
            return _id;
        }

        public BiblePosition getBiblePosition() {
            return _biblePosition;
        }
    }

    /**
     * Views of one category row: title, more button and the horizontal strip of resources.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final Button moreButton;
        public final RecyclerView recyclerView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.resource_category_title_text_view);
            moreButton = itemView.findViewById(R.id.resource_category_more_button);
            recyclerView = itemView.findViewById(R.id.resource_category_recycler_view);
        }
    }

    /**
     * Views of the featured resource card shown above the category rows.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final FSImageView imageView;
        public final TextView titleTextView;
        public final TextView typeTextView;
        public final TextView priceTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = itemView.findViewById(R.id.resource_item_type_text_view);
            priceTextView = itemView.findViewById(R.id.resource_item_price_text_view);
        }
    }

    private static class ResourceItemViewHolder extends RecyclerView.ViewHolder {
        public final FSImageView imageView;
        public final TextView titleTextView;
        public final TextView typeTextView;

        public ResourceItemViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = itemView.findViewById(R.id.resource_item_type_text_view);
        }
    }

    /**
     * Adapter for one category's horizontal strip; the array is fixed for the adapter's life and a
     * null array shows no items.
     */
    private static class ResourceItemsAdapter extends RecyclerView.Adapter<ResourceItemViewHolder> {
        private final LayoutInflater _inflater;
        private final ExternalResource[] _resources;
        private OnResourceClickListener _resourceClickListener;

        public ResourceItemsAdapter(Context context, ExternalResource[] resources) {
            _inflater = LayoutInflater.from(context);
            _resources = resources;
        }

        public void setOnResourceClickListener(OnResourceClickListener resourceClickListener) {
            _resourceClickListener = resourceClickListener;
        }

        @NonNull
        @Override
        public ResourceItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.resource_item_small_layout, parent, false);
            ResourceItemViewHolder viewHolder = new ResourceItemViewHolder(view);

            // The listener is set once per holder and reads the resource from the view tag set on
            // each bind, so a recycled holder reports its current resource.
            viewHolder.itemView.setOnClickListener(v -> {
                if (_resourceClickListener != null && v.getTag() instanceof ExternalResource) {
                    ExternalResource resource = (ExternalResource)v.getTag();
                    _resourceClickListener.onResourceClick(resource);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceItemViewHolder holder, int position) {
            ExternalResource resource = _resources[position];

            holder.itemView.setTag(resource);
            holder.titleTextView.setText(resource.getName());

            // Artwork loads only from a web URL; otherwise the image is cleared so a recycled view
            // does not keep the previous resource's picture.
            if (resource.getArtwork() != null && NetworkUtils.isWebUrl(resource.getArtwork().getDownloadLink())) {
                holder.imageView.setImageURL(resource.getArtwork().getDownloadLink());
            } else {
                holder.imageView.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            return _resources != null ? _resources.length : 0;
        }
    }

    /**
     * Non-static so it can use the fragment's isPurchased, isRelated and sentinel ids. When a
     * header resource is set it takes position 0 and each category row moves down by one.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context _context;
        private final LayoutInflater _inflater;
        private final List<DisplayCategory> _categories;
        private final boolean _showPurchasedOnly;
        private final boolean _showRelatedContentOnly;
        /**
         * View type 0 is the header; getItemViewType returns 1 for category rows.
         */
        private final int VIEW_TYPE_HEADER = 0;
        private ExternalResource _headerResource;
        private OnCategoryClickListener _categoryClickListener;
        private OnResourceClickListener _resourceClickListener;

        public CategoriesAdapter(Context context, List<DisplayCategory> categories, boolean showPurchasedOnly, boolean showRelatedContentOnly) {
            _context = context;
            _inflater = LayoutInflater.from(context);
            _categories = categories;
            _showPurchasedOnly = showPurchasedOnly;
            _showRelatedContentOnly = showRelatedContentOnly;
        }

        public void setOnCategoryClickListener(OnCategoryClickListener categoryClickListener) {
            _categoryClickListener = categoryClickListener;
        }

        public void setOnResourceClickListener(OnResourceClickListener resourceClickListener) {
            _resourceClickListener = resourceClickListener;
        }

        /**
         * Item count and view types depend on this value and no change is notified, so it has to
         * be set before the adapter is attached, as load does.
         */
        public void setHeaderResource(ExternalResource headerResource) {
            _headerResource = headerResource;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_TYPE_HEADER) {
                viewHolder = createHeaderViewHolder(parent);
            } else {
                viewHolder = createCategoryViewHolder(parent);
            }

            return viewHolder;
        }

        private HeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
            View headerView = _inflater.inflate(R.layout.resource_feature_item_layout, parent, false);
            HeaderViewHolder viewHolder = new HeaderViewHolder(headerView);

            viewHolder.itemView.setOnClickListener(v -> {
                if (_headerResource != null && _resourceClickListener != null) {
                    _resourceClickListener.onResourceClick(_headerResource);
                }
            });

            return viewHolder;
        }

        private CategoryViewHolder createCategoryViewHolder(ViewGroup parent) {
            View categoryView = _inflater.inflate(R.layout.resource_category_layout, parent, false);
            CategoryViewHolder viewHolder = new CategoryViewHolder(categoryView);

            viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(_context, LinearLayoutManager.HORIZONTAL, false));

            // The tag holds the row's index into _categories, set in bindCategoryViewHolder, which
            // is not the DisplayCategory id.
            viewHolder.moreButton.setOnClickListener(v -> {
                if (_categoryClickListener != null) {
                    int categoryIndex = (int)v.getTag();
                    DisplayCategory category = _categories.get(categoryIndex);

                    _categoryClickListener.onCategoryClick(category);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof HeaderViewHolder) {
                bindHeaderViewHolder((HeaderViewHolder)viewHolder);
            } else if (viewHolder instanceof CategoryViewHolder) {
                bindCategoryViewHolder((CategoryViewHolder)viewHolder, position);
            }
        }

        private void bindHeaderViewHolder(HeaderViewHolder viewHolder) {
            // The product is looked up with the resource itself rather than a SKU.
            Product product = Managers.get(BillingManager.class).getItem(_headerResource);

            viewHolder.titleTextView.setText(_headerResource.getName());
            viewHolder.typeTextView.setText(_headerResource.getResourceType());

            // Artwork is set only when present; without it the image view keeps whatever it held.
            if (_headerResource.getArtwork() != null) {
                viewHolder.imageView.setImageURL(_headerResource.getArtwork().getDownloadLink());
            }

            // Price text is the "free" string for free resources, the purchase price for a product
            // not yet owned, and blank for owned or missing products. The free check comes first,
            // so a free resource shows free even when a product exists.
            if (_headerResource.isFree()) {
                viewHolder.priceTextView.setText(_context.getString(R.string.free));
            } else if (product != null && !product.isOwned()) {
                viewHolder.priceTextView.setText(product.getPurchasePrice());
            } else {
                viewHolder.priceTextView.setText(null);
            }
        }

        private void bindCategoryViewHolder(CategoryViewHolder viewHolder, int position) {
            // Drops the header slot to turn an adapter position into a list index; with a header,
            // position 3 reads _categories index 2.
            int categoryIndex = position - (_headerResource != null ? 1 : 0);
            ResourceManager resourceManager = Managers.get(ResourceManager.class);
            DisplayCategory category = _categories.get(categoryIndex);
            ExternalResource[] resources;

            // Related-mode rows have non-negative ids, so they take the title branch here and
            // filterResources then keeps only the related resources.
            if (category.getId() == CATEGORY_ALL_ID) {
                resources = resourceManager.getAllResources();
            } else if (category.getId() == CATEGORY_POSITION_ID) {
                resources = resourceManager.getResourcesForPosition(category.getBiblePosition());
            } else {
                resources = resourceManager.getResourcesForCategory(category.getTitle());
            }

            resources = filterResources(resources, category);

            viewHolder.titleTextView.setText(category.getTitle());
            // Stores the list index so the more button's listener, set once per holder, finds the
            // row currently bound.
            viewHolder.moreButton.setTag(categoryIndex);

            // A new strip adapter is made on each bind, and it forwards taps to this adapter's
            // resource listener.
            ResourceItemsAdapter itemsAdapter = new ResourceItemsAdapter(_context, resources);

            itemsAdapter.setOnResourceClickListener(_resourceClickListener);
            viewHolder.recyclerView.setAdapter(itemsAdapter);
        }

        /**
         * Keeps resources in source order that pass the purchases-only and related-only checks and
         * stops once ten are kept. Example: 30 resources with every third one purchased, in
         * purchases-only mode, keep the 3rd, 6th and so on, filling up at the 30th.
         */
        private ExternalResource[] filterResources(ExternalResource[] resources, DisplayCategory category) {
            ArrayList<ExternalResource> list = new ArrayList<>();

            for (ExternalResource resource : resources) {
                if ((!_showPurchasedOnly || isPurchased(resource)) && (!_showRelatedContentOnly || isRelated(resource, category.getBiblePosition()))) {
                    list.add(resource);

                    // Showing max 10 items per category
                    if (list.size() == 10) {
                        break;
                    }
                }
            }

            return list.toArray(new ExternalResource[0]);
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 && _headerResource != null ? VIEW_TYPE_HEADER : 1;
        }

        @Override
        public int getItemCount() {
            // Category count plus one for the header; a null list counts as empty.
            return (_categories != null ? _categories.size() : 0) + (_headerResource != null ? 1 : 0);
        }
    }

}
