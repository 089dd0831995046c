package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Row;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.text.AnnotatedString;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The TV start and what a person sees and presses on the TV screens, for their tests. */
final class TvScreens
{
    private TvScreens()
    {
    }

    /** Starts the app from the launcher as a TV does, up to the TV main screen, and serves its services. */
    static TvMainActivity startTv()
    {
        AppStart start = AppStart.start(60000, TvMainActivity.class);
        assertEquals(TvMainActivity.class, start.screen.getClass());
        Host.serve();
        return (TvMainActivity) start.screen;
    }

    /** Signs in on the Account tab with the email and password of the server's account. */
    static void signInOnAccountTab(TvMainActivity main)
    {
        press(main, R.id.tv_main_account_button);
        MediaScreens.waitFor("the sign-in tabs", () -> main.findViewById(R.id.tabs) != null && main.findViewById(R.id.tabs).isShown());
        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        ((EditText) main.findViewById(R.id.tv_login_email_edit_text)).setText("reader@example.com");
        ((EditText) main.findViewById(R.id.tv_login_password_edit_text)).setText("bible123");
        press(main, R.id.tv_login_sign_in_button);
        MediaScreens.waitFor("the account details", () -> main.findViewById(R.id.tv_login_details_container).isShown());
    }

    /** Starts the TV, signs in once the store has loaded (the restore then opens the home page) and shows Home. */
    static TvMainActivity openHome()
    {
        TvMainActivity main = startTv();
        MediaScreens.waitFor("the resource store", () -> ResourceManager.manager().getAllResources().length > 0);
        signInOnAccountTab(main);
        press(main, R.id.tv_main_home_button);
        MediaScreens.waitFor("the home rows", () -> !cards(main).isEmpty());
        return main;
    }

    /** Moves the selection of a browse page down to the row with this header, as the D-pad does. */
    static void showRow(androidx.fragment.app.FragmentActivity activity, String header)
    {
        BrowseSupportFragment browse = browse(activity.getSupportFragmentManager());
        for (int i = 0; browse != null && i < browse.getAdapter().size(); i++)
            if (header.equals(((Row) browse.getAdapter().get(i)).getHeaderItem().getName()))
            {
                browse.setSelectedPosition(i, false);
                AppStart.runUntil(() -> false, 300);
                return;
            }
        throw new AssertionError("no row " + header);
    }

    /** The row headers of the shown browse page. */
    static List<String> rows(androidx.fragment.app.FragmentActivity activity)
    {
        BrowseSupportFragment browse = browse(activity.getSupportFragmentManager());
        List<String> headers = new ArrayList<>();
        for (int i = 0; browse != null && i < browse.getAdapter().size(); i++)
            headers.add(((Row) browse.getAdapter().get(i)).getHeaderItem().getName());
        return headers;
    }

    private static BrowseSupportFragment browse(androidx.fragment.app.FragmentManager fm)
    {
        for (Fragment f : fm.getFragments())
        {
            if (f instanceof BrowseSupportFragment && f.isVisible())
                return (BrowseSupportFragment) f;
            BrowseSupportFragment inner = f.isVisible() ? browse(f.getChildFragmentManager()) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** The titles of the shown leanback cards. */
    static List<String> cards(Activity activity)
    {
        List<String> titles = new ArrayList<>();
        for (View v : MediaScreens.views(activity.getWindow().getDecorView(), v -> v instanceof ImageCardView))
            titles.add(String.valueOf(((ImageCardView) v).getTitleText()));
        return titles;
    }

    /** Presses the first shown card with this title (the one in the upper row). */
    static void pressCard(Activity activity, String title)
    {
        List<View> found = MediaScreens.views(activity.getWindow().getDecorView(), v -> v instanceof ImageCardView && title.equals(String.valueOf(((ImageCardView) v).getTitleText())));
        assertTrue("no card \"" + title + "\" among " + cards(activity), !found.isEmpty());
        found.get(0).performClick();
        AppStart.runUntil(() -> false, 100);
    }

    static void press(Activity activity, int id)
    {
        View view = activity.findViewById(id);
        assertTrue("no shown view " + activity.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        AppStart.runUntil(() -> false, 100);
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the shown view that shows exactly this text. */
    static void pressText(Activity activity, String text)
    {
        View v = MediaScreens.text(activity, text);
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        AppStart.runUntil(() -> false, 100);
    }

    // ---- Compose screens: what their semantics show, and their click, focus and text actions

    /**
     * Compose screens with an endless animation (a spinner) would keep Robolectric's frame clock
     * running forever; with the choreographer paused, frames come only as time is let pass here.
     */
    static void pauseFrames()
    {
        ShadowChoreographer.setPaused(true);
    }

    /** Lets a few frames' time pass, so the screen recomposes and draws. */
    static void frames()
    {
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    static void waitForFrames(String what, BooleanSupplier done)
    {
        MediaScreens.waitFor(what, () -> {
            frames();
            return done.getAsBoolean();
        });
    }

    /** The texts a Compose screen shows, in composition order. */
    static List<String> composeTexts(Activity activity)
    {
        List<String> texts = new ArrayList<>();
        for (SemanticsNode node : composeNodes(activity))
        {
            List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (text != null)
                for (AnnotatedString t : text)
                    texts.add(t.getText());
        }
        return texts;
    }

    static List<SemanticsNode> composeNodes(Activity activity)
    {
        List<SemanticsNode> nodes = new ArrayList<>();
        for (View root : MediaScreens.views(activity.getWindow().getDecorView(), v -> v instanceof RootForTest))
            addNodes(((RootForTest) root).getSemanticsOwner().getUnmergedRootSemanticsNode(), nodes);
        return nodes;
    }

    private static void addNodes(SemanticsNode node, List<SemanticsNode> nodes)
    {
        nodes.add(node);
        for (SemanticsNode child : node.getChildren())
            addNodes(child, nodes);
    }

    /** Runs the action of the nearest node, from the one showing this text up, that has it. */
    static <T extends kotlin.Function<Boolean>> T composeAction(Activity activity, String text, SemanticsPropertyKey<AccessibilityAction<T>> key)
    {
        for (SemanticsNode node : composeNodes(activity))
        {
            List<AnnotatedString> shown = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (shown == null || shown.stream().noneMatch(t -> t.getText().equals(text)))
                continue;
            for (SemanticsNode n = node; n != null; n = n.getParent())
            {
                AccessibilityAction<T> action = n.getConfig().getOrElseNullable(key, () -> null);
                if (action != null)
                    return action.getAction();
            }
        }
        throw new AssertionError("no \"" + text + "\" with that action among " + composeTexts(activity));
    }

    static void composeClick(Activity activity, String text)
    {
        composeAction(activity, text, SemanticsActions.INSTANCE.getOnClick()).invoke();
        frames();
    }

    static void composeFocus(Activity activity, String text)
    {
        composeAction(activity, text, SemanticsActions.INSTANCE.getRequestFocus()).invoke();
        frames();
    }

    /** Types into the text field that shows this placeholder. */
    static void composeType(Activity activity, String placeholder, String value)
    {
        composeAction(activity, placeholder, SemanticsActions.INSTANCE.getSetText()).invoke(new AnnotatedString(value, java.util.Collections.emptyList(), java.util.Collections.emptyList()));
        frames();
    }
}
