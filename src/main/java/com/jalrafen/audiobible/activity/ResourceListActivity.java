/*
 * Shows a filtered list of external resources as cards and sends each card's buttons to purchase,
 * download, playback, opening or deletion. onCreate copies the filter kind and value from intent
 * extras. load asks ResourceManager for the matching resources, can keep only those the user owns,
 * rents unexpired or has downloaded for free, and installs a fresh ResourceAdapter. The adapter
 * picks each row's price and action label from the resource and its BillingManager product, and
 * passes clicks back through listeners set in load. A ResourceActivityHelper created in onCreate
 * is started in onStart, then stopped and cleared in onDestroy, so several callbacks check it for
 * null before use.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceListActivity extends CardListActivity implements IResourceUpdater
{
    /**
     * Keys of the intent extras read in onCreate; RESOURCE_FILTER_TYPE picks a case of the switch
     * in load and RESOURCE_FILTER supplies that case's argument.
     */
    public static final String RESOURCE_FILTER_TYPE = "resourceFilterType",
            RESOURCE_FILTER = "resourceFilter", SHOW_ONLY_PURCHASED = "showPurchasedOnly",
            SKU = "sku", TITLE = "title", HIDE_PRICES = "hidePricesAndRegisterSelection",
            MSG = "message", SUBTITLE = "subtitle";

    /**
     * Copied from the launching intent; _sku names the purchase SKU whose row gets the highlight
     * indicator, and a non-null _title overrides every computed page title.
     */
    private String _resourceFilterType, _resourceFilter, _sku, _title;
    /**
     * When _bHidePricesAndRegisterSelection is set, every row's action becomes a Select button
     * that confirms and registers the choice. The adapter also reads this flag through its
     * activity reference.
     */
    private boolean _showPurchasedOnly, _bHidePricesAndRegisterSelection;
    private ResourceAdapter _adapter;
    private Logger _logger;
    /**
     * Set only between onCreate and onDestroy; it stays null when onCreate finds the activity
     * already finishing.
     */
    private ResourceActivityHelper _helper;

    /**
     * Creates the logger on first use and names it after the runtime class, so a subclass logs
     * under its own name.
     */
    protected Logger getLogger()
    {
        if (_logger == null)
            _logger = LoggerFactory.getLogger(getClass());
        return _logger;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All setup is skipped if the base onCreate has already started finishing the activity;
        // _helper then stays null, and onStart and onDestroy skip it.
        if (!isFinishing())
        {
            this.showFab(false);
            _helper = new ResourceActivityHelper(this, this);

            Intent intent = getIntent();
            _resourceFilterType = intent.getStringExtra(RESOURCE_FILTER_TYPE);
            // A missing or empty filter type falls back to "category" and a missing filter value
            // to "all", so a bare launch lists every resource.
            if (_resourceFilterType == null || _resourceFilterType.length() == 0)
                _resourceFilterType = "category";

            _resourceFilter = intent.getStringExtra(RESOURCE_FILTER);
            if (_resourceFilter == null || _resourceFilter.length() == 0)
                _resourceFilter = "all";

            _showPurchasedOnly = intent.getBooleanExtra(SHOW_ONLY_PURCHASED, false);
            _sku = intent.getStringExtra(SKU);
            _bHidePricesAndRegisterSelection = intent.getBooleanExtra(HIDE_PRICES, false);
            _title = intent.getStringExtra(TITLE);

            String subtitle = intent.getStringExtra(SUBTITLE);
            if (subtitle != null)
                subtitle = subtitle.replace("\n\n", "\n");
            setSubtitle(subtitle);

            String msg = intent.getStringExtra(MSG);
            // An optional message appears once, in a dialog titled with the TITLE extra, before
            // the list loads; OK only dismisses it.
            if (msg != null && msg.length() > 0)
            {
                new AlertDialog.Builder(this).setTitle(_title)
                        .setMessage(msg).setPositiveButton(getString(R.string.ok), null).show();
            }

            load();
        }
    }

    @Override public void onStart()
    {
        super.onStart();

        if (_helper != null)
            _helper.start();
    }

    @Override protected void onDestroy()
    {
        super.onDestroy();

        if (_helper != null)
        {
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Rebinds every row on each resume, so purchase, download and playback state changed
        // elsewhere appears without reloading the list.
        onRefresh();
    }

    @Override
    public void onRefresh()
    {
        refreshItems();
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource)
    {
        // After a download finishes, the resource's details screen opens, keyed by its id.
        Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
        intent.putExtra("resourceID", resource.getId());
        startActivity(intent);
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource,
                                        int nError, String errorMsg)
    {

    }

    @Override
    public void onAudioCommand(String commandName, String bookName, String trackName, String resourceID)
    {
        // An audio command can change whether a row should read Stop or Play, so all rows are
        // rebound.
        refreshItems();
    }

    @Override
    public void onAudioServiceConnected()
    {

    }

    private void refreshItems()
    {
        // The field is read once, so the null check and the notify call act on the same adapter
        // object.
        final ResourceAdapter adapter = _adapter;

        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoad()
    {
        load();
    }

    /**
     * Every call builds a new adapter, dropping the items and listeners of any earlier load. Each
     * filter type runs its own ResourceManager query and sets the title from _title or a fallback.
     * A type that matches no case leaves resources null, and no adapter is installed.
     */
    private void load()
    {
        _adapter = new ResourceAdapter(this, _sku);

        ExternalResource[] resources = null;
        final ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // The filter type is lower-cased before matching, so "Category" and "CATEGORY" both reach
        // the category case.
        switch (_resourceFilterType.toLowerCase())
        {
            case "category":
                if (_resourceFilter.equalsIgnoreCase("all"))
                {
                    resources = resourceManager.getAllResources();
                    setTitle(_title != null ? _title : getString(R.string.related_content_string));
                }
                else
                {
                    resources = resourceManager.getResourcesForCategory(_resourceFilter);
                    setTitle(_title != null ? _title : _resourceFilter);
                }
                break;

            case "type":
                resources = resourceManager.getResourcesForType(_resourceFilter);
                setTitle(_title != null ? _title : _resourceFilter);
                break;

            case "author":
                resources = resourceManager.getResourcesForAuthor(_resourceFilter);
                setTitle(_title != null ? _title : _resourceFilter);
                break;

            case "position":
                final Bible currentBible = Managers.get(Library.class).getCurrentBible();
                // The filter holds a dot-separated position. Chapter and verse are zero-based, so
                // the title adds one to each: chapter 2 and verse 15 show as "<book> 3:16".
                // Locale.US keeps the digits ASCII.
                final BiblePosition position = BiblePosition.fromDotString(_resourceFilter);
                resources = resourceManager.getResourcesForPosition(position);
                final String pageTitle = String.format(Locale.US, "%s %d:%d", currentBible.getBook(position).getName(),
                        position.chapter + 1, position.verse + 1);
                setTitle(_title != null ? _title : pageTitle);
                break;

            case "other":
                // The "other" case sets no title, so the activity keeps whatever title it already
                // has.
                resources = resourceManager.getResourcesForFilter(_resourceFilter);
                break;
        }

        if (resources != null)
        {
            final BillingManager billingManager = Managers.get(BillingManager.class);

            final List<ExternalResource> filteredResources = new ArrayList<>();
            for (ExternalResource resource : resources)
            {
                // A resource passes this filter only if it is purchaseable, or free and
                // downloaded, and also has a non-null product. That product must be owned, or
                // rented and not expired, unless the resource is free and downloaded. A free
                // downloaded resource with no product is therefore dropped.
                if (_showPurchasedOnly)
                {
                    final boolean bIsDownloaded = resource.getContent().isDownloaded();
                    if (resource.isPurchaseable() || (resource.isFree() && bIsDownloaded))
                    {
                        final Product product = billingManager.getItem(resource);
                        if (product != null && (product.isOwned() || (product.isRented() && !product.isExpired()) || (resource.isFree() && bIsDownloaded)))
                            filteredResources.add(resource);
                    }
                }
                else
                    filteredResources.add(resource);
            }

            _adapter.setItems(filteredResources);

            // The action button runs performAction, which mirrors the label onBindViewHolder gave
            // that row.
            _adapter.setOnItemActionClickListener((id, position, resource) -> {
                performAction(resource);
            });

            _adapter.setOnItemDeleteClickListener((id, position, resource) -> {

                // A delete click after onDestroy is ignored because the helper is gone by then.
                if (_helper != null)
                    _helper.deleteResource(resource, this);
            });

            _adapter.setOnItemDetailsClickListener((id, position, resource) -> {
                final Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
                // The details screen receives the selection-mode flag as "hideBuy", so it can hide
                // buying too.
                intent.putExtra("hideBuy", _bHidePricesAndRegisterSelection);
                intent.putExtra("resourceID", resource.getId());
                startActivity(intent);
            });

            setAdapter(_adapter);
        }
    }

    /**
     * Decides what the row's action does. In selection mode it confirms and registers the choice.
     * It buys when a product exists that is neither owned nor free. Otherwise it stops or opens
     * downloaded content, or starts a download.
     */
    private void performAction(final ExternalResource resource)
    {
        if (_bHidePricesAndRegisterSelection)
        {
            new AlertDialog.Builder(this).setTitle(R.string.continue_with_selected_item)
                    .setMessage(String.format(getString(R.string.continue_with_selection_msg_string), resource.getName()))
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {

                        final ResourceManager resourceManager = Managers.get(ResourceManager.class);
                        // The choice goes to ResourceManager before the chosen item's details
                        // open; finish then removes this list from the back stack.
                        resourceManager.handlePromoItemSelected(resource, this);

                        Intent registerIntent = new Intent(this, ResourceStoreItemDetailsActivity.class);
                        registerIntent.putExtra("resourceID", resource.getId());
                        startActivity(registerIntent);
                        finish();

                    }).setNegativeButton(getString(R.string.cancel), null).show();
        }
        else
        {
            final BillingManager billingManager = Managers.get(BillingManager.class);
            final Product product = billingManager.getItem(resource);
            // A null product skips the purchase branch, so a resource without a product goes
            // straight to the download checks.
            if (product != null && !product.isOwned() && !product.isFree())
                billingManager.requestPurchase(product.getPurchaseSku(), this);
            else if (resource.getContent().isDownloaded())
            {
                if (_helper != null)
                {
                    // Only a playing "Audio" resource toggles to stop; any other downloaded
                    // resource is opened through the helper, with its product, which may be null.
                    if (resource.getResourceType().equalsIgnoreCase("Audio") &&
                            _helper.isPlaying(resource))
                    {
                        _helper.stopAudio(resource);
                    }
                    else
                        _helper.openContent(resource, product, this);
                }
            }
            else
                _helper.downloadResource(resource, this);
        }
    }

    private void openContent(ExternalResource resource)
    {
        switch(resource.getResourceType())
        {
            case "Audio":
                break;

            case "eBook":
                break;
        }
    }

    /**
     * Holds the card's child views, looked up once per inflated row, so that binding needs no
     * further lookups.
     */
    private static class ResourceViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Field initialisers run after super(itemView) returns, so itemView is already set when
         * this lookup runs.
         */
        public final FSImageView imageView = itemView.findViewById(R.id.resource_card_image_view);
        public final View itemHighlightIndicator;
        public final TextView titleTextView;
        public final TextView descriptionView;
        public final TextView authorView;
        public final TextView priceTextView;
        public final Button actionButton;
        public final Button detailsButton;
        public final ImageButton deleteButton;

        public ResourceViewHolder(View itemView)
        {
            super(itemView);

            itemHighlightIndicator = itemView.findViewById(R.id.item_highlight_indicator);
            titleTextView = itemView.findViewById(R.id.resource_card_title_text_view);
            descriptionView = itemView.findViewById(R.id.resource_card_description_text_view);
            authorView = itemView.findViewById(R.id.resource_card_author_text_view);
            priceTextView = itemView.findViewById(R.id.resource_card_price_view);
            actionButton = itemView.findViewById(R.id.resource_card_action_button);
            detailsButton = itemView.findViewById(R.id.resource_card_details_button);
            deleteButton = itemView.findViewById(R.id.resource_card_delete_button);
        }

        /**
         * The click listeners read the resource back from the tag of the view that was clicked, so
         * these views are re-tagged on every bind; onBindViewHolder tags the delete button
         * separately.
         */
        public void setTag(Object tag)
        {
            itemView.setTag(tag);
            actionButton.setTag(tag);
            detailsButton.setTag(tag);
            imageView.setTag(tag);
            titleTextView.setTag(tag);
            priceTextView.setTag(tag);
            descriptionView.setTag(tag);
        }
    }

    /**
     * Binds ExternalResource items to card views. Each click is forwarded to the listener the
     * activity set, with the clicked view id, the item's index from indexOf and the resource.
     */
    private static class ResourceAdapter extends AnimatedRecyclerViewAdapter<ExternalResource, ResourceViewHolder>
    {
        private final ResourceListActivity _activity;
        /**
         * The purchase SKU of the row to highlight; null or empty means no row is highlighted.
         */
        private final String _defaultSKU;
        private final LayoutInflater _inflater;
        private OnItemClickListener _itemActionClickListener;
        private OnItemClickListener _itemDeleteClickListener;
        private OnItemClickListener _itemDetailsClickListener;

        public interface OnItemClickListener
        {
            void onItemClick(int viewID, int position, ExternalResource resource);
        }

        public ResourceAdapter(ResourceListActivity context, String defaultSKU)
        {
            super(context);

            _activity = context;
            _defaultSKU = defaultSKU;
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemActionClickListener(OnItemClickListener listener)
        {
            _itemActionClickListener = listener;
        }

        public void setOnItemDetailsClickListener(OnItemClickListener listener)
        {
            _itemDetailsClickListener = listener;
        }

        public void setOnItemDeleteClickListener(OnItemClickListener listener)
        {
            _itemDeleteClickListener = listener;
        }

        @NonNull
        @Override
        public ResourceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Listeners are attached once per holder and read the resource from the clicked view's
            // tag at click time, so a recycled holder reports the resource it was last bound to.
            View view = _inflater.inflate(R.layout.card_resource_item, parent, false);
            ResourceViewHolder viewHolder = new ResourceViewHolder(view);

            final View.OnClickListener actionClickListener =
                    v -> {
                        // The listener field is read at click time, so a listener set after this
                        // holder was created is still used, and a null one makes the click do
                        // nothing.
                        if (_itemActionClickListener != null)
                        {
                            ExternalResource resource = (ExternalResource) v.getTag();
                            _itemActionClickListener.onItemClick(v.getId(), indexOf(resource), resource);
                        }
                    };
            viewHolder.actionButton.setOnClickListener(actionClickListener);

            final View.OnClickListener itemClickListener =
                    v -> {
                        if (_itemDetailsClickListener != null)
                        {
                            ExternalResource resource = (ExternalResource) v.getTag();
                            _itemDetailsClickListener.onItemClick(v.getId(), indexOf(resource), resource);
                        }
                    };

            // Tapping the card body and tapping the details button run the same details listener.
            viewHolder.itemView.setOnClickListener(itemClickListener);
            viewHolder.detailsButton.setOnClickListener(itemClickListener);

            final View.OnClickListener deleteClickListener =
                    v -> {
                        if (_itemDeleteClickListener != null)
                        {
                            ExternalResource resource = (ExternalResource) v.getTag();
                            _itemDeleteClickListener.onItemClick(v.getId(), indexOf(resource), resource);
                        }
                    };
            viewHolder.deleteButton.setOnClickListener(deleteClickListener);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ResourceViewHolder holder, int position)
        {
            ExternalResource resource = getItem(position);
            // product may be null when BillingManager has no item for this resource; each branch
            // below checks for that.
            Product product = Managers.get(BillingManager.class).getItem(resource);

            // Visibility is reset first because holders are recycled and an earlier bind may have
            // hidden these views.
            holder.priceTextView.setVisibility(View.VISIBLE);
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.itemHighlightIndicator.setVisibility(View.VISIBLE);
            holder.titleTextView.setText(resource.getName());
            holder.descriptionView.setText(resource.getDescription());
            holder.authorView.setText(resource.getAuthor());

            // Label order: selection mode shows Select with no price. A free resource, or one with
            // a free or owned product, gets a type-based action with no price. A purchaseable
            // resource with a product shows its price and Buy now. Anything else hides both.
            if (_activity._bHidePricesAndRegisterSelection)
            {
                holder.priceTextView.setVisibility(View.INVISIBLE);
                holder.actionButton.setText(getContext().getString(R.string.select));
            }
            else if (resource.isFree() || (product != null && (product.isFree() || product.isOwned())))
            {
                holder.priceTextView.setVisibility(View.INVISIBLE);

                // Only "Audio" and "eBook" get content actions: a downloaded eBook shows Read,
                // downloaded audio shows Play or Stop, and either type not yet downloaded shows
                // Download.
                if (resource.getResourceType().equalsIgnoreCase("Audio") ||
                        resource.getResourceType().equalsIgnoreCase("eBook"))
                {
                    if (resource.getContent().isDownloaded())
                    {
                        if (resource.getResourceType().equalsIgnoreCase("Audio") ||
                                resource.getResourceType().equalsIgnoreCase("Video"))
                        {
                            // Whether the label is Stop or Play follows the helper's current
                            // playback state for this resource, which is why audio commands
                            // trigger a rebind.
                            if (_activity._helper.isPlaying(resource))
                                holder.actionButton.setText(getContext().getString(R.string.stop));
                            else
                                holder.actionButton.setText(getContext().getString(R.string.play_string));
                        }
                        else
                            holder.actionButton.setText(getContext().getString(R.string.read_string));
                    }
                    else
                        holder.actionButton.setText(getContext().getString(R.string.download));
                }
                else if (resource.getResourceType().equalsIgnoreCase("Website"))
                    holder.actionButton.setText(getContext().getString(R.string.open_string));
                else
                    holder.actionButton.setVisibility(View.INVISIBLE);
            }
            else if (resource.isPurchaseable() && product != null)
            {
                holder.priceTextView.setText(product.getPurchasePrice());
                holder.actionButton.setText(getContext().getString(R.string.purchase_buy_now));
            }
            else
            {
                holder.priceTextView.setVisibility(View.INVISIBLE);
                holder.actionButton.setVisibility(View.INVISIBLE);
            }

            // The SKU match ignores case, so a default SKU "ABC" highlights a resource whose
            // purchase SKU is "abc".
            if (!TextUtils.isEmpty(_defaultSKU))
            {
                if (resource.getPurchaseSku().equalsIgnoreCase(_defaultSKU))
                    holder.itemHighlightIndicator.setVisibility(View.VISIBLE);
                else
                    holder.itemHighlightIndicator.setVisibility(View.INVISIBLE);
            }
            else
                holder.itemHighlightIndicator.setVisibility(View.INVISIBLE);

            // Artwork whose link is not a web URL gets a solid colour placeholder instead of a
            // network image.
            if (NetworkUtils.isWebUrl(resource.getArtwork().getDownloadLink()))
                holder.imageView.setImageURL(resource.getArtwork().getDownloadLink());
            else
                holder.imageView.setImageDrawable(new ColorDrawable(0xffff6666));

            // The delete button shows only for downloaded content, and it gets its own tag because
            // setTag does not cover it.
            holder.deleteButton.setVisibility(resource.getContent().isDownloaded() ? View.VISIBLE : View.INVISIBLE);
            holder.deleteButton.setTag(resource);
            holder.setTag(resource);
        }
    }
}
