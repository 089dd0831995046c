/*
 * Models a reading tracker: a list of per-book chapter progress plus a parsed bible template that
 * maps book numbers to names and chapter counts. The companion factories build a Tracker from a
 * stored TrackerInfo row, from a Bible, or from a TrackerDTO, and keep the template JSON string
 * and its parsed TrackerTemplate together. getBook joins a book status with its template entry and
 * returns a result only when both exist. The addBook overloads, the range counters and getBook all
 * depend on that join.
 */
package com.jalrafen.audiobible.data.tracker

import com.jalrafen.audiobible.data.bible.Bible
import com.google.gson.Gson

class Tracker(name: String, translation: String, bookCount: Int, autoCreated: Boolean?,
              isActive: Boolean?, completed: Boolean? = false) {

    var id: Long? = null
    /**
     * Nullable values from TrackerInfo arrive here as "" or 0, because fromTrackerInfo fills them
     * in.
     */
    var name: String = name
    var translation: String = translation
    var bookCount: Int = bookCount
    var autoCreated: Boolean? = autoCreated
    var isActive: Boolean? = isActive
    var completed: Boolean? = completed
    /**
     * Holds one entry per book number, because both addBook overloads return the existing entry
     * instead of appending a duplicate.
     */
    var bookStatus: MutableList<TrackerBookStatus>? = mutableListOf()
    var position: Int? = null
    var template: String? = null
    var trackerTemplate: TrackerTemplate? = null
    var requiresSync: Boolean = false
    var serverID: String? = null
    var serverTimestamp: String? = null
    var isDeleted: Boolean? = null

    companion object {
        fun fromTrackerInfo(trackerInfo: TrackerInfo): Tracker {
            val tracker = Tracker(trackerInfo.name ?: "", trackerInfo.translation ?: "", trackerInfo.bookCount
                ?: 0, trackerInfo.autoCreated, trackerInfo.isActive, trackerInfo.completed)
            tracker.template = trackerInfo.template
            // A null flag counts as needing sync; only an explicit false clears it.
            tracker.requiresSync = trackerInfo.requiresSync != false
            tracker.serverID = trackerInfo.serverID
            tracker.serverTimestamp = trackerInfo.timestamp
            tracker.isDeleted = trackerInfo.isGone
            tracker.trackerTemplate = buildTrackerTemplate(tracker.template)
            tracker.position = trackerInfo.position
            tracker.id = trackerInfo.ID
            return tracker
        }

        fun fromBible(trackerName: String, autoCreated: Boolean, active: Boolean, bible: Bible): Tracker {
            val tracker = Tracker(trackerName, bible.translation, bible.books.size, autoCreated, active)
            val trackerTemplate = TrackerTemplate(
                TrackerTemplate.Bible(
                    bible.name,
                    bible.translation,
                    bible.translationDisplayAbbreviation,
                    bible.language
                )
            )
            var trackerTestament: TrackerTemplate.Testament
            // Books are numbered consecutively across testaments, so the first book of a second
            // testament continues from the last number of the first.
            var bookNumber = 1
            var trackerBook: TrackerTemplate.Book
            for (testament in bible.testaments) {
                trackerTestament = TrackerTemplate.Testament(testament.name)
                for (book in testament.books) {
                    trackerBook =
                        TrackerTemplate.Book(book.name, bookNumber, book.shortName, book.chapters.size)
                    trackerTestament.books.add(trackerBook)
                    // trackerTemplate is still null inside this loop, so getBook finds nothing and
                    // every call appends a new status with requiresSync false.
                    tracker.addBook(bookNumber, book.chapters.size)
                    bookNumber++
                }
                trackerTemplate.bible.testaments.add(trackerTestament)
            }
            val gson = Gson()
            val json = gson.toJson(trackerTemplate)
            // Both template fields are set together, so the JSON string and the parsed object
            // describe the same template.
            if (json != null) {
                tracker.template = json
                tracker.trackerTemplate = trackerTemplate
            }
            return tracker
        }

        private fun buildTrackerTemplate(template: String?): TrackerTemplate? {
            template?.let {
                val gson = Gson()
                // Gson parses the stored template JSON into the TrackerTemplate structure.
                return gson.fromJson(it, TrackerTemplate::class.java)
            }
            return null
        }

        fun fromTrackerDTO(dto: TrackerDTO): Tracker {
            val tracker = Tracker(dto.name, dto.translation, dto.bookCount, dto.autoCreated,
                dto.isActive, dto.completed)
            tracker.template = dto.template
            tracker.trackerTemplate =
                buildTrackerTemplate(tracker.template)
            // Rebuilds the book statuses from the template, because the DTO supplies no per-book
            // progress here.
            tracker.trackerTemplate?.let {
                it.bible?.testaments?.forEach { testament: TrackerTemplate.Testament ->
                    testament.books.forEach { book: TrackerTemplate.Book ->
                        tracker.addBook(book.id, book.chapters)
                    }
                }
            }
            return tracker
        }
    }

    fun addBook(bookStatus: TrackerBookStatus, requiresSync: Boolean = true ): TrackerBookStatus {
        // If the number is already tracked, the existing status is returned and the passed object
        // and flag are ignored.
        this.getBook(bookStatus.bookNumber)?.let {
            return it.first
        }
        bookStatus.requiresSync = requiresSync
        this.bookStatus?.add(bookStatus)
        return bookStatus
    }

    fun addBook(bookNumber: Int, chapterCount: Int, completed: Boolean = false,
                requiresSync: Boolean = false): TrackerBookStatus {
        this.getBook(bookNumber)?.let {
            return it.first
        }

        val bookStatus = TrackerBookStatus(bookNumber, chapterCount, completed)
        bookStatus.requiresSync = requiresSync
        this.bookStatus?.add(bookStatus)
        return bookStatus
    }

    fun getBook(number: Int): Pair<TrackerBookStatus, TrackerTemplate.Book>? {
        // A status whose number has no matching template book yields null, just like a missing
        // status.
        bookStatus?.firstOrNull { it.bookNumber == number }?.let { bookStatus ->
            trackerTemplate?.getBook(number)?.let { bookTemplate ->
                return Pair(bookStatus, bookTemplate)
            }
        }
        return null
    }

    /**
     * Counts completed books in the range, skipping numbers that getBook cannot resolve; for 1..3
     * with books 1 and 3 completed, the result is 2.
     */
    fun booksCompletedInRange(books: IntRange): Int {
        var bookCount = 0
        for (bookNumber in books) {
            this.getBook(bookNumber)?.let {
                if (it.first.completed == true) {
                    bookCount++
                }
            }
        }

        return bookCount
    }

    fun chaptersCompletedInRange(books: IntRange): Int {
        var chapterCount = 0
        for (bookNumber in books) {
            this.getBook(bookNumber)?.let {
                chapterCount += it.first.completedChapters
            }
        }

        return chapterCount
    }

    fun getBooksCompleted(): Int {
        // Unlike booksCompletedInRange, this count does not need a matching template entry.
        return bookStatus?.count { it.completed == true } ?: 0
    }

    fun percentageComplete() : Double {
        // Only a tracker explicitly marked as not completed is measured by its chapters
        if ((completed != false) || bookCount == 0) {
            return 1.0
        }

        val completedChapterCount = bookStatus?.sumOf { it.completedChapters } ?: 0
        val totalChapterCount = bookStatus?.sumOf { it.chapterCount } ?: 0

        if (totalChapterCount == 0) {
            return 0.0
        }

        return completedChapterCount / totalChapterCount.toDouble()
    }

    fun translationDisplayName(): String {
        // Prefers the template's abbreviation and falls back to the plain translation string when
        // no template is parsed.
        trackerTemplate?.let {
            return it.bible.transAbbrv
        }?:run {
            return translation
        }
    }
}
