/*
 * Shows either a URL or an HTML string from the launching intent in the inherited HTML viewer,
 * titled from the TITLE extra. A URL containing "fswt=external", in any letter case, is opened in
 * the system browser instead, and the activity finishes at once. When a CUSTOM_SCHEME extra is
 * given, URLs starting with it become the activity's RESULT_OK result, with the URL in the URL
 * extra. The RESTORE_PURCHASES_ON_CLOSE flag makes onDestroy ask BillingManager to restore
 * purchases.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalrafen.audiobible.data.billing.BillingManager;

public class WebActivity extends HtmlViewerActivity {
	public static final String URL = "url";
	public static final String HTML = "html";
    public static final String HTML_BASE_PATH = "html_base_path";
    public static final String TITLE = "title";
    public static final String HIDE_NAV_BAR = "hideNavBar";
    public static final String USE_READABILITY = "useReadability";
    public static final String RESTORE_PURCHASES_ON_CLOSE = "RESTORE_PURCHASES_ON_CLOSE";

    public static final String CUSTOM_SCHEME = "CUSTOM_SCHEME";

    private boolean _bForceRestorePurchasesOnClose = Boolean.FALSE;

    private String customScheme = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

        String url = intent.getStringExtra(URL);
        String html = intent.getStringExtra(HTML);
        String basePath = intent.getStringExtra(HTML_BASE_PATH);

        this.customScheme = intent.getStringExtra(CUSTOM_SCHEME);

		// A URL wins over HTML when both extras are set; with neither, nothing is loaded.
		if (url != null) {
		    if (this.shouldLaunchExternalBrowser(url)){
                Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.startActivity(shareIntent);
                this.finish();
            } else {
                if (intent.getBooleanExtra(HIDE_NAV_BAR, false)) {
                    showNavigationButtons(false);
                }

                // This is read only on the in-app URL path, so HTML pages and external-browser
                // URLs never restore purchases on close.
                _bForceRestorePurchasesOnClose = intent.getBooleanExtra(RESTORE_PURCHASES_ON_CLOSE, Boolean.FALSE);

                loadUrl(url, intent.getBooleanExtra(USE_READABILITY, false));
                setTitle(intent.getStringExtra(TITLE));
            }
		} else if (html != null) {
		    loadDataWithBaseURL(basePath, html);
			setTitle(intent.getStringExtra(TITLE));
		}
	}

    @Override
    public boolean handlesUrl(String url) {
        // A case-sensitive prefix test; when either value is null, the base class decides.
        if (url != null && customScheme != null) {
            return url.startsWith(customScheme);
        } else {
            return super.handlesUrl(url);
        }
    }

    @Override
    public boolean processUrl(String url) {
        if (handlesUrl(url)) {
            // This only records the result; the activity is not finished here.
            setResult(RESULT_OK, new Intent().putExtra(URL, url));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
	    if (_bForceRestorePurchasesOnClose) {
	        BillingManager.manager().restorePurchases(false);
        }

	    super.onDestroy();
    }

    private Boolean shouldLaunchExternalBrowser(String url){
        return  url.toLowerCase().contains("fswt=external");
    }
}
