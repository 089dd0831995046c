package com.jalrafen.audiobible.view;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.List;

/**
 * StyleableWebView for study notes. A note is shown in the styled wrapper page with the Bible's
 * style sheets, relative to the Bible's html folder; links go to the StudyTreeViewClient. The
 * text can be pinch-zoomed, and the on-screen zoom controls can be hidden.
 */
public class StudyTreeView extends StyleableWebView {

    /**
     * Decides what a link in the note does. Returning true means the link was handled and the
     * view does not follow it.
     */
    public static class StudyTreeViewClient {
        public boolean shouldHandleURL(String url) {
            return false;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private StudyTreeViewClient _client;
    private String _htmlPath = "";
    private List<String> _styleSheets;

    // </editor-fold>

    public StudyTreeView(final Context context) {
        super(context);

        getSettings().setBuiltInZoomControls(true);

        setWebViewClient(new StyleableWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return _client != null && _client.shouldHandleURL(request.getUrl().toString());
            }
        });
    }

    public void setStudyTreeClient(final StudyTreeViewClient client) {
        _client = client;
    }

    public void setControlsHidden(final boolean hidden) {
        getSettings().setDisplayZoomControls(!hidden);
    }

    /**
     * The folder the note's relative links and images resolve against.
     */
    public void setHTMLPath(final String htmlPath) {
        _htmlPath = htmlPath != null ? htmlPath : "";
    }

    public void setStyleSheets(final List<String> styleSheets) {
        _styleSheets = styleSheets;
    }

    public void loadNote(final String html) {
        setHTML(html, _styleSheets, _htmlPath, false);
    }
}
