/*
 * Opens the app's web screens from intents and checks what the shown web view was given to load or
 * was asked to do. Through Robolectric's shadow web view, each test reads the last loaded URL or
 * HTML, the back-step calls and the web view client that decides links. follow() drives that
 * client as the web view would when a page link is followed. A true answer means the screen took
 * the link over, by starting another app or closing with a result, while a false answer leaves the
 * link to load in the page.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.MediaScreens.intent;
import static com.jalrafen.audiobible.activity.MediaScreens.open;
import static com.jalrafen.audiobible.activity.MediaScreens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** Web pages, as the menu's web actions and the app's own pages open them. */
@RunWith(AppTestRunner.class)
public class WebPagesTest
{
    private static ShadowWebView web(Activity screen)
    {
        // The web view has to exist under this id on every screen these tests open; a screen
        // without it makes this cast hand null to shadowOf.
        return shadowOf((WebView) screen.findViewById(R.id.html_viewer_web_view));
    }

    /** A link the page opens, as the web view offers it to the screen. */
    private static boolean follow(Activity screen, String url)
    {
        WebView view = screen.findViewById(R.id.html_viewer_web_view);
        // A main-frame GET from a user gesture with no headers, so the client decides only on the
        // URL.
        WebResourceRequest request = new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A null client, meaning the screen never set one, would throw here rather than answer.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    @Test
    public void menuWebPageLoadsWithNavigationAndLinksToOtherApps()
    {
        MediaScreens.startApp();
        // The page is expected to load exactly the help URL with the login details added as
        // parameters, so the comparison below uses this same string.
        String url = LoginManager.manager().addLoginDetailsToUrlParams(RuntimeEnvironment.getApplication().getString(R.string.help_url));
        WebActivity help = open(intent(WebActivity.class).putExtra("title", "Help").putExtra("url", url)
                .putExtra("RESTORE_PURCHASES_ON_CLOSE", false).putExtra("hideNavBar", false));
        assertEquals("Help", help.getTitle().toString());
        assertEquals(url, web(help).getLastLoadedUrl());
        assertTrue(help.findViewById(R.id.html_viewer_navigation_bar).isShown());
        assertTrue(((WebView) help.findViewById(R.id.html_viewer_web_view)).getSettings().getJavaScriptEnabled());

        // web links stay in the page; a mail link goes to the mail app
        assertFalse(follow(help, "https://help.example/pages/privacy.html"));
        assertTrue(follow(help, "mailto:help@publisher.example"));
        assertEquals("mailto:help@publisher.example", started(help).getDataString());

        // back steps through the page's history before it leaves
        web(help).setCanGoBack(true);
        help.onBackPressed();
        assertEquals(1, web(help).getGoBackInvocations());
        assertFalse(help.isFinishing());
        web(help).setCanGoBack(false);
        help.onBackPressed();
        assertTrue(help.isFinishing());

        // a popup page without its navigation bar
        WebPopupActivity popup = open(intent(WebPopupActivity.class).putExtra("title", "About").putExtra("url", url).putExtra("hideNavBar", true));
        assertEquals(url, web(popup).getLastLoadedUrl());
        assertFalse(popup.findViewById(R.id.html_viewer_navigation_bar).isShown());
    }

    @Test
    public void externalPagesHtmlAndCustomSchemeResults()
    {
        MediaScreens.startApp();
        // Given an address like this one, the screen hands it to another app as the started
        // intent's data and closes itself rather than loading it.
        String external = "https://www.publisher.example/donate?fswt=External";
        WebActivity outside = open(intent(WebActivity.class).putExtra("url", external));
        assertEquals(external, started(outside).getDataString());
        assertTrue(outside.isFinishing());

        WebActivity page = open(intent(WebActivity.class).putExtra("title", "Copyrights").putExtra("html", "<p>No rights reserved.</p>")
                .putExtra("html_base_path", "/data/html"));
        assertEquals("Copyrights", page.getTitle().toString());
        ShadowWebView.LoadDataWithBaseURL loaded = web(page).getLastLoadDataWithBaseURL();
        assertEquals("file:///data/html/", loaded.baseUrl);
        assertEquals("<p>No rights reserved.</p>", loaded.data);

        // a page that answers on the caller's scheme closes with that answer
        WebActivity terms = open(intent(WebActivity.class).putExtra("url", "https://help.example/pages/terms.html")
                .putExtra("CUSTOM_SCHEME", "eula://"));
        // A link on the scheme given as CUSTOM_SCHEME is taken over: the screen sets RESULT_OK
        // with the full link as the "url" extra and finishes.
        assertTrue(follow(terms, "eula://results?accepted=true"));
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals("eula://results?accepted=true", shadowOf(terms).getResultIntent().getStringExtra("url"));
    }
}
