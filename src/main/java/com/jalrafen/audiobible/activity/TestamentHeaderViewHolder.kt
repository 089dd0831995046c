/*
 * RecyclerView view holder that looks up a header row's title text, download progress bar, and
 * download and remove buttons once at creation, so later binding can reuse these references
 * without further findViewById calls.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

internal class TestamentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.bible_content_header_title_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_header_progress_bar)
    val downloadButton: Button = view.findViewById(R.id.bible_content_header_download_button)
    val removeButton: Button = view.findViewById(R.id.bible_content_header_remove_button)
}
