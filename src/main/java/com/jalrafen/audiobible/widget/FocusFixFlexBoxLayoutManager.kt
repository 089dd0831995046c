package com.jalrafen.audiobible.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

/**
 * FlexboxLayoutManager that overshoots focus scrolls vertically by a quarter, so the next rows
 * show early.
 */
class FocusFixFlexBoxLayoutManager(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int
) : FlexboxLayoutManager(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Brings [rect] of [child] on screen, scrolling a quarter further vertically.
     */
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean,
    ): Boolean {
        val scrollDistances: IntArray = getChildRectangleOnScreenScrollAmount(child, rect)

        val dx: Int = scrollDistances[0]
        val dy: Int = scrollDistances[1]
        // Nothing to do
        if (focusedChildVisible && !isFocusedChildVisibleAfterScrolling(parent, rect, dx, dy)
            || dx == 0 && dy == 0
        ) {
            // Skips scrolling when it would push the focused child out of view; false reports that
            // nothing moved.
            return false
        }

        // Scroll a little bit extra vertically
        if (immediate) {
            // Only dy is enlarged and toInt truncates toward zero: dy 100 gives 125, dy -40 gives
            // -50, dy 3 stays 3.
            parent.scrollBy(dx, dy + (0.25 * dy).toInt())
        } else {
            parent.smoothScrollBy(dx, dy + (0.25 * dy).toInt())
        }
        return true
    }

    // how far to scroll to bring rect on screen, as [dx, dy]
    private fun getChildRectangleOnScreenScrollAmount(child: View, rect: Rect): IntArray {
        val result = IntArray(2)

        // width, height and padding are the RecyclerView's, as measured by this layout manager.
        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = width - paddingRight
        val parentBottom = height - paddingBottom
        val childLeft = child.left + rect.left - child.scrollX
        val childTop = child.top + rect.top - child.scrollY
        val childRight = childLeft + rect.width()
        val childBottom = childTop + rect.height()
        val offScreenLeft = Math.min(0, childLeft - parentLeft)
        val offScreenTop = Math.min(0, childTop - parentTop)
        val offScreenRight = Math.max(0, childRight - parentRight)
        val offScreenBottom = Math.max(0, childBottom - parentBottom)

        // Favor the "start" layout direction over the end when bringing one side or the other
        // of a large rect into view. If we decide to bring in end because start is already
        // visible, limit the scroll such that start won't go out of bounds.
        val dx = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            if (offScreenRight != 0) offScreenRight else Math.max(offScreenLeft, childRight - parentRight)
        } else {
            // With the left edge visible, the scroll is capped so it stays visible: childLeft -
            // parentLeft 30 and offScreenRight 50 give dx 30.
            if (offScreenLeft != 0) offScreenLeft else Math.min(childLeft - parentLeft, offScreenRight)
        }

        // Favor bringing the top into view over the bottom. If top is already visible and
        // we should scroll to make bottom visible, make sure top does not go out of bounds.
        val dy = if (offScreenTop != 0) {
            offScreenTop
        } else {
            // Same cap vertically: top 20 px below parentTop with 60 px off the bottom scrolls
            // only 20.
            Math.min(childTop - parentTop, offScreenBottom)
        }

        result[0] = dx
        result[1] = dy

        return result
    }

    private fun isFocusedChildVisibleAfterScrolling(
        parent: RecyclerView,
        childRect: Rect,
        dx: Int,
        dy: Int
    ): Boolean {
        val focusedChild = parent.focusedChild ?: return false

        val parentLeft = paddingLeft
        val parentTop = paddingTop
        val parentRight = width - paddingRight
        val parentBottom = height - paddingBottom
        // Overwrites childRect with the focused child's decorated bounds; the caller's rect is
        // changed.
        getDecoratedBoundsWithMargins(focusedChild, childRect)
        // Strict comparisons: a rect that only touches an edge counts as not visible.
        return childRect.left - dx < parentRight && childRect.right - dx > parentLeft
                && childRect.top - dy < parentBottom
                && childRect.bottom - dy > parentTop
    }
}
