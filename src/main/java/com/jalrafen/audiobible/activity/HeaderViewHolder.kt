/*
 * Holds the title text view of a list section header row, looked up once when the holder is
 * created.
 */
package com.jalrafen.audiobible.activity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalrafen.audiobible.R

internal class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleTextView: TextView = view.findViewById(R.id.list_section_header_text_view)
}
