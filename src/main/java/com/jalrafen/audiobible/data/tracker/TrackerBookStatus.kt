/*
 * Tracks which chapters of one book are finished as a list of '1'/'0' characters, one per chapter,
 * numbered from 1. The book's completed flag starts from the constructor and is recomputed by
 * markChapter and setChapterFlags.
 */
package com.jalrafen.audiobible.data.tracker

class TrackerBookStatus(val bookNumber : Int, val chapterCount : Int, var completed : Boolean = false) {

    var trackerId : Long? = null

    lateinit var chapterFlags : MutableList<Char>

    var requiresSync : Boolean? = null

    var trackerServerID : String? = null
    var trackerTimestamp : String? = null

    init {
        chapterFlags = MutableList<Char>(chapterCount) { _ -> if (completed) '1' else '0' }
    }

    fun isChapterComplete(chapter : Int): Boolean {
        // A completed book reports every chapter as complete, even chapter numbers outside the
        // book.
        if (completed) return true

        if (chapter in 1..chapterCount) {
            return chapterFlags[chapter-1] == '1'
        }

        return false
    }

    val completedChapters : Int
        get() = chapterFlags.count {it == '1'}

    fun markChapter(chapter : Int, completed : Boolean) {
        if (chapter in 1..chapterCount) {
            requiresSync = true
            chapterFlags[chapter-1] = if (completed) '1' else '0'
            // This is recomputed on each mark, so unmarking one chapter clears the book's
            // completed state. Chapters out of range change nothing, not even requiresSync.
            this.completed = (completedChapters == chapterCount)
        }
    }

    fun setChapterFlags(flags : String) {
        // Flags of the wrong length reset every chapter to the book's completed state
        if (flags.length != chapterCount) {
            chapterFlags = MutableList<Char>(chapterCount) { _ -> if (completed) '1' else '0' }
            return
        }
        else {
            var i : Int = 0

            for (ch in flags) {
                chapterFlags[i] = ch
                i++
            }

            // For example, three chapters with "110" give 2 completed chapters, so completed
            // becomes false.
            completed = (completedChapters == chapterCount)
        }
    }
}
