/*
 * Caches the views of a book section header row: its title, a download progress bar, and the
 * download and remove buttons. They are looked up once when the holder is created and reused on
 * rebinding.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class BookHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleTextView: TextView = view.findViewById(R.id.bible_content_header_title_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_header_progress_bar)
    val downloadButton: Button = view.findViewById(R.id.bible_content_header_download_button)
    val removeButton: Button = view.findViewById(R.id.bible_content_header_remove_button)
}
