/*
 * Shows a reading tracker's progress: an overall percentage, progress bars and book and chapter
 * counts for each testament, and a grid of book buttons for each testament. The base class
 * delivers the tracker through onNewTracker and onTrackerUpdated, and both rerun loadStats and
 * then loadBooks, so the whole screen is refreshed from the current tracker. Book numbers are
 * 1-based and count across testaments: the first testament covers 1..N and the second N+1..N+M.
 * That offset feeds every range query and fillGrid. A tap on a book opens its chapter screen, and
 * a long press toggles all of the book's chapters and saves the tracker through TrackerManager.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
import android.os.Bundle
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.tracker.Tracker
import com.jalrafen.audiobible.data.tracker.TrackerManager
import com.jalrafen.audiobible.data.tracker.TrackerTemplate
import com.jalrafen.audiobible.widget.PercentageIndicatorView

import kotlin.math.roundToInt

class TrackerDetailsActivity : TrackerBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tracker_details)

        // Show the Up button in the action bar.
        setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.tracker_details_title)
        setLoadingIndicatorId(R.id.tracker_loading_indicator)
        // This flips the expanded section once, starting from the visibility the layout inflates
        // with, so the first state shown is the opposite of the layout's.
        toggleExpanded()
    }

    override fun onNewTracker(tracker: Tracker) {
        load()
    }

    override fun onTrackerUpdated(tracker: Tracker) {
        load()
    }

    /**
     * Stats run before the grids, and both read the same tracker field.
     */
    private fun load() {
        loadStats()
        loadBooks()
    }

    /**
     * When tracker is null nothing is written, so views keep whatever they showed before.
     */
    private fun loadStats() {
        val tracker = this.tracker
        if (tracker != null) {
            title = tracker.name
            findViewById<PercentageIndicatorView>(R.id.tracker_details_total_progress)?.setPercentage(
                tracker.percentageComplete().toFloat()
            )
            findViewById<TextView>(R.id.tracker_details_total_progress_translation)?.text =
                tracker.translationDisplayName()
            // Only a Bible with exactly two testaments gets an old testament. With one or three or
            // more testaments, the first one is treated as the new testament and the old-testament
            // values stay at their defaults. With zero, both are null.
            val testamentCount = tracker.trackerTemplate?.bible?.testaments?.size ?: 0
            val oldTestament =
                if (testamentCount == 2) tracker.trackerTemplate?.bible?.testaments?.get(0) else null
            val newTestament =
                if (testamentCount == 2) tracker.trackerTemplate?.bible?.testaments?.get(1) else tracker.trackerTemplate?.bible?.testaments?.firstOrNull()
            oldTestament?.let {
                findViewById<TextView>(R.id.tracker_details_book_ot_label)?.text = oldTestament.name
                findViewById<TextView>(R.id.tracker_details_chapter_ot_label)?.text =
                    oldTestament.name
            }
            newTestament?.let {
                findViewById<TextView>(R.id.tracker_details_book_nt_label)?.text = newTestament.name
                findViewById<TextView>(R.id.tracker_details_chapter_nt_label)?.text =
                    newTestament.name
            }

            // The old testament owns book numbers 1..its book count, for example 1..39.
            val oldTestamentBooksComplete =
                oldTestament?.books?.size?.let { tracker.booksCompletedInRange(1..oldTestament.books.size) }
                    ?: 0
            val oldTestamentChaptersComplete =
                oldTestament?.books?.size?.let { tracker.chaptersCompletedInRange(1..oldTestament.books.size) }
                    ?: 0.0
            // With no old testament the total falls back to 1.0, so the progress is 0 / 1 * 100 =
            // 0.
            val oldTestamentTotalChapters = oldTestament?.books?.sumOf { it.chapters } ?: 1.0
            // This is a percentage from 0 to 100, for example 120 of 929 chapters gives about
            // 12.9. The bar gets the rounded 13, and the text is formatted from the unrounded
            // float.
            val oldTestamentProgress =
                oldTestamentChaptersComplete.toFloat() / oldTestamentTotalChapters.toFloat() * 100f
            findViewById<ProgressBar>(R.id.tracker_old_testament_progress)?.progress =
                oldTestamentProgress.roundToInt()
            findViewById<TextView>(R.id.percent_of_old_testament)?.text =
                getString(R.string.tracker_percent_of_old_testament_complete, oldTestamentProgress)

            val newTestamentBooksComplete =
                newTestament?.let {
                    // New testament books start right after the old ones. With 39 old and 27 new
                    // books the range is 40..66, and with no old testament it is 1..27.
                    tracker.booksCompletedInRange((oldTestament?.books?.size ?: 0) + 1..newTestament.books.size + (oldTestament?.books?.size
                        ?: 0))
                }
                    ?: 0
            val newTestamentChaptersComplete =
                newTestament?.let {
                    tracker.chaptersCompletedInRange((oldTestament?.books?.size ?: 0) + 1..newTestament.books.size + (oldTestament?.books?.size
                        ?: 0))
                }
                    ?: 0.0
            val newTestamentTotalChapters = newTestament?.books?.sumOf { it.chapters } ?: 1.0
            val newTestamentProgress =
                newTestamentChaptersComplete.toFloat() / newTestamentTotalChapters.toFloat() * 100f
            findViewById<ProgressBar>(R.id.tracker_new_testament_progress)?.progress =
                newTestamentProgress.roundToInt()
            findViewById<TextView>(R.id.percent_of_new_testament)?.text =
                getString(R.string.tracker_percent_of_new_testament_complete, newTestamentProgress)

            findViewById<TextView>(R.id.bible_books_complete)?.text =
                tracker.getBooksCompleted().toString()
            findViewById<TextView>(R.id.bible_books_total)?.text = tracker.bookCount.toString()
            oldTestament?.let {
                findViewById<TextView>(R.id.old_testament_books_complete)?.text =
                    oldTestamentBooksComplete.toString()
            }
            findViewById<TextView>(R.id.old_testament_books)?.text =
                oldTestament?.books?.size?.toString() ?: "0"
            newTestament?.let {
                findViewById<TextView>(R.id.new_testament_books_complete)?.text =
                    newTestamentBooksComplete.toString()
            }
            findViewById<TextView>(R.id.new_testament_books)?.text =
                newTestament?.books?.size?.toString() ?: "0"

            // The chapter total for the whole Bible comes from the tracker's per-book chapterCount
            // values rather than from the template, and shows 0 when bookStatus is null.
            findViewById<TextView>(R.id.bible_chapters_complete)?.text =
                tracker.chaptersCompletedInRange(1..tracker.bookCount).toString()
            findViewById<TextView>(R.id.bible_chapters_total)?.text =
                (tracker.bookStatus?.sumOf { it.chapterCount } ?: 0).toString()
            findViewById<TextView>(R.id.old_testament_chapters_complete)?.text =
                oldTestament?.let {
                    tracker.chaptersCompletedInRange(1..oldTestament.books.size).toString()
                } ?: "0"
            findViewById<TextView>(R.id.old_testament_chapters)?.text =
                oldTestament?.books?.sumOf { it.chapters }?.toString() ?: "0"
            findViewById<TextView>(R.id.new_testament_chapters_complete)?.text =
                newTestament?.let {
                    tracker.chaptersCompletedInRange((oldTestament?.books?.size ?: 0) + 1..newTestament.books.size + (oldTestament?.books?.size
                        ?: 0)).toString()
                } ?: "0"
            findViewById<TextView>(R.id.new_testament_chapters)?.text =
                newTestament?.books?.sumOf { it.chapters }?.toString() ?: "0"
        }
    }

    private fun loadBooks() {
        // Only indices 0 and 1 get a grid. Any further testaments are skipped by the when.
        val testamentCount = tracker?.trackerTemplate?.bible?.testaments?.size ?: 0
        tracker?.trackerTemplate?.bible?.testaments?.forEachIndexed { trackerTemplateIndex, testament ->
            when (trackerTemplateIndex) {
                0 -> fillGrid(
                    TestamentLayoutResources(
                        R.id.t1_constraint_layout, R.id.t1_flow, R.id.t1_testamentNameView,
                        R.id.t1_testamentCompletedBooksView, R.id.t1_testamentTotalBooksView
                    ), testament, 0
                )

                // The second grid's book numbers are offset by the first testament's book count.
                1 -> fillGrid(
                    TestamentLayoutResources(
                        R.id.t2_constraint_layout, R.id.t2_flow, R.id.t2_testamentNameView,
                        R.id.t2_testamentCompletedBooksView, R.id.t2_testamentTotalBooksView
                    ), testament,
                    tracker?.trackerTemplate?.bible?.testaments?.get(0)?.books?.size ?: 0
                )
            }
        }

        // With a single testament the second block is removed from the layout. With zero
        // testaments neither block is hidden.
        if (testamentCount == 1) {
            hideTestament(R.id.t2_constraint_layout)
        }
    }

    private fun hideTestament(layout: Int) {
        findViewById<ConstraintLayout>(layout)?.visibility = View.GONE
    }

    private fun fillGrid(
        testamentResources: TestamentLayoutResources,
        testament: TrackerTemplate.Testament,
        bookOffset: Int
    ) {
        // Both ids must exist in the inflated layout, or these lookups throw.
        val layout = findViewById<ConstraintLayout>(testamentResources.gridRes)!!
        val flow = findViewById<Flow>(testamentResources.flowRes)!!
        findViewById<TextView>(testamentResources.nameRes)?.text = testament.name
        findViewById<TextView>(testamentResources.bookCompletedRes)?.text =
            tracker?.booksCompletedInRange(bookOffset + 1..testament.books.size + bookOffset)
                .toString()
        findViewById<TextView>(testamentResources.bookCountRes)?.text =
            testament.books.size.toString()

        // Buttons are found again by their tag, the book id, so repeated loads reuse them. Only
        // books without a button get a new, wired-up one.
        testament.books.forEach { book ->
            val bookButton = layout.findViewWithTag<Button>(book.id)
            val button = bookButton ?: run {
                val inflater = LayoutInflater.from(this)
                val button = inflater.inflate(
                    R.layout.tracker_details_books_status_item,
                    null,
                    false
                ) as Button
                // Each item is square, with both sides taken from the same dimension.
                button.layoutParams = ConstraintLayout.LayoutParams(
                    resources.getDimension(R.dimen.tracker_status_item_size).toInt(),
                    resources.getDimension(R.dimen.tracker_status_item_size).toInt()
                )
                // Flow arranges its views by id, so each new button needs a unique one.
                button.id = ViewCompat.generateViewId()
                button.text = book.short
                button.tag = book.id
                button.setOnClickListener {
                    showBook(book)
                }
                button.setOnLongClickListener {
                    // Selection flips at once for feedback. The background and final selection
                    // come from the next refresh.
                    button.isSelected = !button.isSelected
                    markAllChapters(book)
                    it.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY,
                        HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
                    )
                    true
                }
                // The button must be a child of the ConstraintLayout before Flow can reference and
                // arrange it.
                layout.addView(button)
                flow.addView(button)
                button
            }
            // A completed book gets the completed style, a book with at least one chapter read
            // gets the started style, and anything else gets not-started. A book the tracker does
            // not know keeps its current look.
            tracker?.getBook(book.id)?.let {
                when {
                    it.first.completed -> {
                        button.setBackgroundResource(R.drawable.tracker_item_status_completed_background)
                        button.isSelected = true
                    }

                    it.first.completedChapters > 0 -> {
                        button.setBackgroundResource(R.drawable.tracker_item_status_started_background)
                        button.isSelected = true
                    }

                    else -> {
                        button.setBackgroundResource(R.drawable.tracker_item_status_not_started_background)
                        button.isSelected = false
                    }
                }
            }
        }
    }

    /**
     * Toggles a whole book. A completed book has every chapter unmarked. Otherwise every chapter
     * is marked, so 3 of 5 read becomes 5 of 5. When the loaded Bible has the tracker's
     * translation, its verse-played flags are set the same way.
     */
    internal fun markAllChapters(book: TrackerTemplate.Book) {
        tracker?.let { tracker ->
            tracker.getBook(book.id)?.let { bookStatus ->
                val hasBible = Library.manager()?.currentBible
                // This is also true when there is no current Bible and the tracker's translation
                // is null.
                val isTranslationTracker =
                    hasBible?.translation == tracker.translation
                // Completion is read once before the loop, so every chapter gets the same value
                // even after markChapter changes the book's state.
                val isBookComplete = bookStatus.first.completed
                (1..bookStatus.first.chapterCount).forEach { chapterNumber ->
                    bookStatus.first.markChapter(chapterNumber, !isBookComplete)
                    if (isTranslationTracker) {
                        // BiblePosition is zero-based, so book id 1, chapter 1 maps to (0, 0, 0).
                        val chapter = Library.manager()?.currentBible?.getChapter(
                            BiblePosition(book.id - 1, chapterNumber - 1, 0)
                        )
                        chapter?.setAllVersesPlayed(!isBookComplete)
                    }
                }
                // The tracker is saved once, after all chapters have changed.
                TrackerManager.updateTracker(tracker)
            }
        }
    }

    /**
     * Nothing happens when there is no tracker or it has no id.
     */
    private fun showBook(book: TrackerTemplate.Book) {
        tracker?.let { tracker ->
            tracker.id?.let {
                val intent = Intent(
                    this,
                    TrackerDetailsChaptersStatusActivity::class.java
                )
                // The extra keys are plain strings. The chapter screen has to read the same keys,
                // spelled exactly as here.
                intent.putExtra("trackerID", it)
                intent.putExtra("tackerBookNumber", book.id)
                startActivity(intent)
            }
        }
    }

    /**
     * Groups the view ids for one testament block, so fillGrid can fill either block.
     */
    data class TestamentLayoutResources(
        val gridRes: Int,
        val flowRes: Int,
        val nameRes: Int,
        val bookCompletedRes: Int,
        val bookCountRes: Int
    )

    /**
     * Takes a View to match the click-handler signature. The view itself is not used.
     */
    fun onExpandClick(v: View) {
        toggleExpanded()
    }

    private fun toggleExpanded() {
        val expandedLayout = findViewById<View>(R.id.tracker_details_expanded_content)
        val expandButton = findViewById<ImageView>(R.id.tracker_details_expand_button)
        // Only GONE counts as collapsed. VISIBLE or INVISIBLE content gets collapsed and the arrow
        // turned 180 degrees.
        if (expandedLayout.visibility == View.GONE) {
            expandedLayout.visibility = View.VISIBLE
            expandButton.rotation = 0f
        } else {
            expandedLayout.visibility = View.GONE
            expandButton.rotation = 180f
        }
    }
}
