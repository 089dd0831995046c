/*
 * Shows one book's chapters as a grid of toggle buttons, along with the book's completed and total
 * chapter counts. The book number arrives as an intent extra in onCreate, and both tracker
 * callbacks rebuild the grid with loadChapters and refresh the counts with updateStats. A tap on a
 * chapter and the mark-all menu action both go through markChapter. markChapter updates the
 * tracker's book status and, when the loaded Bible uses the tracker's translation, that chapter's
 * verse playback flags; TrackerManager.updateTracker is called afterwards.
 */
package com.jalrafen.audiobible.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerBookStatus
import com.jalrafen.audiobible.data.tracker.TrackerManager

class TrackerDetailsChaptersStatusActivity  : TrackerBaseActivity() {

    /**
     * Holds the 1-based book number, or -1 when the intent extra is absent.
     */
    private var bookNumber: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tracker_details_chapters_status)

        setDisplayHomeAsUpEnabled(true)
        // The key must match the one the books screen's showBook writes, spelling included.
        bookNumber = intent.getIntExtra("tackerBookNumber", -1)
        setLoadingIndicatorId(R.id.chapters_loading_indicator)

        setTitle(R.string.tracker_chapters_status_title)

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.tracker_book_actions, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            // This toggles the book the same way as a long press on the books screen: a completed
            // book has all chapters cleared, otherwise all are marked, and updateTracker runs once
            // after the loop. The menu event is consumed even when there is no tracker.
            R.id.action_mark_all -> {
                tracker?.let { tracker ->
                    tracker.getBook(bookNumber)?.let { bookStatus ->
                        val currentStatus = bookStatus.first.completed
                        for (i in 1..bookStatus.first.chapterCount) {
                            markChapter(bookStatus.first, i, !currentStatus)
                        }
                        TrackerManager.updateTracker(tracker)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNewTracker(tracker: Tracker) {
        loadChapters()
        updateStats()
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        loadChapters()
        updateStats()
    }

    private fun updateStats() {
        tracker?.getBook(bookNumber)?.let {
            findViewById<TextView>(R.id.totalChaptersView)?.text = "${it.first.chapterCount}"
            findViewById<TextView>(R.id.completedChaptersView)?.text = "${it.first.completedChapters}"
        }

    }


    @SuppressLint("SetTextI18n")
    private fun loadChapters() {

        val gridConstraintLayout = findViewById<ConstraintLayout>(R.id.chapters_constraint_layout)
        val flow = findViewById<Flow>(R.id.chapters_flow)

        // create/fetch the views
        if (tracker != null) {
            tracker?.getBook(bookNumber)?.let { bookStatus ->
                val markedCompleted = bookStatus.first.completed

                // Chapters run from 1 to chapterCount, so a count of 0 creates no buttons.
                for(i in 1 .. bookStatus.first.chapterCount) {
                    val chapterStatusView =
                        // fetch the view or create it if it doesn't exist
                        gridConstraintLayout.findViewWithTag<View>(i) as Button? ?:
                        (LayoutInflater.from(this).inflate(R.layout.tracker_details_books_status_item,
                            null,
                            false) as Button).apply {
                            // The button's tag is its chapter number, which lets later reloads
                            // reuse it instead of adding a duplicate.
                            layoutParams = ConstraintLayout.LayoutParams(
                                resources.getDimension(R.dimen.tracker_status_item_size).toInt(),
                                resources.getDimension(R.dimen.tracker_status_item_size).toInt())
                            // must generate an id to use as a reference by the flow
                            id = ViewCompat.generateViewId()
                            text = i.toString()
                            tag = i

                            setOnClickListener {
                                // The toggle follows the button's own selected state, so the view
                                // and the stored chapter flag agree right after the tap.
                                val markCompleted = !isSelected
                                isSelected = markCompleted
                                tracker?.let { tracker ->
                                    tracker?.getBook(bookNumber)?.let { bookStatus ->
                                        markChapter(bookStatus.first, i, markCompleted)
                                        TrackerManager.updateTracker(tracker)
                                    }
                                }
                            }
                        }


                    // if the view had to be created then add it
                    if (chapterStatusView.parent == null) {
                        with(gridConstraintLayout) {
                            addView(chapterStatusView)
                        }
                        with(flow) {
                            addView(chapterStatusView)
                        }
                    }

                    // set the completion state
                    if (markedCompleted || bookStatus.first.isChapterComplete(i)) {
                        chapterStatusView.setBackgroundResource(R.drawable.tracker_item_status_completed_background)
                        chapterStatusView.isSelected = true
                    }
                    else {
                        chapterStatusView.setBackgroundResource(R.drawable.tracker_item_status_not_started_background)
                        chapterStatusView.isSelected = false
                    }

                }
            }
        }
    }

    /**
     * BiblePosition is given bookNumber-1 and chapter-1, so book 1 chapter 3 becomes (0, 2, 0).
     * The verse flags change only when the translations match.
     */
    private fun markChapter(status: TrackerBookStatus, chapter: Int, completed: Boolean) {
        status.markChapter(chapter, completed)
        val sameTranslation = Library.manager()?.currentBible?.translation == tracker?.translation
        if (sameTranslation) {
            // also mark all verses played for the chapter
            Library.manager()?.currentBible
                ?.getChapter(BiblePosition(bookNumber - 1, chapter - 1,0))?.setAllVersesPlayed(completed)
        }
    }
}
