package com.jalrafen.audiobible.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalrafen.audiobible.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen with a web view and a bar of back, forward and reload buttons. Each link the page opens is
 * offered to handlesUrl; a handled link goes to processUrl and, when that returns true, the screen
 * closes. Back steps back through the page history before it leaves the screen.
 */
public class HtmlViewerActivity extends BaseActivity {

    private final Logger _logger = LoggerFactory.getLogger(HtmlViewerActivity.class);

    private WebView _webView;
    private View _navigationBar;
    private View _backButton;
    private View _forwardButton;
    private ProgressBar _progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A subclass still runs its onCreate when the base finished the activity; the views then
        // exist but nothing is loaded.
        setContentView(R.layout.activity_html_viewer);
        setDisplayHomeAsUpEnabled(true);

        _webView = findViewById(R.id.html_viewer_web_view);
        _navigationBar = findViewById(R.id.html_viewer_navigation_bar);
        _backButton = findViewById(R.id.html_viewer_back_button);
        _forwardButton = findViewById(R.id.html_viewer_forward_button);
        _progressBar = findViewById(R.id.html_viewer_progress_bar);

        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Local pages (about files, Bible and study content) are loaded from file URLs.
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        _webView.setWebViewClient(new HtmlViewerClient());

        _backButton.setOnClickListener(v -> _webView.goBack());
        _forwardButton.setOnClickListener(v -> _webView.goForward());
        findViewById(R.id.html_viewer_reload_button).setOnClickListener(v -> _webView.reload());

        updateNavigationButtons();
    }

    @Override
    public void onBackPressed() {
        if (_webView != null && _webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        if (_webView != null) {
            _webView.stopLoading();
            _webView.destroy();
            _webView = null;
        }

        super.onDestroy();
    }

    public void showNavigationButtons(boolean show) {
        _navigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * With useReadability the text of the page is resized to a readable size.
     */
    public void loadUrl(String url, boolean useReadability) {
        _webView.getSettings().setLayoutAlgorithm(useReadability
            ? WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            : WebSettings.LayoutAlgorithm.NORMAL);

        _webView.loadUrl(url);
    }

    /**
     * Relative links in the html resolve against basePath, a local folder; without one they do not
     * resolve.
     */
    public void loadDataWithBaseURL(String basePath, String html) {
        String baseUrl = basePath != null ? "file://" + basePath + (basePath.endsWith("/") ? "" : "/") : null;

        _webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * Whether processUrl takes the url instead of the web view. None by default.
     */
    public boolean handlesUrl(String url) {
        return false;
    }

    /**
     * Returns true when the url was handled and the screen should close.
     */
    public boolean processUrl(String url) {
        return false;
    }

    private void updateNavigationButtons() {
        // A page can finish loading after onDestroy has released the web view.
        if (_webView == null) {
            return;
        }

        setButtonEnabled(_backButton, _webView.canGoBack());
        setButtonEnabled(_forwardButton, _webView.canGoForward());
    }

    private static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Dimmed when there is no page to go to
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    private class HtmlViewerClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (handlesUrl(url)) {
                if (processUrl(url)) {
                    finish();
                }
                return true;
            }

            // Links such as mailto: and tel: go to the app that handles them.
            String scheme = request.getUrl().getScheme();
            if (scheme != null && !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file")
                    && !scheme.equals("about") && !scheme.equals("data")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    _logger.warn("No app opens " + url);
                }
                return true;
            }

            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            _progressBar.setVisibility(View.GONE);
            updateNavigationButtons();
        }
    }
}
