/*
 * Exercises the About, guide, What's new, log viewer and feedback screens against a started app
 * and the runner's stub server. Each test builds its screen with Robolectric and lets queued work
 * run. It then drives the screen through clicks and reads the outcome from recorded intents,
 * shadow dialogs, toasts or WebView load data. The feedback test also finds the stored record
 * among the stub server's files by its note.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.widget.SectionedListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

@RunWith(AppTestRunner.class)
public class AboutGuideFeedbackTest
{
    @Test
    public void aboutShowsVersionAndCopyrights()
    {
        AppStart.start(60000);
        Activity about = open(AboutActivity.class);
        ListView rows = about.findViewById(R.id.about_list_view);
        // Rows are found by their title rather than by position, and rowOf fails the test if a
        // title is missing.
        int version = rowOf(rows, about.getString(R.string.about_version));
        int copyrights = rowOf(rows, about.getString(R.string.about_copyrights));
        // The first row's item is the full app name itself.
        assertEquals(about.getString(R.string.app_name_full), rows.getAdapter().getItem(0));

        // With a null view, performItemClick passes the row index as both position and id; the
        // version dialog it opens is read back as the latest dialog.
        rows.performItemClick(null, version, version);
        AlertDialog versionDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(versionDialog).getMessage().toString().contains(BuildConfig.VERSION_NAME));

        rows.performItemClick(null, copyrights, copyrights);
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        String html = page.getStringExtra(WebActivity.HTML);
        assertTrue(html.contains(Library.manager().getCurrentBible().getName()));
        assertTrue(html.contains("Open source software used in this app"));

        int edition = rowOf(rows, "About this edition");
        assertTrue("the Bible's own section follows", edition > copyrights);
        rows.performItemClick(null, edition, edition);
        Intent material = shadowOf(about).getNextStartedActivity();
        assertEquals(RelatedMaterialActivity.class.getName(), material.getComponent().getClassName());
        assertEquals("About this edition", material.getStringExtra("title"));
        assertTrue(new File(material.getStringExtra("file")).isFile());
    }

    @Test
    public void guideAndWhatsNewShowTheGuidePages()
    {
        AppStart.start(60000);
        Activity guide = open(GuideActivity.class);
        // The pager's pages are searched depth first, so the first WebView in child order is the
        // page that gets checked.
        WebView page = firstOf(guide.findViewById(R.id.guide_view_pager), WebView.class);
        assertNotNull("no guide page shown", page);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("What's new"));
        Button action = guide.findViewById(R.id.guide_action_button);
        assertEquals(guide.getString(R.string.done), action.getText().toString());
        // With Done on the action button and Skip gone, one click on the action must finish the
        // guide.
        assertEquals(View.GONE, guide.findViewById(R.id.guide_skip_button).getVisibility());
        action.performClick();
        assertTrue(guide.isFinishing());

        Activity whatsNew = open(WhatsNewActivity.class);
        assertTrue(shadowOf((WebView) whatsNew.findViewById(R.id.webview)).getLastLoadData().data.contains("What's new"));
        whatsNew.findViewById(R.id.done_button).performClick();
        assertTrue(whatsNew.isFinishing());
    }

    @Test
    public void logViewerShowsNewestLogWithErrorsMarked() throws Exception
    {
        // Two log files are written into the app's files directory, each with a timestamp in its
        // name, and the viewer must open the newer one first.
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "audiobible.2098-01-01__08-00-00-000.log").toPath(), "INFO older run");
        Files.writeString(new File(logs, "audiobible.2099-06-01__10-20-30-000.log").toPath(), "INFO started\n\nERROR it broke");

        // No app start is needed here, because the viewer only reads the log directory.
        LogViewerActivity viewer = Robolectric.buildActivity(LogViewerActivity.class).setup().get();
        // The text view is reached by position: the content root's first child is the ScrollView,
        // and its first child is the TextView.
        TextView text = (TextView) ((ScrollView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("INFO started\n\nERROR it broke", text.getText().toString());
        // Only the ERROR line is marked: exactly one red span runs from the start of that line to
        // the end of the text, and the INFO line and the blank line stay uncoloured.
        ForegroundColorSpan[] marks = ((Spanned) text.getText()).getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(Color.RED, marks[0].getForegroundColor());
        assertEquals("ERROR it broke", text.getText().subSequence(((Spanned) text.getText()).getSpanStart(marks[0]), text.length()).toString());

        // The file picker is the action bar's custom view; position 0 is the newest file, labelled
        // with its timestamp as month/day/year and time.
        Spinner files = (Spinner) viewer.getSupportActionBar().getCustomView();
        TextView label = (TextView) files.getAdapter().getView(0, null, files);
        assertEquals("06/01/2099 10:20:30", label.getText().toString());
        // Selecting position 1 loads the older file, and the zero-limit run lets the selection
        // take effect before the text is read again.
        files.setSelection(1);
        AppStart.runUntil(() -> true, 0);
        assertEquals("INFO older run", text.getText().toString());
    }

    @Test
    public void feedbackWithLogsIsReceivedByTheServer() throws Exception
    {
        AppStart.start(60000);
        File logs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "audiobible.2099-01-01__00-00-00-000.log").toPath(), "INFO for the feedback");
        // nanoTime makes the note unique, so receivedFeedback finds this run's record even when
        // the server still holds earlier ones.
        String note = "The audio stops at John 3:16 (" + System.nanoTime() + ")";

        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        Activity feedback = controller.get();
        ((TextView) feedback.findViewById(R.id.feedbackEmailAddress)).setText("listener@example.com");
        // The first send has an email address but no note, so it is refused with the
        // message-required dialog.
        shadowOf(feedback).clickMenuItem(R.id.feedback_send_action_select);
        AlertDialog noNote = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(feedback.getString(R.string.feedback_message_required), shadowOf(noNote).getMessage().toString());
        noNote.dismiss();
        ((TextView) feedback.findViewById(R.id.userFeedback)).setText(note);
        ((CheckBox) feedback.findViewById(R.id.sendLogsCheckbox)).setChecked(true);
        shadowOf(feedback).clickMenuItem(R.id.feedback_send_action_select);
        // Sending happens in the background, and the screen finishes only after it succeeds, so
        // this waits up to 10 s.
        assertTrue(AppStart.runUntil(feedback::isFinishing, 10000));
        assertEquals(feedback.getString(R.string.user_feedback_successfully_sent_toast), ShadowToast.getTextOfLatestToast());

        Path received = receivedFeedback(note);
        assertNotNull("the server has no such feedback", received);
        JSONObject record = new JSONObject(Files.readString(received));
        assertEquals("listener@example.com", record.getString("email"));
        // The attachment is stored beside the record under the same name, with .zip in place of
        // .json.
        Path attachment = received.resolveSibling(received.getFileName().toString().replace(".json", ".zip"));
        assertTrue("the logs were not attached", Files.size(attachment) > 0);
    }

    // ------------------------------------------------------------------ helpers

    private static Activity open(Class<? extends Activity> cls)
    {
        // Each screen gets an explicit intent that names itself, and queued work then runs once
        // before the screen is returned.
        Activity activity = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
        AppStart.runUntil(() -> true, 0);
        return activity;
    }

    private static int rowOf(ListView rows, String title)
    {
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
        {
            Object item = rows.getAdapter().getItem(i);
            // Only ItemInfo rows carry titles, so section headers and any other items are passed
            // over.
            if (item instanceof SectionedListAdapter.ItemInfo && title.equals(((SectionedListAdapter.ItemInfo) item).title))
                return i;
        }
        throw new AssertionError("no row " + title);
    }

    private static <T extends View> T firstOf(View view, Class<T> type)
    {
        // The view itself is tested before its children, so a matching group is returned before
        // anything inside it.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The feedback record the server stored with this note, or null. */
    private static Path receivedFeedback(String note) throws Exception
    {
        // The stub server's state directory comes from a system property, and the feedback records
        // sit under it as JSON files.
        Path dir = java.nio.file.Paths.get(System.getProperty("stub.server.state"), "feedback");
        try (Stream<Path> files = Files.list(dir))
        {
            // The cast to Iterable lets the stream be walked with a for-each, so a match returns
            // at once while try-with-resources still closes the listing.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".json"))::iterator)
                if (note.equals(new JSONObject(Files.readString(file, StandardCharsets.UTF_8)).optString("notes")))
                    return file;
        }
        // Null means no record's notes field equals the note, and the caller turns that into a
        // failure.
        return null;
    }
}
