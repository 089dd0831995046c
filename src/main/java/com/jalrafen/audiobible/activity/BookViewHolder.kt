/*
 * Caches the views of one book card row: full title, short title, description and a download
 * progress bar. They are looked up once at creation, so binding code only sets their contents.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.jalrafen.audiobible.R

internal class BookViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleTextView: TextView = view.findViewById(R.id.bible_content_card_title_text_view)
    val shortTitleTextView: TextView = view.findViewById(R.id.bible_content_card_title_short_text_view)
    val descriptionTextView: TextView = view.findViewById(R.id.bible_content_card_description_text_view)
    val downloadProgressBar: ProgressBar = view.findViewById(R.id.bible_content_card_download_progress)
}
