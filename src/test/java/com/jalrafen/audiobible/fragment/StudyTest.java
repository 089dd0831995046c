/*
 * Starts the main screen, moves it to John with a new-position intent, then opens the study tab
 * and checks its rows. Tapping a row shows a note; the text is read from the last HTML loaded into
 * the single StudyTreeView, and the back press returns to the list for the next row. The test ends
 * by requiring that the runner recorded no crash.
 */
package com.jalrafen.audiobible.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MainActivity;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.view.StudyTreeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppTestRunner.class)
public class StudyTest
{
    @Test
    public void bibleAndBookStudyOpenTheirNotes()
    {
        MainActivity main = Screen.startMain();
        // Positions count from zero as book, chapter, verse; book 2 is John, which gives the
        // "Notes on John" row.
        Screen.deliver(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(MainActivity.ACTION_NEW_POSITION)
                .putExtra(MainActivity.POSITION_START, new BiblePosition(2, 0, 0)));

        Screen.tab(main, R.id.main_tab_study);
        StudyOptionsContainerFragment study = (StudyOptionsContainerFragment) Screen.fragment(main, StudyOptionsContainerFragment.class);
        // The list holds headings and rows together, in layout order.
        assertEquals(List.of("Bible study", "Introduction", "Book study", "Notes on John"), Screen.texts(study.requireView().findViewById(R.id.list_view)));

        open(study, "Notes on John");
        assertEquals("Notes on John", study.getToolbar().getTitle());
        assertTrue(note(study).contains("The first chapter speaks of the Word"));

        main.getOnBackPressedDispatcher().onBackPressed();
        Screen.wait(500);
        open(study, "Introduction");
        assertTrue(note(study).contains("This sample Bible holds a few short chapters"));
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /** Taps the row of the study list with this title. */
    private static void open(StudyOptionsContainerFragment study, String title)
    {
        ListView list = study.requireView().findViewById(R.id.list_view);
        // Child i is the i-th visible row, so its adapter position is the first visible position
        // plus i.
        for (int i = 0; i < list.getChildCount(); i++)
            if (Screen.texts(list.getChildAt(i)).contains(title))
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
        Screen.wait(500);
    }

    private static String note(StudyOptionsContainerFragment study)
    {
        List<View> views = Screen.views(study.requireView(), v -> v instanceof StudyTreeView);
        assertEquals(1, views.size());
        // The shadow keeps only the last HTML loaded, which is the note just opened.
        return shadowOf((StudyTreeView) views.get(0)).getLastLoadDataWithBaseURL().data;
    }
}
