/*
 * Builds the rows of the books screen from a flat list in which each Testament is followed by its
 * Books, using one view type for each kind. Rows hold no cached download state: every bind counts
 * files on disk and asks the DownloadService which chapters are queued or downloading, so the list
 * stays current only when the owner calls notifyDataSetChanged. Clicks on a testament's download
 * or remove button, or on a book row, are handed to the OnClickListener set by the owning
 * activity.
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
import com.jalrafen.audiobible.data.bible.Testament
import com.jalrafen.audiobible.util.FileUtils

import java.util.ArrayList

import kotlin.math.roundToInt

internal class BooksAdapter(
    context: Context,
    downloadService: DownloadService,
    testaments: List<Testament>
)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val _context: Context = context
    private val _downloadService: DownloadService = downloadService
    private val _list: List<Any>
    /**
     * Stays null until setOnClickListener is called; clicks before then are dropped by the safe
     * calls.
     */
    private var _listener: OnClickListener? = null

    interface OnClickListener {
        fun onDownloadTestamentClick(testament: Testament)
        fun onDeleteTestamentClick(testament: Testament)
        fun onBookClick(book: Book)
    }

    /**
     * Order defines positions: testaments T1 with books B1 and B2 and T2 with B3 give [T1, B1, B2,
     * T2, B3], five rows.
     */
    init {
        val list = ArrayList<Any>()
        for (testament in testaments) {
            list.add(testament)
            list.addAll(testament.books)
        }
        _list = list
    }

    fun setOnClickListener(listener: OnClickListener) {
        _listener = listener
    }

    override fun getItemCount(): Int {
        return _list.size
    }

    /**
     * Any item that is not a Testament is treated as a book row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (_list[position] is Testament) {
            BooksAdapter.TYPE_TESTAMENT
        } else {
            BooksAdapter.TYPE_BOOK
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = _context
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return if (viewType == BooksAdapter.TYPE_TESTAMENT) {
            val view = layoutInflater.inflate(R.layout.bible_content_header, parent, false)
            TestamentHeaderViewHolder(view)
        } else {
            val view = layoutInflater.inflate(R.layout.card_bible_content, parent, false)
            BookViewHolder(view)
        }
    }

    /**
     * Both the item and the holder type are checked, so a mismatched pair leaves the holder
     * unchanged.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val `object` = _list[position]
        if (`object` is Testament && holder is TestamentHeaderViewHolder) {
            bindTestamentViewHolder(holder, `object` as Testament)
        } else if (`object` is Book && holder is BookViewHolder) {
            bindBookViewHolder(holder, `object` as Book)
        }
    }

    /**
     * Listeners and visibility are set again on every bind because recycled holders keep the
     * previous row's state.
     */
    private fun bindTestamentViewHolder(holder: TestamentHeaderViewHolder, testament: Testament) {
        holder?.let {
            holder.titleTextView.text = testament.name

            if (testament.hasAudio()) {
                val downloadCount = downloadCountForTestament(testament)
                val downloadNeeded = downloadNeededForTestament(testament)
                val progress = (progressForTestament(testament) * 100).roundToInt()

                if (progress == 100) {
                    holder.downloadProgressBar.visibility = View.GONE
                } else {
                    holder.downloadProgressBar.visibility = View.VISIBLE
                    holder.downloadProgressBar.progress = progress
                }

                // Download shows only while some chapter is neither on disk, downloading nor
                // queued, and remove shows while any file exists: 10 chapters with 3 on disk and 2
                // queued give downloadNeeded 5 and downloadCount 3, so both are shown.
                holder.downloadButton.visibility = if (downloadNeeded > 0) View.VISIBLE else View.GONE
                holder.removeButton.visibility = if (downloadCount > 0) View.VISIBLE else View.GONE

                holder.downloadButton.setOnClickListener {
                    _listener?.onDownloadTestamentClick(testament)
                }

                holder.removeButton.setOnClickListener {
                    _listener?.onDeleteTestamentClick(testament)
                }
            } else {
                holder.downloadProgressBar.visibility = View.GONE
                holder.downloadButton.visibility = View.GONE
                holder.removeButton.visibility = View.GONE
            }
        }
    }

    private fun bindBookViewHolder(holder: BookViewHolder, book: Book) {
        holder?.let {
            holder.shortTitleTextView.text = book.shortName
            holder.shortTitleTextView.setBackgroundColor(book.color)
            holder.titleTextView.text = book.name

            // The bar is made visible first and then hidden by the branches that do not use it,
            // undoing any state left by a recycled holder.
            holder.downloadProgressBar.visibility = View.VISIBLE
            if (book.testament.hasAudio()) {
                val progress = (progressForBook(book) * 100).roundToInt()
                // If any chapter is queued or downloading, the row reads "downloading" with the
                // bar; otherwise it shows the downloaded percentage, such as 25 for 1 of 4
                // chapters on disk.
                holder.descriptionTextView.text = if (queuedDownloadCountForBook(book) > 0) {
                    _context.getString(R.string.downloading)
                    .also {
                        holder.downloadProgressBar.progress = progress
                    }
                }
                else {
                    holder.downloadProgressBar.visibility = View.GONE
                    _context.getString(R.string.audio_downloaded_percentage_format, progress)
                }
            } else {
                holder.downloadProgressBar.visibility = View.GONE
                holder.descriptionTextView.text = _context.getString(R.string.audio_not_available)
            }

            holder.itemView.setOnClickListener {
                _listener?.onBookClick(book)
            }
        }
    }

    /**
     * Every book counts equally whatever its chapter count: books at 1.0 and 0.0 give 0.5, shown
     * as 50; a testament with no books gives 0.0 because the loop never runs.
     */
    private fun progressForTestament(testament: Testament): Double {
        var progress = 0.0
        if (testament.hasAudio()) {
            val divisor = 1.0 / testament.books!!.size
            for (book in testament.books!!) {
                progress += (progressForBook(book) * divisor)
            }
        }
        return progress
    }

    private fun downloadCountForTestament(testament: Testament): Int {
        var downloadCount = 0
        if (testament.hasAudio()) {
            for (book in testament.books!!) {
                for (chapter in book.chapters!!) {
                    if (FileUtils.exists(chapter.audioFile)) {
                        downloadCount++
                    }
                }
            }
        }
        return downloadCount
    }

    private fun downloadNeededForTestament(testament: Testament): Int {
        var downloadCount = 0
        if (testament.hasAudio()) {
            for (book in testament.books!!) {
                for (chapter in book.chapters!!) {
                    if (!FileUtils.exists(chapter.audioFile) && !_downloadService.isDownloading(chapter.audioFile!!) && !_downloadService.isQueued(chapter.audioFile!!)) {
                        downloadCount++
                    }
                }
            }
        }
        return downloadCount
    }

    /**
     * Sums 1/n for each of the n chapter files present; for three chapters the sum of thirds may
     * fall just short of 1.0, and the roundToInt at the call sites still turns it into 100.
     */
    private fun progressForBook(book: Book): Double {
        var progress = 0.0
        val divisor = 1.0 / book.chapters.size
        for (chapter in book.chapters) {
            progress += if (FileUtils.exists(chapter.audioFile)) divisor else 0.0
        }
        return progress
    }

    /**
     * A chapter counts once whether it is queued, downloading or both.
     */
    private fun queuedDownloadCountForBook(book: Book): Int {
        var downloadCount = 0
        for (chapter in book.chapters) {
            if (_downloadService.isQueued(chapter.audioFile) || _downloadService.isDownloading(chapter.audioFile)) {
                downloadCount++
            }
        }
        return downloadCount
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        const val TYPE_TESTAMENT = 0
        const val TYPE_BOOK = 1
    }
}
