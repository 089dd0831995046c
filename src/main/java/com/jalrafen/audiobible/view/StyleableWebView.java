/*
 * Hosts reader pages in a WebView. setHTML takes the body of a chapter's HTML, wraps it in a
 * bundled asset template, fills the template's placeholders with the current font, colors, column
 * mode and text direction, and loads the result. Later style and scroll changes are sent as calls
 * into the page's script through executeJavascript. Those calls are dropped until the page reports
 * through the "app" bridge that it is ready. The bridge then re-runs the page's resize handler and
 * fires the StyleableWebViewClient's onPageFinished, so per-page work belongs there, while scroll
 * callbacks from the base view go to an optional OnScrollListener.
 */
package com.jalrafen.audiobible.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleableWebView extends FixedWebView {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private static final String CSS_LINK =
        "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\" />\n";

    private final Logger _logger = LoggerFactory.getLogger(StyleableWebView.class);

    /**
     * Current style values; they are substituted into the template on the next setHTML and, where
     * an apply method exists, also pushed to the live page.
     */
    private int _fontSize;
    private String _font;
    private int _textColor;
    private int _backgroundColor;
    private boolean _multicolumn;
    private StyleableWebViewClient _webViewClient;
    private OnScrollListener _scrollListener;
    /**
     * Starts true and is false only between onUserScrollStarted and onUserScrollFinished, so only
     * scrolls the user drives reach the listener's onScroll.
     */
    private boolean _ignoreScrollChange = true;
    /**
     * Set false right before each page load and true only by the bridge callback;
     * executeJavascript checks it so no script runs before the page has reported that its
     * functions exist.
     */
    private boolean _jsLoaded;

    // </editor-fold>

    public interface OnScrollListener {
        void onScroll(int left, int top, int oldLeft, int oldTop);
        void onScrollFinished();
        void onSwipeDown();
        void onSwipeUp();
    }

    private void setJavaScriptLoaded(final boolean loaded) {
        _jsLoaded = loaded;
    }

    private boolean isJavaScriptLoaded() {
        return _jsLoaded;
    }

    /**
     * Exposed to page script as the object named app in setup. Its method is called on a WebView
     * background thread, so it posts its work to the main looper before touching the view.
     */
    public static class OnJavascriptLoadedListener {

        final StyleableWebView _webView;

        OnJavascriptLoadedListener(final StyleableWebView webView) {
            _webView = webView;
        }

        @JavascriptInterface
        public void onJavascriptLoaded() {
            new Handler(Looper.getMainLooper()).post(() -> {
                // The flag must be set first: executeJavascript ignores calls while it is false,
                // so otherwise the handleResize call below would be dropped.
                _webView.setJavaScriptLoaded(true);

                _webView.executeJavascript("handleResize()");

                    // Passes an empty URL, so a client's onPageFinished sees this call in addition
                    // to the framework's own call, which carries the real URL.
                    if (_webView._webViewClient != null) {
                        _webView._webViewClient.onPageFinished(_webView, "");
                    }
            });
        }
    }

    public StyleableWebView(final Context context) {
        this(context, null);
    }

    public StyleableWebView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public StyleableWebView(@NonNull final Context context, @Nullable final AttributeSet attrs,
                            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup();
    }

    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (!_ignoreScrollChange) {
            if (_scrollListener != null) {
                _scrollListener.onScroll(l, t, oldl, oldt);
            }
        }
    }

    @Override
    protected void onUserScrollStarted() {
        super.onUserScrollStarted();

        _ignoreScrollChange = false;
    }

    @Override
    protected void onUserScrollFinished() {
        super.onUserScrollFinished();

        // Reset before notifying, so any scroll change after this point, such as one caused by
        // performScroll, is not forwarded until the next user scroll starts.
        _ignoreScrollChange = true;

        if (_scrollListener != null) {
            _scrollListener.onScrollFinished();
        }
    }

    @Override
    protected void onSwipeDown() {
        super.onSwipeDown();

        if (_scrollListener != null) {
            _scrollListener.onSwipeDown();
        }
    }

    @Override
    protected void onSwipeUp() {
        super.onSwipeUp();

        if (_scrollListener != null) {
            _scrollListener.onSwipeUp();
        }
    }

    /**
     * Skipped in the layout editor's preview. Script and DOM storage serve the template page; file
     * and content access let it load assets and fonts by URL, while file pages are kept from
     * reading other file or cross-origin URLs.
     */
    private void setup() {
        if (!isInEditMode()) { // Don't apply setup for visual editor
            getSettings().setJavaScriptEnabled(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setAllowContentAccess(true);
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);

            // Set defaults for colors and font
            setBackgroundColor(Color.WHITE);
            // No page has reported loaded yet, so the text color and font calls only store values
            // here and take effect through setHTML's placeholders.
            setTextColor(Color.BLACK);
            setFont("sans-serif", 16);

            setWebChromeClient(new WebChromeClient());
            // Must be a StyleableWebViewClient, since setWebViewClient rejects any other type.
            setWebViewClient(new StyleableWebViewClient());

            addJavascriptInterface(new OnJavascriptLoadedListener(this), "app");
        }
    }

    /**
     * Keeps a typed reference so the bridge callback can call the client's onPageFinished; any
     * other client, including null, throws IllegalArgumentException.
     */
    @Override
    public void setWebViewClient(final WebViewClient client) {
        if (client instanceof StyleableWebViewClient) {
            super.setWebViewClient(client);

            _webViewClient = (StyleableWebViewClient) client;
        } else {
            throw new IllegalArgumentException("client must extend StyleableWebViewClient");
        }
    }

    public void setOnScrollListener(final OnScrollListener listener) {
        _scrollListener = listener;
    }

    public void setMulticolumn(final boolean multicolumn) {
        _multicolumn = multicolumn;

        applyColumns();
    }

    public boolean getMulticolumn() {
        return _multicolumn;
    }

    /**
     * Stores both values and, if a page is loaded, calls the page's setFontAndFamily with a fixed
     * first argument followed by the family and the size.
     */
    public void setFont(final String font, final int size) {
        _font = font;
        _fontSize = size;

        applyFont();
    }

    public String getFont() {
        return _font;
    }

    public int getFontSize() {
        return _fontSize;
    }

    public void setTextColor(final int color) {
        _textColor = color;

        applyTextColor();
    }

    public int getTextColor() {
        return _textColor;
    }

    /**
     * Colors the view itself and stores the value for the $BACKGROUND_COLOR$ placeholder; unlike
     * the text color, it sends nothing to a page that is already loaded.
     */
    @Override
    public void setBackgroundColor(final int color) {
        super.setBackgroundColor(color);

        _backgroundColor = color;
    }
    
    /**
     * Per-element styles are not stored, so they last only for the current page and are dropped
     * entirely if no page has loaded yet.
     */
    public void setTextColor(final int color, final String elementId) {
        applyTextColor(color, elementId);
    }

    public void setBold(final boolean bold, final String elementId) {
        applyBold(bold, elementId);
    }

    public void setBackgroundColor(final int color, final String elementId) {
        applyBackgroundColor(color, elementId);
    }

    public void setUnderlineColor(final int color, final String elementId) {
        applyUnderlineColor(color, elementId);
    }
    
    public void scroll(String direction, String elementId, boolean animate) {
        performScroll(direction, elementId, animate);
    }

    /**
     * Only logs, and loads nothing, when html is null or the template asset cannot be read.
     */
    public void setHTML(
            @Nullable final String html,
            @Nullable final List<String> stylesheets,
            @NonNull final String bundlePath,
            final boolean rtl) {
        if (html != null) {
            String wrapper = null;
            try {
                wrapper = FileUtils.read("/android_asset/html/page_android.html");

                final StringBuilder customCss = new StringBuilder();
                if (stylesheets != null) {
                    for (final String stylesheet : stylesheets) {
                        customCss.append(String.format(CSS_LINK, stylesheet.replace(
                            "/android_asset/", "file:///android_asset/")));
                    }
                }

                // Non-greedy with DOTALL, so the content of the first body element is taken across
                // line breaks; html without a body tag is used whole.
                final Pattern bodyPattern = Pattern.compile("<body>(.*?)</body>",
                    Pattern.MULTILINE | Pattern.DOTALL);
                final Matcher matcher = bodyPattern.matcher(html);
                String baseHtml = matcher.find() ? matcher.group(1) : html;
                baseHtml = baseHtml == null ? "" : baseHtml;

                // String.replace swaps every occurrence of each placeholder. The text color has
                // its quotes stripped, so rgba(0,0,0,255) goes in bare, while the background color
                // keeps the quotes that getJsColor adds.
                final String content = wrapper
                    .replace("$BUNDLE_PATH$", "file:///android_asset/html")
                    .replace("$FONTS_PATH$", "file:///android_res/font")
                    .replace("$CUSTOM_CSS$", customCss)
                    .replace("$CONTENT$", baseHtml)
                    .replace("$BODY_CLASS$", _multicolumn ? "columns" : "'")
                    .replace("$BACKGROUND_COLOR$",getJsColor(_backgroundColor))
                    .replace("$FONT_FAMILY$", _font)
                    .replace("$FONT_SIZE$", Integer.toString(_fontSize))
                    .replace("$FONT$", _font)
                    .replace("$TEXT_COLOR$",getJsColor(_textColor)
                    .replace("\"", ""))
                    .replace("$TEXT_DIRECTION$", rtl ? "rtl" : "ltr")
                    .replace("$TEXT_ALIGN$", rtl ? "right" : "left");

                // Cleared before loading so style calls made while the new page loads are dropped
                // rather than run on the old or half-built page; the bridge sets it again.
                setJavaScriptLoaded(false);

                // Clear the previous page
                loadUrl("about:blank");

                // Relative URLs inside the content resolve against bundlePath, while the
                // template's asset and font paths were already made absolute above.
                loadDataWithBaseURL("file://" + bundlePath + "/", content, "text/html", "UTF-8",
                    null);
            } catch (final IOException e) {
                _logger.error("Failed to load wrapper 'page.html'", e);
            }
        } else {
            _logger.error("html source is null");
        }
    }

    public void performScroll(
            @NonNull final String direction,
            @NonNull final String elementId,
            final boolean animate) {
        // Builds a call such as makeElementVisible("v3","down",true), with the id and the
        // direction placed between double quotes.
        executeJavascript("makeElementVisible(\"" + elementId + "\",\"" + direction + "\"," + animate + ")");
    }

    private void applyColumns() {
        executeJavascript("enableColumns(" + _multicolumn + ")");
    }

    private void applyFont() {
        executeJavascript("setFontAndFamily(\"roboto\", \"" + _font + "\", " + _fontSize + ")");
    }

    private void applyTextColor() {
        applyTextColor(_textColor, "body");
    }

    private void applyTextColor(final int color, final String elementId) {
        executeJavascript("setElementTextColor(\"" +elementId+"\","+ getJsColor(color) + ")");
    }

    private void applyBold(final boolean bold, final String elementId) {
        executeJavascript("setElementBold(\"" +elementId+"\","+bold+ ")");
    }

    private void applyBackgroundColor(final int color, final String elementId) {
        executeJavascript("setElementBackgroundColor(\"" +elementId+"\","+ getJsColor(color)+ ")");
    }

    private void applyUnderlineColor(final int color, final String elementId) {
        executeJavascript("setElementUnderlineColor(\"" +elementId+"\","+ getJsColor(color)+ ")");
    }

    /**
     * Runs the script on the current page through a javascript: URL; calls made while the flag is
     * false are discarded, not queued.
     */
    private void executeJavascript(@NonNull final String script) {
        if (isJavaScriptLoaded()) {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * Returns a quoted rgba string with every channel, alpha included, as an integer from 0 to
     * 255, e.g. opaque black gives "rgba(0,0,0,255)". A fully transparent color gives the bare
     * word null instead.
     */
    private String getJsColor(final int color) {
        final int r = Color.red(color);
        final int g = Color.green(color);
        final int b = Color.blue(color);
        final int a = Color.alpha(color);

        return a != 0 ? String.format(Locale.US, "\"rgba(%d,%d,%d,%d)\"", r, g, b, a) : "null";
    }

    /**
     * Pass-through base for the clients this view accepts; its onPageFinished is invoked both by
     * the framework and by the bridge once the page script reports that it has loaded.
     */
    public static class StyleableWebViewClient extends WebViewClient {
        public StyleableWebViewClient() {
            super();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

        }
    }
}
