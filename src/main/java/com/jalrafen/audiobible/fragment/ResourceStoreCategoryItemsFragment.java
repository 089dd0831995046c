/*
 * Shows a grid of store resources: one category, all resources, or those for a Bible position,
 * optionally narrowed to owned items or to items related to a position. Fragment arguments, read
 * in onViewCreated, choose the mode, title and filters, and can pop up a message dialog. load then
 * queries ResourceManager, filters the results and installs an adapter that shows name, type,
 * artwork and a price label from BillingManager. onResume and audio commands only rebind the
 * existing adapter, while onLoad rebuilds it. Tapping a card opens the item details screen for
 * that resource's ID.
 */
package com.jalrafen.audiobible.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.ResourceStoreItemDetailsActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    This fragment only handles showing items in a category.
 */
public class ResourceStoreCategoryItemsFragment extends Fragment implements IResourceUpdater
{
    /**
     * Argument keys that callers put in the fragment's Bundle. The category value may be a
     * category name, the word all or the word position; load compares it case-insensitively.
     */
    public static final String ARGS_RESOURCE_CATEGORY = "resourceCategory";
    public static final String ARGS_SHOW_RELATED_CONTENT_ONLY = "showRelatedContentOnly";
    public static final String ARGS_RELATED_POSITION = "relatedPosition";
    public static final String ARGS_SHOW_OWNED_CONTENT_ONLY = "showOwnedContentOnly";
    public static final String ARGS_HIDE_PRICES = "hidePricesAndRegisterSelection";
    public static final String ARGS_TITLE = "title";
    public static final String ARGS_MSG = "message";

    private RecyclerView _recyclerView;
    /**
     * Created in onViewCreated only if absent, started in onStart, and stopped and cleared in
     * onDestroy.
     */
    private ResourceActivityHelper _helper;
    private String _resourceCategory;
    /**
     * Both filters can apply at once in load; a resource must pass each one that is enabled.
     */
    private boolean _showRelatedContentOnly;
    private boolean _showOwnedContentOnly;
    /**
     * Used by the position mode and the related filter; when it is null or empty, the related
     * filter is switched off.
     */
    private BiblePosition _relatedPosition;
    private String _title;
    private Logger _logger;

    /**
     * Creates the logger on first use, keyed by the runtime class so a subclass logs under its own
     * name.
     */
    protected Logger getLogger()
    {
        if (_logger == null)
            _logger = LoggerFactory.getLogger(this.getClass());

        return _logger;
    }

    public ResourceStoreCategoryItemsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_resource_store_category_items, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (_helper == null)
            _helper = new ResourceActivityHelper(this, getContext());

        // Initialize our recyclerview and set the number of columns the items should show
        _recyclerView = requireView().findViewById(R.id.resource_category_items_recycler_view);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.card_column_count));
        _recyclerView.setLayoutManager(gridLayoutManager);

        Bundle args = getArguments();

        // If we got some passed parameters, the ones we care about are the ones indicating the category to show and
        // not to show and whether we should show all or just related items
        if (args != null)
        {
            // First check to see which category we should show
            _resourceCategory = args.getString(ARGS_RESOURCE_CATEGORY);
            // A missing or empty category falls back to all.
            if (_resourceCategory == null || _resourceCategory.length() == 0)
                _resourceCategory = "all";

            // Now check to see if we're filtering on related items, and if so, populate the position we need
            _showRelatedContentOnly = args.getBoolean(ARGS_SHOW_RELATED_CONTENT_ONLY, false);
            _relatedPosition = args.getParcelable(ARGS_RELATED_POSITION);
            // Related-only filtering needs a position to compare against, so it is turned off when
            // there is none.
            if (_relatedPosition == null || _relatedPosition.isEmpty())
                _showRelatedContentOnly = false;

            // Next check if we should filter out anything we don't already own
            _showOwnedContentOnly = args.getBoolean(ARGS_SHOW_OWNED_CONTENT_ONLY, false);

            // Check to see if we were given a message to display
            args.getBoolean(ARGS_HIDE_PRICES, false);
            _title = args.getString(ARGS_TITLE);
            String msg = args.getString(ARGS_MSG);
            // The dialog appears only for a non-empty message and uses the title argument, which
            // may be null, as its title.
            if (msg != null && msg.length() > 0)
            {
                new AlertDialog.Builder(getContext())
                        .setTitle(_title)
                        .setMessage(msg)
                        .setPositiveButton(getString(R.string.ok), null)
                        .show();
            }

            // load runs only when arguments were supplied, since it relies on _resourceCategory
            // having been set from them.
            load();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (_helper != null)
            _helper.start();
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
    public void onResume()
    {
        super.onResume();
        // onRefresh only redraws the current rows, so details that changed while the screen was
        // away, such as a price or owned state, are rebound; the resource list is not fetched
        // again.
        onRefresh(); // Refresh the adapter in case something changed
    }

    @Override
    public void onAudioServiceConnected()
    {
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
    public void onAudioCommand(String command, String category, String subcategory, String id)
    {
        refreshItems();
    }

    @Override
    public void onRefresh()
    {
        refreshItems();
    }

    /**
     * Does nothing until load has installed an adapter.
     */
    private void refreshItems()
    {
        if (_recyclerView.getAdapter() != null)
            _recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Unlike onRefresh, this fetches and filters the resources again and replaces the adapter.
     */
    @Override
    public void onLoad()
    {
        load();
    }

    /**
     * Picks the source by _resourceCategory and sets the activity title, preferring the title
     * argument. all uses every resource and falls back to the related-content string; position
     * uses the resources for _relatedPosition and falls back to its formal name, or empty text
     * without a position; anything else is treated as a category name that is also its fallback
     * title. If the query returns null, the previous adapter is left in place.
     */
    private void load()
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        ExternalResource[] resources;

        if (_resourceCategory.equalsIgnoreCase("all"))
        {
            resources = resourceManager.getAllResources();

            FragmentActivity activity = requireActivity();
            activity.setTitle(_title == null ? getString(R.string.related_content_string) : _title);
        }
        else if (_resourceCategory.equalsIgnoreCase("position"))
        {
            resources = resourceManager.getResourcesForPosition(_relatedPosition);

            String title = _title;
            if (title == null)
                title = _relatedPosition != null ? _relatedPosition.toFormalName() : "";

            requireActivity().setTitle(title);
        }
        else
        {
            resources = resourceManager.getResourcesForCategory(_resourceCategory);

            requireActivity().setTitle(_title == null ? _resourceCategory : _title);
        }

        if (resources != null)
        {
            List<ExternalResource> resourceList = new ArrayList<>();

            for (ExternalResource resource : resources)
            {
                // With both flags set, an owned but unrelated resource passes the first test and
                // is still dropped by the second.
                if (_showOwnedContentOnly && !isPurchased(resource))
                    continue;
                else if (_showRelatedContentOnly && !isRelated(resource))
                    continue;

                resourceList.add(resource);
            }

            ResourceCategoryItemAdapter adapter = new ResourceCategoryItemAdapter(getContext(), resourceList);
            adapter.setOnResourceClickListener((resource) -> showResource(resource));
            _recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A resource counts as owned when BillingManager reports its product as owned, or when it is
     * free and its content is downloaded. A resource that can't be purchased can qualify only the
     * free-and-downloaded way, so otherwise it returns false early. For example, a purchasable,
     * non-free item whose product is owned returns true, and a free item with no downloaded
     * content and no owned product returns false.
     */
    private boolean isPurchased(@NonNull ExternalResource resource)
    {
        BillingManager billingManager = Managers.get(BillingManager.class);

        // Absent content counts as not downloaded.
        boolean downloaded = resource.getContent() != null && resource.getContent().isDownloaded();

        if (!resource.isPurchaseable() && (!resource.isFree() || !downloaded))
            return false;

        final Product item = billingManager.getItem(resource);
        if (item != null && item.isOwned())
            return true;

        return resource.isFree() && downloaded;
    }

    private boolean isRelated(@NonNull ExternalResource resource)
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // Matching relies on ExternalResource equality through contains, and the position's
        // resource list is fetched again for each resource checked.
        return resourceManager.getResourcesForPosition2(_relatedPosition).contains(resource);
    }

    private void showResource(@NonNull ExternalResource externalResource)
    {
        Intent intent = new Intent(getContext(), ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", externalResource.getId());
        startActivity(intent);
    }

    private interface OnResourceClickListener
    {
        void onResourceClick(@NonNull ExternalResource externalResource);
    }

    /**
     * Binds a list of resources to cards and sends taps to the single listener set through
     * setOnResourceClickListener.
     */
    private static class ResourceCategoryItemAdapter extends RecyclerView.Adapter<ResourceCategoryItemViewHolder>
    {
        private final LayoutInflater _inflater;
        private final Context _context;
        private final List<ExternalResource> _resources;
        private OnResourceClickListener _resourceClickListener;

        public ResourceCategoryItemAdapter(Context context, List<ExternalResource> resources)
        {
            _context = context;
            _inflater = LayoutInflater.from(context);
            _resources = resources;
        }

        public void setOnResourceClickListener(OnResourceClickListener listener)
        {
            _resourceClickListener = listener;
        }

        @NonNull
        @Override
        public ResourceCategoryItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            View view = _inflater.inflate(R.layout.resource_item_large_layout, parent, false);
            ResourceCategoryItemViewHolder viewHolder = new ResourceCategoryItemViewHolder(view);

            // Set up a listener to trigger when an item is clicked
            viewHolder.itemView.setOnClickListener(view1 -> {
                if (_resourceClickListener != null)
                {
                    ExternalResource resource = (ExternalResource) view1.getTag();
                    _resourceClickListener.onResourceClick(resource);
                }
            });

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceCategoryItemViewHolder viewHolder, int position)
        {
            // Label with the name and image
            BillingManager billingManager = Managers.get(BillingManager.class);
            ExternalResource resource = _resources.get(position);

            // The product may be null; the price branches below handle that case.
            Product item = billingManager.getItem(resource);

            viewHolder.titleTextView.setText(resource.getName());
            viewHolder.typeTextView.setText(resource.getResourceType());

            if (resource.getArtwork() != null)
                viewHolder.imageView.setImageURL(resource.getArtwork().getDownloadLink());

            viewHolder.itemView.setTag(resource);

            // Add price info
            if (resource.isFree())
            {
                viewHolder.priceTextView.setText(_context.getString(R.string.free));
            }
            else if (item == null || item.isOwned())
            {
                viewHolder.priceTextView.setText(null); // TODO: add something to indicate owned? no idea what price they paid though...
            }
            else
            {
                viewHolder.priceTextView.setText(item.getPurchasePrice());
            }
        }

        @Override
        public int getItemCount()
        {
            // A null list counts as empty.
            return _resources != null ? _resources.size() : 0;
        }
    }

    private static class ResourceCategoryItemViewHolder extends RecyclerView.ViewHolder
    {
        public final FSImageView imageView;
        public final TextView titleTextView;
        public final TextView typeTextView;
        public final TextView priceTextView;

        public ResourceCategoryItemViewHolder(View itemView)
        {
            super(itemView);
            imageView = itemView.findViewById(R.id.resource_item_image_view);
            titleTextView = itemView.findViewById(R.id.resource_item_title_text_view);
            typeTextView = itemView.findViewById(R.id.resource_item_type_text_view);
            priceTextView = itemView.findViewById(R.id.resource_item_price_text_view);
        }
    }
}
