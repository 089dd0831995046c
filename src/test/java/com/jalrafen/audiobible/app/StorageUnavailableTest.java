/*
 * Drives the started app through storage-volume broadcasts and checks that only the volume holding
 * the current storage location raises the restart prompt, that a further broadcast while it shows
 * does not add a second dialog, and that confirming starts InitActivity with a cleared task after
 * the managers are torn down. It then runs the app again from that restart intent and checks that
 * the Library manager is back and the runner recorded no crashes.
 */
package com.jalrafen.audiobible.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.StartedApp;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(AppTestRunner.class)
public class StorageUnavailableTest
{
    @Test
    public void removedStorageAsksToRestartAndRestartBringsTheAppBack()
    {
        StartedApp.main(AppStart.launcherIntent());
        Application app = RuntimeEnvironment.getApplication();
        // The broadcasts below name this path's parent directory as the volume, and only that
        // parent triggers the prompt.
        String storage = StorageManager.manager().getCurrentStorageLocation().getPath();

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File("/mnt/media_rw/OTHER-CARD"))));
        // The condition never holds, so the app runs for the whole timeout, giving any reaction
        // time to show before the test asserts there is none.
        AppStart.runUntil(() -> false, 200);
        assertNull("another volume leaves the app alone", ShadowAlertDialog.getLatestAlertDialog());

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(new File(storage).getParentFile())));
        AppStart.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(app.getString(R.string.storage_unavailable_prompt_title), shadowOf(prompt).getTitle().toString());

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(new File(storage).getParentFile())));
        AppStart.runUntil(() -> false, 200);
        assertEquals("one prompt at a time", prompt, ShadowAlertDialog.getLatestAlertDialog());

        // Drains every activity started so far, so the next one read after the click is the
        // restart.
        while (shadowOf(app).getNextStartedActivity() != null)
            ;
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.runUntil(() -> false, 200);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(InitActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The managers are torn down before the restart, so Library stays uninitialized until the
        // restart intent is run.
        assertFalse(Managers.isInitialized(Library.class));

        StartedApp.main(restart);
        assertTrue(Managers.isInitialized(Library.class));
        // The runner collects crashes in a list, and "[]" means none were recorded during the
        // whole sequence.
        assertEquals("[]", AppTestRunner.crashes.toString());
    }
}
