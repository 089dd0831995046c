/*
 * Looks up one external resource by a case-insensitive id match and closes at once if none
 * matches; otherwise it fills the details layout and wires the action and delete buttons. A
 * ResourceActivityHelper carries out downloads, deletes, playback and opening, and reports back
 * through the IResourceUpdater callbacks. The helper is created in onCreate, started in onStart,
 * and stopped and cleared in onDestroy. Every callback except the download error re-runs
 * updateActions, so the label, price and delete button follow the purchase, download and playback
 * state. performAction and updateActions walk the same decision order, so the label shown matches
 * what a click does.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.widget.FSImageView;
import com.jalrafen.billing.Product;
import com.jalrafen.resourcelib.ExternalResource;

/**
 * Details of one store resource on TV (extra "id"): artwork, name, author, description and price,
 * with one action button that buys, downloads, plays, stops or opens it, and a delete button for
 * downloaded content.
 */
public class TvResourceDetailsActivity extends TvActivity implements IResourceUpdater {
    public static final String ID = "id";

    /**
     * Null before onCreate creates it and after onDestroy clears it; onStart and updateActions
     * check for that.
     */
    private ResourceActivityHelper _helper;
    private ExternalResource _resource;
    private TextView _priceTextView;
    private Button _actionButton;
    private Button _deleteButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id, a missing ResourceManager or no match all give null, and the screen closes
        // before any layout is set.
        _resource = findResource(getIntent().getStringExtra(ID));
        if (_resource == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_tv_resource_details);
        setGAScreenName(String.format("TV Resource: %s", _resource.getName()));

        FSImageView imageView = findViewById(R.id.tv_resource_details_image_view);
        // The artwork is loaded only when its download link is a web URL; otherwise the image view
        // is left unset.
        if (_resource.getArtwork() != null && NetworkUtils.isWebUrl(_resource.getArtwork().getDownloadLink())) {
            imageView.setImageURL(_resource.getArtwork().getDownloadLink());
        }
        ((TextView) findViewById(R.id.tv_resource_details_title_text_view)).setText(_resource.getName());
        ((TextView) findViewById(R.id.tv_resource_details_author_text_view)).setText(_resource.getAuthor());
        ((TextView) findViewById(R.id.tv_resource_details_description_text_view)).setText(_resource.getDescription());

        _priceTextView = findViewById(R.id.tv_resource_details_price_text_view);
        _actionButton = findViewById(R.id.tv_resource_details_action_button);
        _actionButton.setOnClickListener(v -> performAction());
        _deleteButton = findViewById(R.id.tv_resource_details_delete_button);
        // The listener reads _helper only when clicked, so it may be wired before the helper is
        // created below.
        _deleteButton.setOnClickListener(v -> _helper.deleteResource(_resource, this));

        // Created after the views are found; updateActions returns early while _actionButton or
        // _helper is null, so this order lets the call below fill the screen.
        _helper = new ResourceActivityHelper(this, this);
        updateActions();
        _actionButton.requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (_helper != null) {
            _helper.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_helper != null) {
            // Cleared so that any later callback finds a null helper and updateActions does
            // nothing.
            _helper.stop();
            _helper = null;
        }
    }

    @Override
    public void onLoad() {
        updateActions();
    }

    @Override
    public void onRefresh() {
        updateActions();
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
        updateActions();
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int errorCode, String errorMessage) {
        // Uses the generic error string when no message is reported; the buttons keep their
        // current state.
        showErrorMsg(errorMessage != null ? errorMessage : getString(R.string.error_string), null);
    }

    @Override
    public void onAudioServiceConnected() {
        updateActions();
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID) {
        updateActions();
    }

    /**
     * Returns the first resource whose id matches ignoring case, so with ids that differ only in
     * case the earlier one in getAllResources wins.
     */
    private static ExternalResource findResource(String id) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        if (id == null || resourceManager == null) {
            return null;
        }

        for (ExternalResource resource : resourceManager.getAllResources()) {
            if (id.equalsIgnoreCase(resource.getId())) {
                return resource;
            }
        }

        return null;
    }

    /**
     * The same order as the resource lists: buy what is neither owned nor free, then stop or open
     * what is downloaded, else download.
     */
    private void performAction() {
        BillingManager billingManager = Managers.get(BillingManager.class);
        Product product = billingManager.getItem(_resource);
        // A paid resource with no product does nothing here; updateActions hides the button in
        // that case.
        if (!isAvailable(product)) {
            if (product != null) {
                billingManager.requestPurchase(product, product.getPurchaseSku(), this);
            }
        } else if (_resource.getContent().isDownloaded()) {
            // Only a downloaded audio resource that is playing is stopped; a downloaded audio that
            // is not playing, and every other downloaded type, is opened with its product.
            if (_resource.getResourceType().equalsIgnoreCase("Audio") && _helper.isPlaying(_resource)) {
                _helper.stopAudio(_resource);
            } else {
                _helper.openContent(_resource, product, this);
            }
        } else {
            _helper.downloadResource(_resource, this);
        }
    }

    private boolean isAvailable(Product product) {
        // A free resource counts as available even with no product. Example: a paid resource whose
        // product is owned is available, so the click goes on to download or open instead of
        // buying.
        return _resource.isFree() || (product != null && (product.isFree() || product.isOwned()));
    }

    private void updateActions() {
        if (_actionButton == null || _helper == null) {
            return;
        }

        // Product and download state are read again on each call rather than kept, so each
        // callback sees current values.
        Product product = Managers.get(BillingManager.class).getItem(_resource);
        boolean downloaded = _resource.getContent().isDownloaded();

        // Resets the price and button visibility so a state left by an earlier call (price shown,
        // button hidden) does not linger.
        _priceTextView.setVisibility(View.GONE);
        _actionButton.setVisibility(View.VISIBLE);
        if (!isAvailable(product)) {
            if (product != null) {
                _priceTextView.setText(product.getPurchasePrice());
                _priceTextView.setVisibility(View.VISIBLE);
                _actionButton.setText(R.string.purchase_buy_now);
            } else {
                // Nothing to buy it with: no action.
                _actionButton.setVisibility(View.GONE);
            }
        } else if (!downloaded) {
            _actionButton.setText(R.string.download);
        } else if (_resource.getResourceType().equalsIgnoreCase("Audio")) {
            // The label follows the helper's playing state; onAudioCommand re-runs this so it
            // flips between Stop and Play.
            _actionButton.setText(_helper.isPlaying(_resource) ? R.string.stop : R.string.play_string);
        } else if (_resource.getResourceType().equalsIgnoreCase("Video")) {
            _actionButton.setText(R.string.play_string);
        } else {
            _actionButton.setText(R.string.open_string);
        }

        // The delete button depends only on the download state, not on whether the resource is
        // owned.
        _deleteButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
    }
}
