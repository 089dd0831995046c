/*
 * Shows the current tracker's books as a grid of toggle buttons, one block per testament, with
 * each testament's completed and total book counts. Both tracker callbacks rebuild the screen
 * through loadBooks, which hands each of the first two testaments to fillGrid along with a
 * book-number offset. fillGrid reuses a button found by its book id tag or inflates a new one,
 * then sets its selection and underline from the tracker's book status. A tap opens the chapter
 * screen for that book. A long press toggles every chapter through markAllChapters, which ends
 * with a call to TrackerManager.updateTracker.
 */
package com.jalrafen.audiobible.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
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
import com.jalrafen.audiobible.data.tracker.TrackerTemplate

import kotlin.ranges.IntRange

class TrackerDetailsBooksStatusActivity : TrackerBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tracker_details_books_status)

        setDisplayHomeAsUpEnabled(true)
        setLoadingIndicatorId(R.id.books_loading_indicator)

        setTitle(R.string.tracker_books_status_title)

    }

    override fun onNewTracker(tracker: Tracker) {
        loadBooks()
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        loadBooks()
    }

    /**
     * Only indices 0 and 1 are laid out, because the layout has two testament blocks; any further
     * testament is skipped.
     */
    private fun loadBooks() {

        val tracker = this.tracker
        val testaments: Collection<TrackerTemplate.Testament>? = tracker?.trackerTemplate?.bible?.testaments
        val testamentCount = testaments?.size ?: 0

        testaments?.forEachIndexed { index, testament ->
            when(index) {
                0 -> fillGrid(TestamentLayoutResources(R.id.t1_constraint_layout,
                    R.id.t1_flow,
                    R.id.t1_testamentNameView,
                    R.id.t1_testamentCompletedBooksView,
                    R.id.t1_testamentTotalBooksView),
                    testament,
                    0)
                1 -> {
                    // The second testament's books are numbered after the first's, so the offset
                    // is the first testament's book count; with 39 books there, the second range
                    // starts at 40.
                    val t1BookOffset = tracker?.trackerTemplate?.bible?.testaments?.get(0)?.books?.size ?: 0
                    fillGrid(TestamentLayoutResources(R.id.t2_constraint_layout,
                        R.id.t2_flow,
                        R.id.t2_testamentNameView,
                        R.id.t2_testamentCompletedBooksView,
                        R.id.t2_testamentTotalBooksView),
                        testament,
                        t1BookOffset)
                }
                else -> {}
            }
        }

        // With a single testament, the t2 block would stay empty, so it is hidden; nothing here
        // makes it visible again.
        if (testamentCount == 1) {
            hideTestament(R.id.t2_constraint_layout)
        }

    }

    private fun hideTestament(layoutResource: Int) {
        findViewById<ConstraintLayout>(layoutResource)?.visibility = View.GONE
    }

    /**
     * Holds the view ids for one testament block: the ConstraintLayout grid, its Flow, and the
     * name, completed-count and total-count text views.
     */
    data class TestamentLayoutResources(val gridRes: Int,
                                         val flowRes: Int,
                                         val nameRes: Int,
                                         val bookCompletedRes: Int,
                                         val bookCountRes: Int)

    @SuppressLint("SetTextI18n")
    private fun fillGrid(testamentResources: TestamentLayoutResources,
                         testament: TrackerTemplate.Testament,
                         bookOffset: Int) {

        val gridConstraintLayout = findViewById<ConstraintLayout>(testamentResources.gridRes)
        val flow = findViewById<Flow>(testamentResources.flowRes)

        val testamentNameView = findViewById<TextView>(testamentResources.nameRes)
        testamentNameView?.text = "${testament.name}"

        val testamentCompletedBookCountView = findViewById<TextView>(testamentResources.bookCompletedRes)
        /**
         * Book numbers are 1-based, so the range is offset+1..offset+size; an offset of 0 with 27
         * books gives 1..27.
         */
        testamentCompletedBookCountView?.text = "${tracker?.booksCompletedInRange(IntRange(bookOffset+1, bookOffset+testament.books.size))}"

        val testamentBookCountView = findViewById<TextView>(testamentResources.bookCountRes)
        testamentBookCountView?.text = "${testament.books.size}"

        // create/fetch the views
        testament.books.forEach { book ->
            val bookStatusView =
                // fetch the view or create it if it doesn't exist
                gridConstraintLayout.findViewWithTag<View>(book.id) as Button? ?:
                (LayoutInflater.from(this).inflate(R.layout.tracker_details_books_status_item,
                    null,
                    false) as Button).apply {
                    // New buttons get a fixed square size from the dimension resource, and the
                    // book id tag set below lets a later reload find and reuse this button instead
                    // of inflating a duplicate.
                    layoutParams = ConstraintLayout.LayoutParams(
                        resources.getDimension(R.dimen.tracker_status_item_size).toInt(),
                        resources.getDimension(R.dimen.tracker_status_item_size).toInt())
                    // must generate an id to use as a reference by the flow
                    id = ViewCompat.generateViewId()
                    text = book.short
                    tag = book.id

                    setOnClickListener {
                        showBook(book)
                    }

                    setOnLongClickListener {
                        // The selection flips at once for feedback; markAllChapters then toggles
                        // based on the stored completed flag, and the next loadBooks resets
                        // isSelected from the tracker.
                        isSelected = !isSelected
                        markAllChapters(book)
                        performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY,
                            HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)
                        true

                    }
                }


            // if the view had to be created then add it
            if (bookStatusView.parent == null) {
                // The button must be a child of the ConstraintLayout before the Flow can position
                // it through its generated id.
                with(gridConstraintLayout) {
                    addView(bookStatusView)
                }
                with(flow) {
                    addView(bookStatusView)
                }
            }

            // set the completion state
            var bookCompleted: Boolean? = null
            var bookCompletedChapters = 0
            // A book the tracker has no status for keeps whatever selection and underline its
            // button already had.
            tracker?.getBook(book.id)?.let {
                bookStatusView.isSelected = it.first.completed
                bookCompleted = it.first.completed
                bookCompletedChapters = it.first.completedChapters

                // An underline marks partial progress: 3 chapters done on an uncompleted book sets
                // it, while 0 chapters or a completed book clears the flag by masking it out.
                if(bookCompletedChapters > 0 && bookCompleted == false) {
                    // show partial completion
                    bookStatusView.paintFlags = bookStatusView.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else {
                    bookStatusView.paintFlags = bookStatusView.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                }

            }
        }
    }

    private fun getBookStatus(book: TrackerTemplate.Book): TrackerBookStatus?{
        return tracker?.getBook(book.id)?.first
    }

    /**
     * If the book is completed, every chapter 1..chapterCount is unmarked; otherwise every chapter
     * is marked. The direction is read once before the loop, so marking early chapters cannot
     * change it midway, and updateTracker runs once at the end.
     */
    fun markAllChapters(book: TrackerTemplate.Book) {

        tracker?.let { tracker ->
            tracker.getBook(book.id)?.let { bookStatus ->
                val sameTranslation = Library.manager()?.currentBible?.translation == tracker.translation
                val currentStatus = bookStatus.first.completed
                for (i in 1..bookStatus.first.chapterCount) {
                    bookStatus.first.markChapter(i, !currentStatus)

                    // The tracker's book and chapter numbers are 1-based, and BiblePosition is
                    // given them minus one, so book 1 chapter 1 becomes (0, 0, 0).
                    if(sameTranslation) {
                        // also mark all verses played for the chapter
                        Library.manager()?.currentBible
                            ?.getChapter(BiblePosition(book.id - 1, i - 1, 0))?.setAllVersesPlayed(!currentStatus)
                    }
                }

                TrackerManager.updateTracker(tracker)

            }
        }
    }



    /**
     * Sends the tracker id and book number as extras, and the key spelled "tackerBookNumber" must
     * match the one the chapter screen reads. Nothing starts if the tracker or its id is null.
     */
    private fun showBook(book: TrackerTemplate.Book) {

        tracker?.apply {

            id?.let {
                val intent = Intent(this@TrackerDetailsBooksStatusActivity,
                                TrackerDetailsChaptersStatusActivity::class.java)
                intent.putExtra("trackerID", it.toLong())
                intent.putExtra("tackerBookNumber", book.id)
                startActivity(intent)
            }
        }

    }
}
