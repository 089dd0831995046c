/*
 * Shows the resource store's categories as a vertical list split into sections, one section per
 * category type, each with a header and one banner row per category. onViewCreated replaces any
 * earlier ResourceActivityHelper, asks the BillingManager to refresh prices, sets up the list and
 * calls load, which rebuilds the whole adapter from ResourceManager. onLoad repeats load while the
 * host activity is alive. Tapping a banner opens the item details screen for a series alias, or
 * the category items screen for an ordinary category. The helper is stopped and dropped in
 * onDestroy.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreCategoryItemsActivity;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;
import java.util.Map;

/*
    This fragment only handles showing categories.  It does NOT handle showing items in a category.  The category detail activity does that.
 */
public class ResourceStoreCategoriesOnlyFragment extends Fragment implements IResourceUpdater
{
    /**
     * Set in onViewCreated before load runs, because load installs a new adapter on it each time.
     */
    private RecyclerView _categoriesRecyclerView;
    /**
     * Registers this fragment for resource callbacks; at most one is kept, since a new one is
     * created only after the old one is stopped, and onDestroy stops and clears it.
     */
    private ResourceActivityHelper _helper;

    public ResourceStoreCategoriesOnlyFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resource_store_categories, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated can run again when the view is recreated while the fragment instance
        // survives, so an older helper is stopped before it is replaced.
        if (_helper != null)
        {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getContext());
        BillingManager billingManager = Managers.get(BillingManager.class);
        billingManager.refreshPrices(false);

        _categoriesRecyclerView = view.findViewById(R.id.resource_categories_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        _categoriesRecyclerView.setLayoutManager(linearLayoutManager);

        load();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (_helper != null)
        {
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource)
    {
    }
    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String download)
    {
    }
    @Override
    public void onAudioServiceConnected()
    {
    }
    @Override
    public void onAudioCommand(String command, String category, String subcategory, String id)
    {
    }

    @Override
    public void onRefresh()
    {
    }

    /**
     * Reloads only while a host activity exists and is not finishing, because load touches the
     * view and the activity; the other IResourceUpdater callbacks do nothing here.
     */
    @Override
    public void onLoad()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            load();
        }
    }

    /**
     * Builds a fresh adapter by walking the type names in the order given by
     * getResourceCategoryTypeDisplayOrder. A type with no list in the grouped map is skipped
     * rather than given an empty section. For example, an order of A, B, C with only A and C in
     * the map yields two sections, A then C, each holding its categories in list order.
     */
    private void load()
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        Map<String,List<Category>> categoriesByType = resourceManager.getResourceCategoriesGroupedByType();
        String[] categoryTypeDisplayOrder = resourceManager.getResourceCategoryTypeDisplayOrder(categoriesByType);
        SectionedRecyclerViewAdapter sectionAdapter = new SectionedRecyclerViewAdapter();

        for (String categoryTypeName : categoryTypeDisplayOrder)
        {
            List<Category> categoryList = categoriesByType.get(categoryTypeName);
            if (categoryList != null)
            {
                Category[] categories = categoryList.toArray(new Category[]{});
                CategorySection categorySection = new CategorySection(categoryTypeName, categories);
                sectionAdapter.addSection(categorySection);
            }
        }

        _categoriesRecyclerView.setAdapter(sectionAdapter);
    }

    /**
     * Only the category's name travels in the intent, under the resourceCategory extra, not the
     * Category object itself.
     */
    private void showCategory(Category category)
    {
        // Show the details for the given category
        Intent intent = new Intent(getContext(), ResourceStoreCategoryItemsActivity.class);
        intent.putExtra("resourceCategory", category.getName());
        startActivity(intent);
    }

    /**
     * The SKU is sent as resourceID, the same extra the items fragment uses when it opens a single
     * resource.
     */
    private void showSeries(String sku)
    {
        // Show the details for the given series
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", sku);
        startActivity(intent);
    }

    /**
     * One section per category type: the header shows the type name and each content row shows one
     * category's banner. It is an inner class so its rows can call the fragment's showSeries and
     * showCategory.
     */
    class CategorySection extends StatelessSection
    {
        private final String _title;
        private final Category[] _categories;

        // Constructor
        public CategorySection(String title, Category[] categories)
        {
            super(SectionParameters.builder()
                .itemResourceId(R.layout.resource_category_banner_layout)
                .headerResourceId(R.layout.resource_category_header)
                .build());

            _title = title;
            _categories = categories;
        }

        @Override
        public int getContentItemsTotal()
        {
            return _categories.length;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view)
        {
            return new CategoryBannerViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
        {
            CategoryBannerViewHolder bannerViewHolder = (CategoryBannerViewHolder) viewHolder;
            // The listener reads the category from the view tag at click time instead of capturing
            // it, so a recycled row always opens the category it was last bound to; a row without
            // a Category tag ignores the tap.
            bannerViewHolder.itemView.setOnClickListener(view -> {
                Object tag = view.getTag();
                if (tag instanceof Category)
                {
                    Category category = (Category) tag;
                    // A series-alias category skips the category list and goes straight to the
                    // details of the series it aliases, using its alias SKU.
                    if (category.isSeriesAlias())
                        showSeries(category.getSerialAliasSku());
                    else
                        showCategory(category);
                }
            });

            Category category = _categories[position];
            bannerViewHolder._category = category;

            // Clears the image a recycled row showed before, so the old banner doesn't stay
            // visible while the new URL loads.
            bannerViewHolder.imageView.setImageDrawable(null);
            bannerViewHolder.imageView.setImageURL(category.getBannerURL());

            // The type is added in parentheses only when it is non-empty. For example, name Psalms
            // with type Audio shows as Psalms (Audio), while a null or empty type shows just
            // Psalms.
            String categoryName = category.getType() != null && !category.getType().isEmpty() ? String.format("%s (%s)", category.getName(), category.getType()) : category.getName();
            bannerViewHolder.textView.setText(categoryName);

            // This tag is what the click listener set above reads when the row is tapped.
            bannerViewHolder.itemView.setTag(category);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view)
        {
            return new CategoryHeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder)
        {
            CategoryHeaderViewHolder titleHeaderViewHolder = (CategoryHeaderViewHolder) viewHolder;
            
            titleHeaderViewHolder._sectionTitle.setText(_title);
        }
    }

    /**
     * Non-static so the constructor can reach the fragment's getResources() for the header
     * background colour.
     */
    private class CategoryHeaderViewHolder extends RecyclerView.ViewHolder
    {
        final private TextView _sectionTitle;

        CategoryHeaderViewHolder(View view)
        {
            super(view);
            view.setBackgroundColor(getResources().getColor(R.color.app_bar_color, null));
            _sectionTitle = view.findViewById(R.id.categorySectionTitle);
        }
    }

    /**
     * Holds the banner image and caption views for one category row, looked up once for each
     * inflated view.
     */
    private static class CategoryBannerViewHolder extends RecyclerView.ViewHolder
    {
        public final FSImageView imageView;
        public final TextView textView;

        // property to hold our category
        public Category _category;

        public CategoryBannerViewHolder(View view)
        {
            super(view);
            imageView = view.findViewById(R.id.resource_category_banner_image_view);
            textView = view.findViewById(R.id.resource_category_banner_text_view);
        }
    }
}
