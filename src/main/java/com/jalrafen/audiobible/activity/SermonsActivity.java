package com.jalrafen.audiobible.activity;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.fragment.SermonsCategoriesListFragment;

/**
 * Browses the sermons of one package: the categories first, then the sermons of the picked
 * category. Extras: PACKAGE_ID (the sermon package) and TITLE.
 */
public class SermonsActivity extends BaseFragmentActivity {
    public static final String PACKAGE_ID = "PACKAGE_ID";
    public static final String TITLE = "TITLE";

    private ProgressDialog _waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isFinishing()) {
            setContentView(R.layout.activity_generic_fragment);
            setDisplayHomeAsUpEnabled(true);
            setTitle(getIntent().getStringExtra(TITLE));
            setGAScreenName("Sermons");

            // After recreation the pushed fragments come back from the saved state.
            if (savedInstanceState == null) {
                SermonsCategoriesListFragment fragment = new SermonsCategoriesListFragment();
                Bundle arguments = new Bundle();
                arguments.putString(PACKAGE_ID, getIntent().getStringExtra(PACKAGE_ID));
                fragment.setArguments(arguments);
                push(fragment, "", false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        stopWaiting();
        super.onDestroy();
    }

    /**
     * One dialog is reused, so a second call only changes the message. Only stopWaiting removes
     * it.
     */
    public void showWaiting(String message) {
        if (_waitDialog == null) {
            _waitDialog = new ProgressDialog(this);
            _waitDialog.setIndeterminate(true);
            _waitDialog.setCancelable(false);
        }

        _waitDialog.setMessage(message);
        _waitDialog.show();
    }

    public void stopWaiting() {
        if (_waitDialog != null && _waitDialog.isShowing()) {
            _waitDialog.dismiss();
        }
    }
}
