/*
 * Shows a TV browse screen of resources as rows: first a purchases row of free or owned items,
 * then one row per category, all limited to the Audio, Video and Series types. onCreateView
 * inflates the layout, starts a ResourceActivityHelper, embeds a TvBrowseFragment with an empty
 * row adapter, shows a wait indicator and then tries to build the rows. onLoad and onRefresh
 * rebuild the rows, each time replacing the whole adapter. Clicking a resource opens a details
 * activity for it.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.TvResourceDetailsActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.resources.IResourceUpdater;
import com.jalrafen.audiobible.data.resources.ResourceActivityHelper;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.jalrafen.audiobible.widget.TvItemPresenter;
import com.jalrafen.resourcelib.Category;
import com.jalrafen.resourcelib.ExternalResource;

public class TvResourcesFragment extends TvFragment implements IResourceUpdater, OnItemViewClickedListener,
        TvFocusHelper
{
    /**
     * Null until onCreateView runs setBrowseFragment, so requestDefaultViewFocus and setAdapter
     * depend on that order.
     */
    private TvBrowseFragment _browseFragment;
    private ResourceActivityHelper _helper;
    /**
     * Only read in setBrowseFragment, so it must be set before onCreateView; setting it later does
     * not reach an existing browse fragment.
     */
    private View _headerFocusView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = loadContentView(R.layout.activity_tv_browse, inflater, container);
        initialize();
        setBrowseFragment();
        showWaitIndicator(null, false);
        loadResources();
        return v;
    }

    @Override
    public void requestDefaultViewFocus()
    {
        // Default focus goes to the headers column, not to any item row.
        Fragment headersFragment = _browseFragment.getHeadersSupportFragment();
        if (headersFragment != null)
        {
            View view = headersFragment.getView();
            if (view != null)
            {
                view.requestFocus();
            }
        }
    }

    /**
     * Returns this so it can be chained right after construction.
     */
    public TvResourcesFragment setHeaderFocusView(View view)
    {
        _headerFocusView = view;
        return this;
    }

    @Override
    public void onAudioCommand(String action, String type, String track, String audioID)
    {
        //not needed
    }

    @Override
    public void onAudioServiceConnected()
    {
        //not needed
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the helper started in initialize; onDestroy comes after onCreateView, so _helper
        // is set here when the view was created.
        _helper.stop();
        _helper = null;
    }

    @Override
    public void onLoad()
    {
        loadResources();
    }

    @Override
    public void onRefresh()
    {
        loadResources();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder,
                              Row row)
    {
        // Other item types are ignored, so only resources open details.
        if (item instanceof ExternalResource)
        {
            ExternalResource resource = (ExternalResource) item;
            Intent intent = new Intent(getActivity(), TvResourceDetailsActivity.class);
            // The details activity is given only the resource id under the "id" key, not the
            // object.
            intent.putExtra("id", resource.getId());
            startActivity(intent);
        }
    }

    @Override
    public void onResourceDownloaded(ExternalResource resource)
    {
        //not used
    }

    @Override
    public void onResourceDownloadError(ExternalResource resource, int nError, String error)
    {
        //not used
    }

    private void initialize()
    {
        // Stops an earlier helper when the view is created again, so two helpers never run for one
        // fragment.
        if (_helper != null)
        {
            _helper.stop();
        }
        _helper = new ResourceActivityHelper(this, getActivity());
        _helper.start();
    }

    private void setBrowseFragment()
    {
        _browseFragment = new TvBrowseFragment();
        _browseFragment.setDefaultFocusView(_headerFocusView);
        _browseFragment.setBrandColor(getResources().getColor(R.color.app_bar_color, null));
        // An empty row adapter is set first so the click listener is registered before any
        // resources load.
        setAdapter(new ArrayObjectAdapter(new ListRowPresenter()));
        // Replace, rather than add, keeps a single browse fragment in the container when the view
        // is recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, _browseFragment).commit();
    }

    /**
     * Does nothing before setBrowseFragment; the click listener is registered again on each call.
     */
    protected void setAdapter(ObjectAdapter adapter)
    {
        if (_browseFragment != null)
        {
            _browseFragment.setAdapter(adapter);
            _browseFragment.setOnItemViewClickedListener(this);
        }
    }

    private void loadResources()
    {
        ResourceManager resourceManager = Managers.get(ResourceManager.class);
        // If the manager is not ready, or the list below is empty, nothing changes and the wait
        // indicator stays until a later onLoad or onRefresh succeeds.
        if (resourceManager.isInitialized() && !requireActivity().isFinishing())
        {
            if (resourceManager.getAllResources().length > 0)
            {
                hideWaitIndicator();

                ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
                BillingManager billingManager = Managers.get(BillingManager.class);

                ArrayObjectAdapter pcAdapter = new ArrayObjectAdapter(new TvItemPresenter(TvItemPresenter.STYLE_SQUARE,
                        false));
                for (ExternalResource r : resourceManager.getAllResources())
                {
                    // Example: a paid Video the user does not own is left out of this row but
                    // still shows in its category rows below.
                    if (isUsableType(r) && (r.isFree() || billingManager.isOwned(r)))
                    {
                        pcAdapter.add(r);
                    }
                }
                // Empty rows are skipped so no header appears without items.
                if (pcAdapter.size() > 0)
                {
                    HeaderItem header = new HeaderItem(getString(R.string.my_purchases_title));
                    rowsAdapter.add(new ListRow(header, pcAdapter));
                }

                Category[] categories = resourceManager.getResourceCategories();
                for (Category c : categories)
                {
                    ArrayObjectAdapter adapter = new ArrayObjectAdapter(new TvItemPresenter(TvItemPresenter.STYLE_SQUARE,
                            false));
                    // Category rows filter only by type, not by ownership, so an owned resource
                    // can appear both here and in the purchases row.
                    for (ExternalResource r : resourceManager.getResourcesForCategory(c))
                    {
                        if (isUsableType(r))
                        {
                            adapter.add(r);
                        }
                    }
                    if (adapter.size() > 0)
                    {
                        HeaderItem header = new HeaderItem(c.getName());
                        rowsAdapter.add(new ListRow(header, adapter));
                    }
                }

                // The rows are rebuilt from scratch on every load, so repeated calls never
                // duplicate rows.
                setAdapter(rowsAdapter);
            }
        }
    }

    private boolean isUsableType(ExternalResource resource)
    {
        // The match is exact and case-sensitive, so a type of "audio" or any other value is
        // excluded from every row.
        return resource.getResourceType().equals("Audio") || resource.getResourceType().equals("Video") ||
                resource.getResourceType().equals("Series");
    }
}
