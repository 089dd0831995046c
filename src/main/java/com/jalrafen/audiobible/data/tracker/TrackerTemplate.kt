/*
 * Holds a Bible's layout as testaments of books, each with a chapter count. getBook picks a
 * testament by book number, then looks for the book with a matching id.
 */
package com.jalrafen.audiobible.data.tracker

data class TrackerTemplate(
    var bible: Bible)
{
    data class Bible(
        val name: String,
        val translation: String,
        val transAbbrv: String,
        val language: String) {
        val testaments: MutableList<Testament> = ArrayList()
    }

    data class Testament(
        val name: String) {
        val books: MutableList<Book> = ArrayList()
    }

    data class Book(
        val name: String,
        val id: Int,
        val short: String,
        val chapters: Int)

    fun getBook(bookNumber: Int): Book?
    {
        /**
         * Returns null when no book in the chosen testament has that id.
         */
        return getTestamentForBook(bookNumber).books.firstOrNull { book -> book.id == bookNumber }
    }

    /**
     * With one testament, that testament is used. Otherwise a number up to the first testament's
     * book count goes to the first: with 39 books there, book 40 goes to the second. Throws when
     * testaments is empty.
     */
    private fun getTestamentForBook(bookNumber: Int): Testament
    {
        if (bible.testaments.size == 1) {
            return bible.testaments[0]
        }
        return if (bible.testaments[0].books.size >= bookNumber)
        {
            bible.testaments[0]
        }
        else
        {
            bible.testaments[1]
        }
    }
}
