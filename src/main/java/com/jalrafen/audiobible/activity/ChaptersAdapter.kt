/*
 * Feeds a RecyclerView with one book header followed by that book's chapters, showing the audio
 * download state of each. The list holds the Book at index 0 and the chapters after it, so a
 * chapter's adapter position is also the number it displays. Header and chapter rows decide their
 * status from files on disk and from DownloadService's downloading and queued checks. Header
 * button taps are forwarded to the registered OnClickListener.
 */
package com.jalrafen.audiobible.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.DownloadService
import com.jalrafen.audiobible.data.bible.Book
import com.jalrafen.audiobible.data.bible.Chapter
import com.jalrafen.audiobible.util.FileUtils
import kotlin.math.roundToInt

class ChaptersAdapter(private val _context: Context, private val _downloadService: DownloadService, book: Book): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	private var _listener: OnClickListener? = null
	/**
	 * Mixed list: the Book at index 0, then its chapters in book order.
	 */
	private val _list: MutableList<Any> = ArrayList()

	init {
		_list.add(book)
		_list.addAll(book.chapters)
	}



	fun setOnClickListener(listener: OnClickListener) {
		_listener = listener
	}

	override fun getItemCount(): Int {
		return _list.size
	}

	override fun getItemViewType(position: Int): Int {
		val item = _list[position]
		// Only the header item is a Book, so every other position gets the chapter layout.
		return when (item) {
			is Book -> TYPE_BOOK
			else -> TYPE_CHAPTER
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		val inflater: LayoutInflater = _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		return when (viewType) {
			TYPE_BOOK -> BookHeaderViewHolder(inflater.inflate(R.layout.bible_content_header, parent, false))
			else -> ChapterViewHolder(inflater.inflate(R.layout.card_bible_content, parent, false))
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val item = _list[position]
		// Both the item and the holder type are checked, so a mismatch binds nothing instead of
		// throwing.
		if (item is Book && holder is BookHeaderViewHolder) {
			onBindBookViewHolder(holder, item)
		}
		else if (item is Chapter && holder is ChapterViewHolder) {
			onBindChapterViewHolder(holder, item, position)
		}
	}



	private fun onBindBookViewHolder(headerViewHolder: BookHeaderViewHolder, book: Book) {
		headerViewHolder.titleTextView.text = book.name

		if (book.testament.hasAudio()) {
			val readyCount = downloadCountForBook(book)
			val neededCount = downloadNeededForBook(book)

			// The fraction of chapters on disk becomes a percentage, for example 3 of 4 files
			// gives 0.75 and 75; the bar hides once every file exists.
			val progress: Int = (progressForBook(book) * 100).roundToInt()
			if (progress < 100) {
				headerViewHolder.downloadProgressBar.visibility = View.VISIBLE
				headerViewHolder.downloadProgressBar.progress = progress
			} else {
				headerViewHolder.downloadProgressBar.visibility = View.GONE
			}

			// download button
			headerViewHolder.downloadButton.visibility = if (neededCount > 0) View.VISIBLE else View.GONE
			// Listeners are set again on each bind and go through _listener, so taps do nothing
			// until setOnClickListener is called.
			headerViewHolder.downloadButton.setOnClickListener { _listener?.onDownloadClick() }

			// remove button
			headerViewHolder.removeButton.visibility = if (readyCount > 0) View.VISIBLE else View.GONE
			headerViewHolder.removeButton.setOnClickListener { _listener?.onDeleteClick() }
		}
		else {
			headerViewHolder.downloadButton.visibility = View.GONE
			headerViewHolder.removeButton.visibility = View.GONE
			headerViewHolder.downloadProgressBar.visibility = View.GONE
		}
	}

	private fun onBindChapterViewHolder(chapterViewHolder: ChapterViewHolder, chapter: Chapter, position: Int) {
		// The header takes position 0, so position counts chapters from 1, for example the first
		// chapter is position 1.
		chapterViewHolder.titleTextView.text = _context.getString(R.string.chapter_number_format_string, position.toString())
		chapterViewHolder.shortTitleTextView.text = chapter.book.shortName + "\n" + position
		chapterViewHolder.shortTitleTextView.setBackgroundColor(chapter.book.color)

		chapterViewHolder.downloadProgressBar.visibility = View.GONE
		// Order decides the status: no testament audio comes first, then a file on disk, then
		// downloading or queued, then not downloaded.
		chapterViewHolder.descriptionTextView.text = if (!chapter.book.testament.hasAudio()) _context.getString(R.string.audio_not_available) else {
			if (FileUtils.exists(chapter.audioFile))
				_context.getString(R.string.audio_downloaded)
			else if (isChapterDownloading(chapter))
				_context.getString(R.string.audio_downloading)
			else
				_context.getString(R.string.audio_not_downloaded)
		}
	}

	private fun progressForBook(book: Book): Double {
		val chapterCount = book.chapters.size
		// With no chapters this is infinity, but the loop adds nothing, so the total is 0.0.
		val chapterProgressValue: Double = 1.0 / chapterCount
		var total = 0.0
		for (chapter in book.chapters) {
			total += if (FileUtils.exists(chapter.audioFile)) chapterProgressValue else 0.0
		}
		return total
	}

	private fun downloadNeededForBook(book: Book): Int {
		var count = 0
		if (book.testament.hasAudio()) {
			for (chapter in book.chapters) {
				if (!FileUtils.exists(chapter.audioFile)) {
					// Chapters being downloaded or waiting in the queue are not counted as still
					// needed.
					if (!_downloadService.isDownloading(chapter.audioFile) && !_downloadService.isQueued(chapter.audioFile)) count++
				}
			}
		}
		return count
	}

	/**
	 * Counts chapter files on disk; this is 0 when the testament has no audio, which hides the
	 * remove button.
	 */
	private fun downloadCountForBook(book: Book): Int {
		var count = 0
		if (book.testament.hasAudio()) {
			for (chapter in book.chapters) {
				if (FileUtils.exists(chapter.audioFile)) count++
			}
		}
		return count
	}

	private fun isChapterDownloading(chapter: Chapter): Boolean {
		// Queued chapters count as downloading, so they show the downloading status.
		return _downloadService.isDownloading(chapter.audioFile) || _downloadService.isQueued(chapter.audioFile)
	}



	/**
	 * Implemented by the activity to handle the header's download and remove buttons.
	 */
	interface OnClickListener {
		fun onDownloadClick()
		fun onDeleteClick()
	}



	companion object {
		/**
		 * Returned by getItemViewType and used by onCreateViewHolder to pick the layout.
		 */
		const val TYPE_BOOK = 0
		const val TYPE_CHAPTER = 1
	}
}
