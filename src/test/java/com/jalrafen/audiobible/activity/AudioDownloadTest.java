/*
 * Robolectric tests that remove chapter audio through the app's screens, fetch it again, and then
 * check the files on disk and whether each download button is shown. Each test starts the app
 * through StartedApp and opens screens as an intent would. It then polls with AppStart.runUntil,
 * using a limit in milliseconds, until the background work shows up in files, views or settings.
 * One test follows a licensed edition that lacks a licence, where the download button asks for a
 * purchase instead of fetching anything. The helpers find list rows by their visible text, tap a
 * view and then wait 300 ms, and map book and chapter indices to the current Bible's audio file.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.app.AudioService;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.fragment.PlayerFragment;
import com.jalrafen.audiobible.fragment.PlayerFragmentTest;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Chapter audio downloaded per testament, book, chapter or all, while the purchase gate holds. */
@RunWith(AppTestRunner.class)
public class AudioDownloadTest
{
    @After
    public void close()
    {
        // Runs after every test, including failed ones, so each test begins by starting the app
        // again.
        StartedApp.endProcess();
    }

    @Test
    public void testamentBookAndAllDownloadsFetchTheMissingAudio()
    {
        StartedApp.managers();
        BooksActivity books = openBooks();
        View nt = row(books, "New Testament");
        // When the app starts, every chapter file is already on disk, so the New Testament header
        // hides its download button; the remove step below is what brings it back.
        assertEquals("all audio came with the app", View.GONE, nt.findViewById(R.id.bible_content_header_download_button).getVisibility());

        tap(nt.findViewById(R.id.bible_content_header_remove_button));
        // Removal runs in the background, so this polls for up to 5000 ms until the first chapters
        // of books 2 and 3 are gone.
        AppStart.runUntil(() -> !audio(2, 0).exists() && !audio(3, 0).exists(), 5000);
        assertTrue("the other testament is kept", audio(0, 0).exists());
        // The row is looked up again rather than reusing nt, because row() idles the looper and so
        // reads the list as it stands after the removal.
        nt = row(books, "New Testament");
        assertEquals(View.VISIBLE, nt.findViewById(R.id.bible_content_header_download_button).getVisibility());
        tap(nt.findViewById(R.id.bible_content_header_download_button));
        // The check is length() > 0 rather than exists(), so a file that has been created but not
        // yet written does not count as downloaded.
        AppStart.runUntil(() -> audio(2, 0).length() > 0 && audio(2, 1).length() > 0 && audio(3, 0).length() > 0, 20000);
        assertEquals(View.GONE, row(books, "New Testament").findViewById(R.id.bible_content_header_download_button).getVisibility());

        // one book
        tap(row(books, "John"));
        // Robolectric records the started ChaptersActivity instead of launching it, so the test
        // takes the recorded intent and opens the screen itself.
        Intent chaptersIntent = shadowOf(books).getNextStartedActivity();
        ChaptersActivity chapters = StartedApp.open(ChaptersActivity.class, chaptersIntent);
        ShadowLooper.idleMainLooper();
        assertEquals("John", chapters.getTitle().toString());
        tap(chapters.findViewById(R.id.bible_content_header_remove_button));
        // The chapters screen's remove takes effect within tap's 300 ms wait, and book 3's audio
        // stays, so only the tapped book is cleared.
        assertFalse(audio(2, 0).exists());
        assertTrue(audio(3, 0).exists());
        tap(chapters.findViewById(R.id.bible_content_header_download_button));
        AppStart.runUntil(() -> audio(2, 0).length() > 0 && audio(2, 1).length() > 0, 20000);

        // everything: the old testament's audio is gone, the bulk screen fetches it and closes
        tap(row(books, "Old Testament").findViewById(R.id.bible_content_header_remove_button));
        AppStart.runUntil(() -> !audio(0, 0).exists(), 5000);
        // This is true only because of the Old Testament removal just above; every other chapter
        // is on disk.
        assertTrue(DownloadAllActivity.audioNeedsDownloading());
        DownloadAllActivity all = StartedApp.open(DownloadAllActivity.class, new Intent(RuntimeEnvironment.getApplication(), DownloadAllActivity.class));
        Host.serve();
        ShadowLooper.idleMainLooper();
        click(all, R.string.bulk_download_start);
        assertEquals(View.VISIBLE, all.findViewById(R.id.download_all_container_step_downloading).getVisibility());
        // The flag is set once the bulk queue starts, and the final assertion expects it cleared
        // after the screen closes itself.
        assertTrue(UserSettings.getBoolean("bulkDownloadInitiated"));
        // The bulk screen finishes itself when the queue is done, so polling isFinishing for up to
        // 20 s waits for the whole download.
        AppStart.runUntil(all::isFinishing, 20000);
        assertFalse(DownloadAllActivity.audioNeedsDownloading());
        assertTrue(audio(0, 1).length() > 0 && audio(1, 0).length() > 0);
        assertFalse(UserSettings.getBoolean("bulkDownloadInitiated"));
    }

    @Test
    public void startingWithAllAudioOnDiskLeavesNoDownloadInProgress()
    {
        StartedApp.managers();
        assertFalse("all audio came with the app", DownloadAllActivity.audioNeedsDownloading());
        // Nothing is missing, so pressing start must leave the flag unset.
        click(openDownloadAll(), R.string.bulk_download_start);
        assertFalse("nothing was queued", UserSettings.getBoolean("bulkDownloadInitiated"));
        assertEquals("reopened, it offers the start again", View.VISIBLE,
                openDownloadAll().findViewById(R.id.download_all_container_step_download).getVisibility());
    }

    @Test
    public void reopeningAfterTheQueueEmptiedUnseenDoesNotStayInProgress()
    {
        StartedApp.managers();
        // One chapter is deleted so that the queue has exactly one file to fetch; wrapping the
        // delete in assertTrue confirms the file existed.
        assertTrue(audio(0, 0).delete());
        // The screen is built with an ActivityController, not StartedApp.open, so the test can
        // take it through pause, stop and destroy itself.
        ActivityController<DownloadAllActivity> first = Robolectric.buildActivity(DownloadAllActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadAllActivity.class)).setup().visible();
        ShadowLooper.idleMainLooper();
        click(first.get(), R.string.bulk_download_start);
        assertTrue(UserSettings.getBoolean("bulkDownloadInitiated"));

        // hidden: the screen is gone while the chapter downloads
        click(first.get(), R.string.bulk_download_hide);
        first.pause().stop().destroy();
        // The queue is left to empty while no screen exists to see it finish.
        assertTrue(AppStart.runUntil(() -> !DownloadAllActivity.audioNeedsDownloading(), 20000));
        // A condition that is never met turns runUntil into a plain 500 ms wait for work that is
        // still pending.
        AppStart.runUntil(() -> false, 500);

        DownloadAllActivity again = openDownloadAll();
        // A new screen finds the flag still set but nothing left to download, so it closes itself
        // and clears the flag.
        assertTrue("reopened after the queue emptied, the screen closes", again.isFinishing());
        assertFalse(UserSettings.getBoolean("bulkDownloadInitiated"));
    }

    @Test
    @Config(shadows = PlayerFragmentTest.DeviceMediaPlayer.class)
    public void playingAChapterWithoutAudioDownloadsItFirst()
    {
        // Every media source reports a duration of 3000 ms and a preparation delay of 0 ms, so the
        // player can prepare as soon as the file exists.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity main = StartedApp.main(AppStart.launcherIntent());
        // The chapter is deleted after the main screen has started, so the player starts on a
        // chapter that has no audio.
        assertTrue(audio(0, 0).delete());
        main.findViewById(R.id.main_tab_bible).performClick();
        ShadowLooper.idleMainLooper();
        View player = playerView(main);

        player.findViewById(R.id.player_play_button).performClick();
        ShadowLooper.idleMainLooper();
        // Right after play is pressed, the visible progress container shows that a download has
        // started rather than playback.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_download_progress_container).getVisibility());
        AppStart.runUntil(() -> player.findViewById(R.id.player_download_progress_container).getVisibility() == View.GONE, 20000);
        assertTrue(audio(0, 0).length() > 0);
        assertTrue("the chapter plays once it is here",
                Host.service(AudioService.class).isPlaying());
    }

    @Test
    public void audioOfALicensedBibleIsNeitherDownloadedNorPlayedWithoutALicence()
    {
        StartedApp.managers();
        installSecondEdition();
        // The current Bible is now the licensed edition, so bulk download is not offered.
        assertFalse(DownloadAllActivity.canBulkDownload());

        // audio() resolves against the current Bible, which is now sample2, so indices 2 and 0
        // point into that edition.
        BooksActivity books = openBooks("sample2");
        tap(row(books, "New Testament").findViewById(R.id.bible_content_header_remove_button));
        AppStart.runUntil(() -> !audio(2, 0).exists(), 5000);
        tap(row(books, "New Testament").findViewById(R.id.bible_content_header_download_button));
        // Instead of queuing a fetch, the download button shows the generic purchase prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(books.getString(R.string.audio_purchase_required_generic_prompt), shownMessage(prompt));
        // A 1 s wait gives any fetch that had started time to write the file before the check
        // below.
        AppStart.runUntil(() -> false, 1000);
        assertFalse("nothing is fetched", audio(2, 0).exists());

        // The positive button starts PurchaseActivity for the New Testament audio SKU; ownership
        // stays false because the purchase screen never runs.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent purchase = shadowOf(books).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("sample_nt_audio", purchase.getStringExtra("SKU"));
        assertFalse(BillingManager.manager().isOwned("sample_nt_audio"));
    }

    /**
     * Installs the server's second edition from its details screen, as the Bible list opens it,
     * and chooses it: a translation sold under licence (its content list entry says so), whose
     * licence this device does not hold.
     */
    static void installSecondEdition()
    {
        // The callback fills this holder, and the lambdas both here and in the poll below can read
        // it because the reference itself never changes.
        AtomicReference<BibleAppContentItem> remote = new AtomicReference<>();
        // onError does nothing, so a failed request only shows up as the 10 s timeout in the
        // assertion below.
        LoginManager.manager().getAppContentList("application/fs.bible", null, new ManagerHelper.CallbackWithResult<List<BibleAppContentItem>>()
        {
            // Every item with id "sample2" is stored in turn, so if the list held more than one,
            // the last would stay.
            public void onSuccess(List<BibleAppContentItem> bibles) { bibles.stream().filter(b -> b.getId().equals("sample2")).forEach(remote::set); }
            public void onError(int code, String error) { }
        });
        assertTrue("the server lists the second edition", AppStart.runUntil(() -> remote.get() != null, 10000));
        BibleDetailsActivity details = StartedApp.open(BibleDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(), BibleDetailsActivity.class)
                .putExtra(BibleDetailsActivity.REMOTE_BIBLE, remote.get()));
        details.findViewById(R.id.bible_details_download_button).performClick();
        // The select button appears once the edition is installed, so it serves as the signal that
        // the install is done.
        assertTrue(AppStart.runUntil(() -> details.findViewById(R.id.bible_details_select_button).getVisibility() == View.VISIBLE, 20000));
        details.findViewById(R.id.bible_details_select_button).performClick();
        assertEquals("sample2", Library.manager().getCurrentBible().getIdentifier());
        assertTrue(Library.manager().getCurrentBible().requiresLicense());
    }

    private static DownloadAllActivity openDownloadAll()
    {
        return StartedApp.open(DownloadAllActivity.class, new Intent(RuntimeEnvironment.getApplication(), DownloadAllActivity.class));
    }

    private static BooksActivity openBooks()
    {
        return openBooks("sample");
    }

    private static BooksActivity openBooks(String bible)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BibleDetailsActivity.class)
                .putExtra(BibleDetailsActivity.BIBLE_IDENTIFIER, bible);
        BibleDetailsActivity details = StartedApp.open(BibleDetailsActivity.class, intent);
        details.findViewById(R.id.bible_details_manage_button).performClick();
        Intent manage = shadowOf(details).getNextStartedActivity();
        BooksActivity books = StartedApp.open(BooksActivity.class, manage);
        Host.serve();
        ShadowLooper.idleMainLooper();
        return books;
    }

    /** The chapter's audio file in the current Bible; book and chapter are positions in the sample Bible. */
    private static File audio(int book, int chapter)
    {
        // The path comes from the Bible that is current at the time of the call, with verse 0 of
        // the given chapter.
        return new File(Library.manager().getCurrentBible().getChapter(new BiblePosition(book, chapter, 0)).getAudioFile());
    }

    private static void tap(View view)
    {
        view.performClick();
        // The condition is never met, so after the click this simply lets the main looper and
        // background work run for 300 ms.
        AppStart.runUntil(() -> false, 300);
    }

    /** The list row whose title is this text. */
    private static View row(Activity screen, String title)
    {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Pending layout and binding are run first; only attached children are searched, so a row
        // scrolled out of view is not found and the helper throws.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            List<String> texts = new ArrayList<>();
            texts(row, texts);
            // The title must equal one whole text of the row, so "John" does not match a row that
            // only shows "John 1".
            if (texts.contains(title))
                return row;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Collects every TextView's text under the view, depth-first, in child order.
     */
    private static void texts(View view, List<String> out)
    {
        if (view instanceof TextView)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static void click(Activity screen, int textId)
    {
        // The string resource is resolved through the screen, then the view that shows that text
        // is clicked and the looper idled.
        MediaScreens.text(screen, screen.getString(textId)).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String shownMessage(AlertDialog dialog)
    {
        // android.R.id.message is the platform dialog's message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static View playerView(MainActivity main)
    {
        // The first PlayerFragment found is used; requireView throws if its view has not been
        // created.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PlayerFragment)
                return f.requireView();
        throw new AssertionError("no player");
    }
}
