package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrafen.audiobible.R;

/**
 * Shows the page given by the "url" extra in a full-screen web view on TV. Back goes back in the
 * page history first, then leaves.
 */
public class TvWebBrowserActivity extends TvActivity {
    public static final String URL = "url";

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tv_web_browser);
        setGAScreenName("TV Web Browser");

        _webView = findViewById(R.id.tv_web_browser_web_view);
        _webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view instead of handing off to another app.
        _webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra(URL);
        if (url != null) {
            _webView.loadUrl(url);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && _webView != null && _webView.canGoBack()) {
            _webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (_webView != null) {
            _webView.destroy();
        }

        super.onDestroy();
    }
}
