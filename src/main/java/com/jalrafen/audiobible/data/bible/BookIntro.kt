package com.jalrafen.audiobible.data.bible

/**
 * Information about an audio intro for a bible book.
 * @property introTextFilename - Name of the text asset file to display if audio is not available.
 * @property introAudioFilename - Name of the audio asset file  (without the extension) to play, or null when there is none.
 * @property book The book of the Bible this introduction is to.
 */
class BookIntro(
        val introTextFilename : String,
        val introAudioFilename : String?,
        val book : Book
)
