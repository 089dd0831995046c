package com.jalrafen.audiobible.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvAudioPlaybackActivity;
import com.jalrafen.audiobible.activity.TvCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceCategoryActivity;
import com.jalrafen.audiobible.activity.TvResourceStoreActivity;
import com.jalrafen.audiobible.activity.TvScheduleActivity;
import com.jalrafen.audiobible.activity.TvVideoPlaybackActivity;
import com.jalrafen.audiobible.activity.TvWebBrowserActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.menu.DynamicMenuSection;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.ParserFactory;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fragment container for browsing media, resource store list, and media categories on Android TV
 */
public class TvMediaFragment extends TvFragment implements IResourceUpdater, OnItemViewClickedListener, TvFocusHelper {
    private final int RESOURCE_CATEGORY_ID = 1;

    private final ArrayList<DynamicMenuAction> _rows = new ArrayList<>();
    private final HashMap<DynamicMenuAction, ArrayList<FeedItem>> _rowItems = new HashMap<>();
    private final HashMap<FeedItem, DynamicMenuAction> _categoryTypes = new HashMap<>();
    private final LocalBroadcastReceiver _localBroadcastReceiver = new LocalBroadcastReceiver();

    private ResourceActivityHelper _helper;
    private TvBrowseFragment _browseFragment;
    private View _headerFocusView;

    private boolean _hasResourceStore;
    private boolean _resourcesLoaded;
    private boolean _pricesLoaded;
    private boolean _menuLoaded;
    private boolean _performingAuthCheck;
    private FeedItem _performingAuthCheckItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = loadContentView(R.layout.activity_tv_browse, inflater, container);

        // Without a resource store there is no resourcesLoaded broadcast to wait for, so that gate
        // is opened now. The menu may still turn the store on later in buildRows. Resources that
        // loaded before this fragment existed send no further broadcast either.
        if (!(_hasResourceStore = getResources().getBoolean(R.bool.tv_has_resource_store))
                || Managers.get(ResourceManager.class).getAllResources().length > 0) {
            _resourcesLoaded = true;
        }

        // Prices may already be loaded before this fragment exists; if not, only the restore
        // broadcast sets the flag.
        _pricesLoaded = BillingManager.manager().arePricesLoaded();

        // Receivers are registered before the menu request, so a loaded broadcast that comes
        // during the request still updates the gate flags.
        initialize();
        // Resources that loaded before this fragment existed had their restore notice before the
        // receiver was registered, so a restore is asked for again.
        if (_resourcesLoaded && !_pricesLoaded) {
            BillingManager.manager().restorePurchases(false);
        }
        setBrowseFragment();
        // The indicator stays up until buildAdapter hides it.
        showWaitIndicator(null, false);
        updateMenu();

        return rootView;
    }

    @Override
    public void requestDefaultViewFocus() {
        // Set initial focus on the headers list
        Fragment tab = _browseFragment.getHeadersSupportFragment();

        // The headers fragment or its view can be null before the browse fragment has created its
        // views; focus is then left as is.
        if (tab != null) {
            View view = tab.getView();

            if (view != null) {
                view.requestFocus();
            }
        }
    }

    /**
     * Returns this so the setter can be chained when the fragment is created.
     */
    public TvMediaFragment setHeaderFocusView(View headerFocusView) {
        _headerFocusView = headerFocusView;
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The helper is created in initialize, so it is never null here after onCreateView has
        // run.
        _helper.stop();
        _helper = null;

        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_localBroadcastReceiver);
    }

    private void setBrowseFragment() {
        _browseFragment = new TvBrowseFragment();
        // Reads _headerFocusView, so setHeaderFocusView must be called before onCreateView for it
        // to take effect.
        _browseFragment.setDefaultFocusView(_headerFocusView);
        _browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color, null));

        // Installs an empty row adapter and the click listener until buildAdapter replaces the
        // adapter with the loaded rows.
        setAdapter(new ArrayObjectAdapter(new ListRowPresenter()));

        getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, _browseFragment).commit();
    }

    /**
     * Set the adapter on the browse fragment
     */
    protected void setAdapter(@NonNull ObjectAdapter adapter) {
        if (_browseFragment != null) {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        }
    }

    /**
     * Start playback for the selected media
     */
    protected void playMedia(@NonNull MediaItem mediaItem) {
        // Only video and audio are played; any other media type is ignored. The media name is
        // passed as the start time key.
        if (mediaItem.getType() == MediaItem.MediaType.VIDEO) {
            Intent intent = new Intent(getActivity(), TvVideoPlaybackActivity.class);
            intent.putExtra("mediaItem", mediaItem);
            intent.putExtra("startTimeKey", mediaItem.getName());
            startActivity(intent);

        } else if (mediaItem.getType() == MediaItem.MediaType.AUDIO) {
            Intent intent = new Intent(getActivity(), TvAudioPlaybackActivity.class);
            intent.putExtra("startTimeKey", mediaItem.getName());
            intent.putExtra("mediaItem", mediaItem);
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        // The key is consumed only when nothing else handled it and an auth check is pending. Any
        // such key cancels the wait, and the server's later answer is then ignored.
        if (!handled && _performingAuthCheck) {
            // Key pressed while the app server is checking authorization
            // Abort the auth check
            _performingAuthCheck = false;
            _performingAuthCheckItem = null;
            hideWaitIndicator();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onLoad() {
        updateMenu();
    }

    @Override
    public void onAudioServiceConnected() {
        // Callback not needed here
    }

    @Override
    public void onAudioCommand(String action, String searchTerm, String video, String audio) {
        // Callback not needed here
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource) {
        // Callback not needed here
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String strError) {
        // Callback not needed here
    }

    @Override
    public void onRefresh() {
        // Callback not needed here
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof FeedItem) {
            // A feed item was selected
            onFeedItemClicked((FeedItem) item);
        } else if (item instanceof TvItem) {
            // A resource store item was selected
            onTvItemClicked((TvItem) item);
        }
    }

    /**
     * Respond to a feed item being selected.  This can be actual media, or a category of media.
     */
    private void onFeedItemClicked(@NonNull FeedItem feedItem) {
        onFeedItemClicked(feedItem, true);
    }

    private void onFeedItemClicked(@NonNull FeedItem feedItem, boolean checkAuth) {
        // Only items placed in _categoryTypes by updateUi are clickable. Items from a row that
        // failed to parse, or from before the last rebuild, are ignored.
        DynamicMenuAction listRow = _categoryTypes.get(feedItem);
        if (listRow == null) {
            return;
        }

        if (checkAuth && !checkAuthorization(listRow)) {
            checkAuthorizationWithAppServer(listRow, feedItem);
            return;
        }

        if (feedItem instanceof MediaItem) {
            playMedia((MediaItem) feedItem);
        } else if (feedItem instanceof CategoryItem) {
            FeedType feedType = getActionFeedType(listRow.getAction());
            CategoryItem category = (CategoryItem) feedItem;

            // A category that declares its own sub-category type uses that type. Only otherwise
            // does the row's action decide what opens, and a type that is neither media nor
            // schedule opens nothing.
            if (category.getSubCategoryItemsType() != FeedType.UNKNOWN) {
                // The category contains sub-categories, keep diving down
                if (category.getSubCategoryItemsType() == FeedType.STORE) {
                    Intent intent = new Intent(getActivity(), TvResourceStoreActivity.class);
                    intent.putExtra("category", feedItem.getName());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), TvCategoryActivity.class);
                    intent.putExtra("category", feedItem);
                    intent.putExtra("categoryType", category.getSubCategoryItemsType());
                    startActivity(intent);
                }

            } else if (feedType.getCategoryItemType().isMediaType()) {
                // A category of media was selected, show the media being passed
                Intent intent = new Intent(getActivity(), TvCategoryActivity.class);
                intent.putExtra("category", feedItem);
                intent.putExtra("categoryType", feedType.getCategoryItemType());
                startActivity(intent);

            } else if (feedType.getCategoryItemType().isScheduleType()) {
                // A category of scheduled programming was selected, display the schedule
                Intent intent = new Intent(getActivity(), TvScheduleActivity.class);
                intent.putExtra("scheduleCategory", feedItem);
                startActivity(intent);
            }
        }
    }

    /**
     * A resource store item is selected.  Only resource category items open a new activity.
     */
    private void onTvItemClicked(@NonNull TvItem tvItem) {
        // Every TvItem built in createResourceStoreRowAdapter carries this id, including My
        // Purchases, so each one opens the category screen under its title.
        if (tvItem.getId() == RESOURCE_CATEGORY_ID) {
            Intent intent = new Intent(getActivity(), TvResourceCategoryActivity.class);
            intent.putExtra("category", tvItem.getTitle());
            startActivity(intent);
        }
    }

    /**
     * If an in app purchase is required, check if it has been purchased locally
     */
    private boolean checkAuthorization(@NonNull DynamicMenuAction row) {
        // Actions without a purchase requirement are always authorized locally.
        if (!row.isPurchaseRequired()) {
            // The action does not require purchase
            return true;
        }

        // Check local in app purchases
        return Managers.get(BillingManager.class).isOwned(row.getRequiredSku());
    }

    /**
     * If an in app purchase is required, check with the app server if it has been purchased
     */
    private void checkAuthorizationWithAppServer(@NonNull DynamicMenuAction row, @NonNull FeedItem feedItem) {
        // The flag and item are set before the request, so the callback and onKeyDown can see
        // which check is pending.
        _performingAuthCheck = true;
        _performingAuthCheckItem = feedItem;
        showWaitIndicator(getString(R.string.tv_checking_authorization), true);

        // Check the app server
        LoginManager loginManager = Managers.get(LoginManager.class);
        loginManager.checkItemOwned(row.getRequiredSku(), new AuthorizationCallback(row, feedItem));
    }

    /**
     * If authorization was confirmed, navigate to the media
     */
    private void onAuthorizationCheckResult(@NonNull DynamicMenuAction row, @NonNull FeedItem feedItem, boolean itemOwned) {
        // Results are matched by identity with the pending item. A late result is ignored once the
        // wait was cancelled by a key press or replaced by a newer check.
        if (feedItem == _performingAuthCheckItem) {
            hideWaitIndicator();

            if (itemOwned) {
                // Authorization confirmed, navigate to item
                onFeedItemClicked(feedItem, false);
            } else {
                // Authorization failed, respond appropriately
                onAuthorizationDenied(row);
            }

            _performingAuthCheck = false;
            _performingAuthCheckItem = null;
        }
    }

    /**
     * If authorization was denied, respond based on the action specified
     */
    private void onAuthorizationDenied(@NonNull DynamicMenuAction row) {
        // Both web fail actions open inside the embedded browser. Any other fail action leaves the
        // user on the current screen with no feedback.
        if (row.getAuthFailAction().equals("web") || row.getAuthFailAction().equals("web-external")) {
            // Open a URL embedded in the app
            Intent intent = new Intent(getActivity(), TvWebBrowserActivity.class);
            intent.putExtra("url", row.getAuthFailValue());
            startActivity(intent);
        }
    }

    private void initialize() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(requireActivity());

        // A recreated view registers again, so the earlier registrations are dropped first.
        localBroadcastManager.unregisterReceiver(_localBroadcastReceiver);
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingAllProductsRestoredNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedInNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserloggedOutNotification"));
        localBroadcastManager.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));

        if (_helper != null) {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getActivity());
    }

    /**
     * Kick off a request to download the dynamic menu data from the server.
     */
    private void updateMenu() {
        LoginManager loginManager = LoginManager.manager();

        if (loginManager != null) {
            loginManager.checkForUpdatedDefaultMenu(new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    _menuLoaded = true;
                    buildRows();
                }

                @Override
                public void onError(int nErrorCode, String strError) {
                    buildRows();
                }
            });
        }
    }

    /**
     * Wait for the menu, resources and prices to be loaded.  Then build the symbolic list of rows
     * from the dynamic menu data.
     */
    private synchronized void buildRows() {
        // Rows are built only once the menu, the resources and the prices are all loaded, so each
        // of the three callbacks calls this and every call but the last returns here. A menu error
        // leaves _menuLoaded as it was, so a failed refresh rebuilds only if an earlier one
        // succeeded.
        if (!_menuLoaded || !_resourcesLoaded || !_pricesLoaded) {
            return;
        }

        // Iterate through all sections and actions to get simplified list of menu content
        _rows.clear();

        DynamicMenu dynamicMenu = OrganizationSettings.getDynamicMenu();
        if (dynamicMenu != null) {
            // Only supported actions become rows. Any store action found here turns the store on,
            // even when the resource setting disabled it.
            for (DynamicMenuSection section : dynamicMenu.getSections()) {
                for (DynamicMenuAction action : section.getButtons()) {
                    if (isSupportedAction(action)) {
                        _rows.add(action);

                        if (isStoreAction(action)) {
                            // Resource store is enabled in the menu
                            _hasResourceStore = true;
                        }
                    }
                }
            }
        }

        updateUi();
    }

    /**
     * For each content row in the current view, parse the content.  When all content parsing
     * is complete, assemble the UI objects for display in the fragment.  Some rows are
     * setup automatically and the parser is skipped.
     */
    private synchronized void updateUi() {
        // Clear current data
        _rowItems.clear();
        _categoryTypes.clear();

        // With no supported menu rows, the adapter is built only when the store is enabled. That
        // is the case buildAdapter lays out with no content rows.
        if (_rows.size() > 0) {
            // Get all categories of media described in the menu
            for (DynamicMenuAction row : _rows) {
                if (isDirectMediaAction(row)) {
                    // Some rows display media directly, no parsing required
                    FeedItem feedItem = createFeedItemFromAction(row);
                    ArrayList<FeedItem> feedItems = new ArrayList<>();
                    feedItems.add(feedItem);
                    _rowItems.put(row, feedItems);
                    _categoryTypes.put(feedItem, row);

                } else if (isStoreAction(row)) {
                    // Store rows are set up without parsing
                    _rowItems.put(row, new ArrayList<>());

                } else {
                    // Get the parser for this row
                    Parser parser = ParserFactory.create(getActionFeedType(row.getAction()));

                    if (parser != null) {
                        // Start the parser to get feed data
                        parser.parse(row.getValue(), new Parser.ParserListener() {
                            @Override
                            public void onCompletion(Parser parser, ArrayList<FeedItem> feedItems, boolean fromCache) {
                                _rowItems.put(row, feedItems);
                                for (FeedItem feedItem : feedItems) {
                                    _categoryTypes.put(feedItem, row);
                                }

                                // Completion is counted by matching sizes: direct media and store
                                // rows are added to _rowItems before any parser reports, and a
                                // failed parser removes its row from _rows, so the two sizes match
                                // once every parser has reported.
                                if (_rowItems.size() == _rows.size()) {
                                    // All parsers have finished, re-layout the adapter
                                    buildAdapter();
                                }
                            }

                            @Override
                            public void onError(Parser parser, String errorMsg) {
                                // Removing the failed row shrinks the target count, so the
                                // remaining rows can still be laid out and the failed row never
                                // appears.
                                _rows.remove(row);

                                if (_rowItems.size() == _rows.size()) {
                                    // All parsers have finished, re-layout the adapter
                                    buildAdapter();
                                }
                            }
                        });
                    }
                }
            }

            // When no row needed a parser, no parser reports back to lay the rows out.
            if (_rowItems.size() == _rows.size()) {
                buildAdapter();
            }

        } else if (_hasResourceStore) {
            // The resource store is enabled, but no other content was found
            buildAdapter();
        }
    }

    /**
     * All data was loaded, build the adapters needed for the main fragment
     */
    private synchronized void buildAdapter() {
        hideWaitIndicator();

        // Shows the error only when there is neither a store nor any row that survived parsing.
        if (!_hasResourceStore && _rows.size() <= 0) {
            // No content was loaded
            ((TvActivity) requireActivity()).showErrorMsg(getString(R.string.tv_feed_error), null);
            return;
        }

        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        // Add all rows to the adapter
        for (DynamicMenuAction row : _rows) {
            if (isStoreAction(row)) {
                // Resource store categories have to be added too
                rowsAdapter.add(createResourceStoreRowAdapter(row));
            } else {
                // Add standard content row
                rowsAdapter.add(createRowAdapter(row));
            }
        }

        setAdapter(rowsAdapter);
    }

    /**
     * Build the adapter for the resource store category list
     */
    private ListRow createResourceStoreRowAdapter(DynamicMenuAction row) {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new TvItemPresenter(TvItemPresenter.STYLE_NORMAL, false));

        // Add the fixed purchases item
        listRowAdapter.add(new TvItem(getString(R.string.my_purchases_title), null, null, R.drawable.ic_tv_thumbnail_placeholder, RESOURCE_CATEGORY_ID));

        // Add all categories, this is an ordered list
        Category[] categories = resourceManager.getResourceCategories();
        for (Category category : categories) {
            TvItem tvItem = new TvItem(category.getName(), null, category.getImageURL(), 0, RESOURCE_CATEGORY_ID);
            listRowAdapter.add(tvItem);
        }

        HeaderItem headerItem = new HeaderItem(row.getTitle());
        return new ListRow(headerItem, listRowAdapter);
    }

    /**
     * Build a row adapter with any content loaded for the row
     */
    private ListRow createRowAdapter(DynamicMenuAction row) {
        // The row's purchase requirement is passed to the presenter for every item in the row.
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new TvItemPresenter(TvItemPresenter.STYLE_NORMAL, row.isPurchaseRequired()));
        ArrayList<FeedItem> feedItems = _rowItems.get(row);

        if (feedItems != null) {
            for (FeedItem feedItem : feedItems) {
                listRowAdapter.add(feedItem);
            }
        }

        HeaderItem headerItem = new HeaderItem(row.getTitle());
        return new ListRow(headerItem, listRowAdapter);
    }

    /**
     * Return a FeedType that matches the action of the DynamicMenuAction
     */
    private FeedType getActionFeedType(String action) {
        // Unlisted actions, including the direct media and store actions, map to UNKNOWN.
        FeedType feedType;

        switch (action) {
            case "feed-audio-category":
                feedType = FeedType.MEDIA_AUDIO_CATEGORY;
                break;

            case "feed-video-category":
                feedType = FeedType.MEDIA_VIDEO_CATEGORY;
                break;

            case "feed-video":
                feedType = FeedType.MEDIA_VIDEO;
                break;

            case "feed-audio":
                feedType = FeedType.MEDIA_AUDIO;
                break;

            case "feed-schedule-category":
                feedType = FeedType.SCHEDULE_CATEGORY;
                break;

            case "feed-subcategories":
                feedType = FeedType.SUB_CATEGORIES;
                break;

            default:
                // The action type is not supported by the native UI
                feedType = FeedType.UNKNOWN;
                break;
        }

        return feedType;
    }

    /**
     * Check if the UI system supports the type of action specified
     */
    private boolean isSupportedAction(@NonNull DynamicMenuAction action) {
        String actionStr = action.getAction();
        // These strings must match the cases in getActionFeedType. An action listed here but
        // missing there would get an UNKNOWN feed type.
        return (actionStr.equals("feed-audio") ||
                actionStr.equals("feed-audio-category") ||
                actionStr.equals("feed-video") ||
                actionStr.equals("feed-video-category") ||
                actionStr.equals("feed-schedule-category") ||
                actionStr.equals("feed-subcategories") ||
                isStoreAction(action) ||
                isDirectMediaAction(action));
    }

    /**
     * Check if the action type indicates dealing with the resource store
     */
    private boolean isStoreAction(@NonNull DynamicMenuAction action) {
        // Allow for both store action types
        String actionStr = action.getAction();
        // Either store action string turns on the same resource store row.
        return (actionStr.equals("related_content_store") || actionStr.equals("store_catalog"));
    }

    /**
     * Some rows dive directly to media and no parsing is needed
     */
    private boolean isDirectMediaAction(@NonNull DynamicMenuAction action) {
        String actionStr = action.getAction();
        return (actionStr.equals("audio") || actionStr.equals("audio-live") || actionStr.equals("video"));
    }

    /**
     * Create a menu action for a live streams row, built manually from dynamic menu data
     */
    private DynamicMenuAction createDirectMediaRow() {
        HashMap<String, String> menuItemData = new HashMap<>();
        menuItemData.put("action", "feed-video-category");
        menuItemData.put("title", "Live Streams");

        return new DynamicMenuAction(new JSONObject(menuItemData));
    }

    /**
     * Create a FeedItem object that dives straight to the media specified by the menu action
     */
    private FeedItem createFeedItemFromAction(@NonNull DynamicMenuAction action) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setName(action.getTitle());
        mediaItem.setSummary(action.getDescription());
        mediaItem.setImageURL(action.getImageURL());
        mediaItem.setURL(action.getValue());
        // Only "video" plays as video. "audio" and "audio-live" both play as audio.
        mediaItem.setType(action.getAction().equals("video") ? MediaItem.MediaType.VIDEO : MediaItem.MediaType.AUDIO);
        mediaItem.setVideoPlaceholderImageURL(action.getPlaceHolderImageURL());

        return mediaItem;
    }

    /**
     * Local broadcast receiver for passing events from the app
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    // Resources loaded opens the resource gate and retries the row build.
                    case "resourcesLoaded":
                        // All resources are loaded
                        _resourcesLoaded = true;
                        buildRows();
                        break;

                    case "BillingAllProductsRestoredNotification":
                        // Prices count as loaded only if resources were loaded first. A restore
                        // notice that comes earlier is dropped, and _pricesLoaded then stays as
                        // BillingManager reported it in onCreateView.
                        if (_resourcesLoaded) {
                            // All products are loaded and resources are as well
                            _pricesLoaded = true;
                            buildRows();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Receives the result of the app server authorization check from the login manager
     */
    private class AuthorizationCallback implements ManagerHelper.CallbackUIWithResult<RegisteredItem> {
        private final DynamicMenuAction _row;
        private final FeedItem _item;

        public AuthorizationCallback(DynamicMenuAction row, FeedItem item) {
            _row = row;
            _item = item;
        }

        @Override
        public void onSuccess(RegisteredItem result) {
            // A null result means the server found no purchase for the SKU.
            onAuthorizationCheckResult(_row, _item, (result != null));
        }

        @Override
        public void onError(int nErrorCode, String strError) {
            // Any server error is treated as not owned.
            onAuthorizationCheckResult(_row, _item, false);
        }
    }
}
