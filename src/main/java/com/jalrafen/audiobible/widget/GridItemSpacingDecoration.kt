/*
 * Adds gaps between the cells of a grid with spanCount rows (horizontal) or columns (vertical),
 * plus an optional endSpacing before the first line and after the last. Offsets along the scroll
 * axis depend on position and item count. On the cross axis, each cell gets spacing after it
 * unless it is the last in its span.
 */
package com.jalrafen.audiobible.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class GridItemSpacingDecoration(
    @param:RecyclerView.Orientation private val orientation: Int,
    private val spanCount: Int,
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
        val position = parent.getChildAdapterPosition(view)
        val itemCount = parent.adapter!!.itemCount

        if (orientation == GridLayoutManager.HORIZONTAL) {
            outRect.right = spacing

            // The first spanCount items get endSpacing at the leading edge, the items of the last
            // column at the trailing edge; with no more than spanCount items, only the leading one applies.
            if (position >= 0 && position < spanCount) {
                outRect.left = endSpacing ?: 0
            }
            else if ((itemCount - 1) / spanCount * spanCount <= position && position < itemCount) {
                outRect.right = endSpacing ?: 0
            }

            // With spanCount 3, positions 2, 5, 8 and so on close a span and get no cross gap.
            outRect.bottom = if ((position + 1) % spanCount != 0) spacing else 0
        }
        else {
            outRect.bottom = spacing

            if (position >= 0 && position < spanCount) {
                outRect.top = endSpacing ?: 0
            }
            else if ((itemCount - 1) / spanCount * spanCount <= position && position < itemCount) {
                outRect.bottom = endSpacing ?: 0
            }

            outRect.right = if ((position + 1) % spanCount != 0) spacing else 0
        }
    }
}
