/*
 * Gives every item of a linear list a leading gap of spacing, and also gives the last item a
 * trailing gap. When endSpacing is set, it replaces the first item's leading gap and the last
 * item's trailing gap.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(
    @param:RecyclerView.Orientation private val orientation: Int,
    spacing: Int,
    endSpacing: Int? = null
) : RecyclerView.ItemDecoration() {
    private val spacing = spacing
    private val endSpacing = endSpacing

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position: Int = parent.getChildAdapterPosition(view)

        val childCount: Int = parent.adapter!!.itemCount

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            // Example with spacing 8, endSpacing 16 and 3 items: the leading gaps are 16, 8, 8 and
            // the trailing gaps are 0, 0, 16. A single item gets 16 on both sides.
            outRect.left = if (position == 0 && this.endSpacing != null) this.endSpacing else spacing

            outRect.right = if (position == childCount - 1) endSpacing ?: spacing else 0
        } else {
            outRect.top = if (position == 0 && this.endSpacing != null) this.endSpacing else spacing

            outRect.bottom = if (position == childCount - 1) endSpacing ?: spacing else 0
        }
    }
}
