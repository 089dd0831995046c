/*
 * Leanback browse fragment that hides its title and sends upward focus searches from the browse
 * frame to a view supplied by the host. Returning null for other directions lets BrowseFrameLayout
 * run its normal focus search, and a null default view does the same for up.
 */
package com.jalrafen.audiobible.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.BrowseFrameLayout;

import com.jalrafen.audiobible.R;

public class TvBrowseFragment extends BrowseSupportFragment {

    private View _defaultFocusView;

    public void setDefaultFocusView(View v) {
        _defaultFocusView = v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showTitle(false);

        if(this.getView() != null) {
            BrowseFrameLayout browseFrameLayout = this.getView().findViewById(R.id.browse_frame);

            browseFrameLayout.setOnFocusSearchListener((view1, direction) -> {
                if(direction == View.FOCUS_UP) {
                    return _defaultFocusView;
                }

                return null;
            });
        }
    }

}
