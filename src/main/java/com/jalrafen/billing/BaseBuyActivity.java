/*
 * Base Activity for purchase screens. onCreate reads the store key, the product and the SKU from
 * the launching intent's extras into private fields, which subclasses read through the protected
 * getters. If there are no extras, the activity finishes. One reusable progress dialog is shown by
 * showWaiting and dismissed by stopWaiting; onDestroy and displayMessage also call stopWaiting, so
 * the busy dialog does not outlive the screen. displayMessage swaps the busy dialog for an alert
 * that can close the activity.
 */
package com.jalrafen.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseBuyActivity extends Activity {
    public static final String REQUESTED_PRODUCT = "REQUESTED_PRODUCT";
    public static final String REQUESTED_PRODUCT_SKU = "REQUESTED_PRODUCT_SKU";
    public static final String REQUESTED_STORE_KEY = "REQUESTED_STORE_KEY";

    private final Logger _logger = LoggerFactory.getLogger("Buy Activity");

    public Logger getLogger() {
        return _logger;
    }

    private String _key;
    private Product _theProduct;
    private String _sku;

    ProgressDialog _busyDialog;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            _key = bundle.getString(REQUESTED_STORE_KEY);
            // The product must be passed as a Parcelable under REQUESTED_PRODUCT, and
            // Product.CREATOR rebuilds it here.
            _theProduct = bundle.getParcelable(REQUESTED_PRODUCT);
            _sku = bundle.getString(REQUESTED_PRODUCT_SKU);
        }

        else {
            // Without extras all three fields stay null. finish() only schedules closing, so
            // subclass code after super.onCreate still runs and sees null getters.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWaiting();
    }

    protected Product getProduct()
    {
        return _theProduct;
    }

    protected String getSku() {
        return _sku;
    }

    protected String getKey() {
        return _key;
    }

    protected void showWaiting(String message) {
        // The dialog is created once and reused, so later calls only change the message and show
        // it again.
        if (_busyDialog == null)
            _busyDialog = new ProgressDialog(this);

        _busyDialog.setTitle(getString(R.string.please_wait_dialog_title));
        _busyDialog.setMessage(message);
        _busyDialog.setIndeterminate(true);
        _busyDialog.setCancelable(false);
        _busyDialog.show();
    }

    protected void stopWaiting() {

        if (_busyDialog != null) {
            if (_busyDialog.isShowing())
                _busyDialog.dismiss();
        }
    }

    protected void displayMessage(String title, String error, boolean bClose) {

        stopWaiting();

        // When bClose is set, both the OK button and the dismiss listener call finish, so the
        // activity closes however the alert goes away.
        final boolean finished = bClose;

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(error)
                .setPositiveButton("OK", (dialog1, whichButton) -> {
                    if (finished)
                        finish();
                }).create();

        alert.setOnDismissListener((dialog) -> {
            if (finished)
                finish();
        });

        alert.show();
    }
}
