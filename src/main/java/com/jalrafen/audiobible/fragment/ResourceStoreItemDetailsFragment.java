/*
 * A resource id is chosen from the arguments, or in now-playing mode from the helper's current
 * media id. It is looked up in `ResourceManager`, then either the details or an empty message is
 * bound. A `ResourceActivityHelper` is created in `onViewCreated`, started in `onStart`, and
 * stopped and dropped in `onDestroy`. Its `IResourceUpdater` events either reload, which repeats
 * the lookup, or refresh, which rebinds the same resource. A main-looper handler repaints playback
 * progress once per second between `onResume` and `onPause`. `bindActions` picks the button's
 * meaning and `performAction` carries it out with the same decision order.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

/*
    This fragment shows one resource: its details, and the buy, download, play/read and delete
    actions. With ARGS_SHOW_NOW_PLAYING it shows the resource whose audio is playing instead.
 */
public class ResourceStoreItemDetailsFragment extends Fragment implements IResourceUpdater
{
    /**
     * The id or the purchase SKU of the resource, compared ignoring case.
     */
    public static final String ARGS_RESOURCE_ID = "resourceID";
    /**
     * When true, a resource that still needs buying shows no action button at all instead of a buy
     * button.
     */
    public static final String ARGS_HIDE_BUY = "hideBuy";
    /**
     * When true, `ARGS_RESOURCE_ID` is ignored and the id comes from the helper's media id.
     */
    public static final String ARGS_SHOW_NOW_PLAYING = "showNowPlaying";

    /**
     * Position is polled once per second; the text shows whole seconds.
     */
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 1000L;

    /**
     * Created in `onViewCreated` and set to null in `onDestroy`, so every use checks for null.
     */
    private ResourceActivityHelper _helper;
    private String _resourceID;
    private boolean _hideBuy;
    private boolean _showNowPlaying;
    /**
     * Result of the last lookup; null makes `bindResource` show the empty message.
     */
    private ExternalResource _resource;

    private View _detailsContainer;
    private TextView _emptyTextView;
    private FSImageView _imageView;
    private TextView _titleTextView;
    private TextView _typeTextView;
    private TextView _authorTextView;
    private TextView _priceTextView;
    private TextView _descriptionTextView;
    private Button _actionButton;
    private Button _deleteButton;
    private View _progressContainer;
    private SeekBar _progressSeekBar;
    private TextView _progressTextView;

    /**
     * Bound to the main looper so the runnable touches views on the UI thread.
     */
    private final Handler _progressHandler = new Handler(Looper.getMainLooper());
    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateProgress();
            // The runnable reposts itself, so it keeps running until `onPause` removes it;
            // `onResume` posts it once per resume.
            _progressHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
        }
    };

    public ResourceStoreItemDetailsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_resource_store_item_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments the id stays null and both flags stay false, so the lookup finds
        // nothing and the not-found text shows.
        Bundle args = getArguments();
        if (args != null)
        {
            _resourceID = args.getString(ARGS_RESOURCE_ID);
            _hideBuy = args.getBoolean(ARGS_HIDE_BUY, false);
            _showNowPlaying = args.getBoolean(ARGS_SHOW_NOW_PLAYING, false);
        }

        _detailsContainer = view.findViewById(R.id.resource_details_container);
        _emptyTextView = view.findViewById(R.id.resource_details_empty_text_view);
        _imageView = view.findViewById(R.id.resource_details_image_view);
        _titleTextView = view.findViewById(R.id.resource_details_title_text_view);
        _typeTextView = view.findViewById(R.id.resource_details_type_text_view);
        _authorTextView = view.findViewById(R.id.resource_details_author_text_view);
        _priceTextView = view.findViewById(R.id.resource_details_price_text_view);
        _descriptionTextView = view.findViewById(R.id.resource_details_description_text_view);
        _actionButton = view.findViewById(R.id.resource_details_action_button);
        _deleteButton = view.findViewById(R.id.resource_details_delete_button);
        _progressContainer = view.findViewById(R.id.resource_details_progress_container);
        _progressSeekBar = view.findViewById(R.id.resource_details_progress_seek_bar);
        _progressTextView = view.findViewById(R.id.resource_details_progress_text_view);

        _actionButton.setOnClickListener(v -> performAction());
        _deleteButton.setOnClickListener(v -> {
            // The helper is null after `onDestroy`, and `_resource` is null when nothing matched.
            if (_helper != null && _resource != null)
                _helper.deleteResource(_resource, requireActivity());
        });
        _progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // `updateProgress` calls `setProgress`, which fires this listener with `fromUser`
                // false, so only drags seek the player. Progress is in milliseconds because the
                // max is set to the duration.
                if (fromUser && _helper != null)
                    _helper.setMediaCurrentPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // If the view is recreated while the fragment lives, the previous helper is stopped before
        // it is replaced, so it does not stay running alongside the new one.
        if (_helper != null)
            _helper.stop();
        // The helper reports back through this fragment's `IResourceUpdater` methods.
        _helper = new ResourceActivityHelper(this, getContext());

        // Binds at once, before `onStart` has started the helper.
        load();
    }

    /**
     * The audio service is bound here; the now-playing resource is only known once it connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        if (_helper != null)
            _helper.start();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rebinding picks up ownership, download or playback changes made while the fragment was
        // paused.
        onRefresh();
        _progressHandler.post(_progressRunnable);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes every pending post of the runnable, which ends the polling loop.
        _progressHandler.removeCallbacks(_progressRunnable);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (_helper != null)
        {
            // Stopped before being dropped, so what `start` set up is released; only the next
            // `onViewCreated` makes a new helper.
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    public void onLoad()
    {
        // Helper events can arrive while no view exists; binding is skipped then.
        if (getView() != null)
            load();
    }

    @Override
    public void onRefresh()
    {
        if (getView() != null)
            bindResource();
    }

    @Override
    public void onAudioServiceConnected()
    {
        // The media id may only be available once the service connects, so the lookup is repeated
        // rather than just rebound.
        onLoad();
    }

    /**
     * In now-playing mode another track may have started, so the resource is looked up again.
     */
    @Override
    public void onAudioCommand(String action, String type, String track, String audioID)
    {
        // Outside now-playing mode only the play/stop label and the progress can change, so
        // rebinding the same resource is enough.
        if (_showNowPlaying)
            onLoad();
        else
            onRefresh();
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource)
    {
        // Rebinding updates the button label and shows the delete button now that content is
        // present.
        onRefresh();
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error)
    {
        // Rebinds so the button again reflects the current download state.
        onRefresh();
    }

    private void load()
    {
        // In now-playing mode a missing helper gives a null id, which `findResource` turns into a
        // null resource.
        String id = _showNowPlaying ? (_helper != null ? _helper.getMediaId() : null) : _resourceID;
        _resource = findResource(id);
        bindResource();
    }

    /**
     * Matches the resource id or its purchase SKU, ignoring case, as callers pass either.
     */
    private ExternalResource findResource(String id)
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // A null or empty id, or an unregistered manager, yields null.
        if (id == null || id.isEmpty() || resourceManager == null)
            return null;

        ExternalResource[] resources = resourceManager.getAllResources();
        if (resources == null)
            return null;

        for (ExternalResource resource : resources)
        {
            // The first match wins. A null id or SKU just fails the comparison, so "ABC" can still
            // match a later resource whose SKU is "abc".
            if (id.equalsIgnoreCase(resource.getId()) || id.equalsIgnoreCase(resource.getPurchaseSku()))
                return resource;
        }

        return null;
    }

    private void bindResource()
    {
        if (_resource == null)
        {
            _detailsContainer.setVisibility(View.GONE);
            _emptyTextView.setVisibility(View.VISIBLE);
            // The empty text depends on the mode: nothing playing versus not found.
            _emptyTextView.setText(_showNowPlaying ? R.string.resource_store_nothing_playing : R.string.resource_store_item_not_found);
            return;
        }

        _detailsContainer.setVisibility(View.VISIBLE);
        _emptyTextView.setVisibility(View.GONE);

        // The activity title follows the resource only in fixed mode; in now-playing mode it is
        // left unchanged.
        if (getActivity() != null && !_showNowPlaying)
            requireActivity().setTitle(_resource.getName());

        _titleTextView.setText(_resource.getName());
        _typeTextView.setText(_resource.getResourceType());
        _authorTextView.setText(_resource.getAuthor());
        _descriptionTextView.setText(_resource.getDescription());

        // Artwork loads only from a web URL; otherwise the image is cleared so a previous
        // resource's picture does not stay after a reload.
        if (_resource.getArtwork() != null && NetworkUtils.isWebUrl(_resource.getArtwork().getDownloadLink()))
            _imageView.setImageURL(_resource.getArtwork().getDownloadLink());
        else
            _imageView.setImageDrawable(null);

        bindActions();
        updateProgress();
    }

    /**
     * The same order as the resource list: buy when not owned, then play/stop, read or open when
     * downloaded, else download.
     */
    private void bindActions()
    {
        // A null product makes `needsPurchase` false, so the download/open branches apply.
        Product product = Managers.get(BillingManager.class).getItem(_resource);
        boolean downloaded = isDownloaded();
        String type = _resource.getResourceType();

        // Defaults are reset on every bind, and the branches below only change what differs. For
        // example, a rebind after buying does not leave the price showing.
        _priceTextView.setVisibility(View.GONE);
        _actionButton.setVisibility(View.VISIBLE);
        // Delete follows the download state alone, whichever branch sets the action button.
        _deleteButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);

        if (needsPurchase(product))
        {
            // A resource needing purchase with buying hidden or not purchasable gets no action
            // button, even if its content is downloaded.
            if (_hideBuy || !_resource.isPurchaseable())
            {
                _actionButton.setVisibility(View.GONE);
            }
            else
            {
                _priceTextView.setVisibility(View.VISIBLE);
                _priceTextView.setText(product.getPurchasePrice());
                _actionButton.setText(R.string.purchase_buy_now);
            }
        }
        else if (ExternalResource.RESOURCE_TYPE.WEBSITE.equalsIgnoreCase(type))
        {
            // Websites open their link without a download, so this test comes before the
            // downloaded check.
            _actionButton.setText(R.string.open_string);
        }
        else if (downloaded)
        {
            // Audio toggles: "Stop" while the helper reports this resource playing, otherwise
            // "Play".
            if (ExternalResource.RESOURCE_TYPE.AUDIO.equalsIgnoreCase(type))
                _actionButton.setText(_helper != null && _helper.isPlaying(_resource) ? R.string.stop : R.string.play_string);
            else if (ExternalResource.RESOURCE_TYPE.VIDEO.equalsIgnoreCase(type))
                _actionButton.setText(R.string.play_string);
            else
                _actionButton.setText(R.string.read_string);
        }
        else
        {
            // Not purchased-blocked, not a website and not downloaded.
            _actionButton.setText(R.string.download);
        }
    }

    private void performAction()
    {
        if (_resource == null || _helper == null)
            return;

        BillingManager billingManager = Managers.get(BillingManager.class);
        Product product = billingManager.getItem(_resource);
        String type = _resource.getResourceType();

        // Same branch order as `bindActions`, so the action taken matches the label shown; a
        // change to one must be made in the other.
        if (needsPurchase(product))
        {
            // `needsPurchase` returned true, so `product` is non-null here.
            billingManager.requestPurchase(product.getPurchaseSku(), requireActivity());
        }
        else if (ExternalResource.RESOURCE_TYPE.WEBSITE.equalsIgnoreCase(type))
        {
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("title", _resource.getName());
            // Opens the content link in the web screen under the resource's name.
            intent.putExtra("url", _resource.getContent().getDownloadLink());
            startActivity(intent);
        }
        else if (isDownloaded())
        {
            // A second tap on a playing audio resource stops it; any other downloaded type, or
            // idle audio, is opened through the helper with its product.
            if (ExternalResource.RESOURCE_TYPE.AUDIO.equalsIgnoreCase(type) && _helper.isPlaying(_resource))
                _helper.stopAudio(_resource);
            else
                _helper.openContent(_resource, product, requireActivity());
        }
        else
        {
            _helper.downloadResource(_resource, requireActivity());
        }

        // The label is recomputed right away; later helper events rebind again.
        bindActions();
    }

    /**
     * A resource needs buying when it is not free and billing knows a product that is neither
     * owned nor free.
     */
    private boolean needsPurchase(Product product)
    {
        // For example, a paid resource with no known product gives false, as does an owned
        // product; a paid resource whose product is unowned and not free gives true.
        return !_resource.isFree() && product != null && !product.isOwned() && !product.isFree();
    }

    private boolean isDownloaded()
    {
        // Without content a resource counts as not downloaded.
        return _resource.getContent() != null && _resource.getContent().isDownloaded();
    }

    /**
     * The seek bar shows only while this resource's audio is the one loaded in the player.
     */
    private void updateProgress()
    {
        // Guards calls made before the views are looked up.
        if (_progressContainer == null)
            return;

        // Exact, case-sensitive id match with the player's media id, unlike the case-insensitive
        // match in `findResource`.
        boolean loaded = _resource != null && _helper != null && _resource.getId() != null
                && _resource.getId().equals(_helper.getMediaId());
        // An unloaded or unknown duration (zero or less) hides the bar.
        int duration = loaded ? _helper.getMediaDuration() : 0;
        if (duration <= 0)
        {
            _progressContainer.setVisibility(View.GONE);
            return;
        }

        int position = _helper.getMediaCurrentPosition();
        _progressContainer.setVisibility(View.VISIBLE);
        // The max is set before the progress, since `SeekBar` clamps progress to the current max.
        _progressSeekBar.setMax(duration);
        _progressSeekBar.setProgress(position);
        // Milliseconds become seconds for `formatElapsedTime`: 75000 of 3600000 shows "01:15 /
        // 1:00:00".
        _progressTextView.setText(String.format("%s / %s",
                DateUtils.formatElapsedTime(position / 1000), DateUtils.formatElapsedTime(duration / 1000)));
    }
}
