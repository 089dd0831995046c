/*
 * A checkable color swatch: a vertical column holding a bordered circle filled with the chosen
 * color and, below it, a small bar that is visible only while checked. Construction builds the
 * inner views first. It then applies the color and checked state from XML attributes, and last it
 * installs its own click handler. A click toggles the checked state and then forwards to the
 * caller's listener, so that listener sees the new state.
 */
package com.jalrafen.audiobible.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.util.PixelUtils

class ColorButton(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
    : LinearLayout(context, attrs, defStyleAttr), Checkable
{
    // These fields and the listener are declared above the init block, so their null initializers
    // run before setup assigns them. Declared below it, they would reset the views to null
    // afterwards and the setters' !! would throw.
    private var CIRCLE_VIEW: CircleView? = null
    private var CHECKED_VIEW: View? = null
    private var NONE_IMAGE_VIEW: ImageView? = null

    private var __color: Int = 0
    private var __checked: Boolean = false

    private var __clickListener: OnClickListener? = null

    var color: Int
        get() = __color
        set(value) {
            __color = value
            CIRCLE_VIEW!!.setBackgroundColor(__color)
            // Only alpha decides this: Color.TRANSPARENT or any color with alpha 0 shows the close
            // icon inside the circle, while for example 0x80FF0000 (alpha 128) hides it.
            NONE_IMAGE_VIEW!!.visibility = if (Color.alpha(color) == 0) View.VISIBLE else View.GONE
        }

    override fun isChecked() = __checked

    override fun setChecked(checked: Boolean) {
        __checked = checked
        // INVISIBLE rather than GONE keeps the bar's space in the column, so checking and
        // unchecking do not shift the circle.
        CHECKED_VIEW!!.visibility = if (__checked) View.VISIBLE else View.INVISIBLE
    }

    override fun toggle() { isChecked = !isChecked }

    // Children passed in from XML or by callers are dropped, which is why the inner views are
    // added through super.addView.
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) { /* no-op */ }

    override fun setOnClickListener(listener: OnClickListener?) {
        __clickListener = listener
    }

    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context): this(context, null)

    init {
        setup(attrs)
    }

    private fun setup(attrs: AttributeSet?) {
        createInnerViews()

        val styledAttributes = context.theme.obtainStyledAttributes(
            attrs, R.styleable.ColorButton, 0, 0
        )
        // The indices are positions in the ColorButton styleable array: 1 for the color and 0 for
        // checked. Missing attributes give a transparent, unchecked button.
        color = styledAttributes.getInteger(1, Color.TRANSPARENT)
        isChecked = styledAttributes.getBoolean(0, false)
        styledAttributes.recycle()

        // The caller's listener is stored rather than set on the view. This means the toggle runs
        // before it on every click, and still runs when no listener was given.
        super.setOnClickListener {
            toggle()

            __clickListener?.onClick(this)
        }

        isClickable = true
    }

    private fun createInnerViews() {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        val indicatorWidth = resources.getDimensionPixelSize(
            R.dimen.highlight_button_color_indicator_width)
        val indicatorHeight = resources.getDimensionPixelSize(
            R.dimen.highlight_button_color_indicator_height)
        val margin = resources.getDimensionPixelSize(
            R.dimen.highlight_button_color_indicator_margin)

        val circleView = CircleView(context).also { CIRCLE_VIEW = it }
        circleView.setBorderColor(Color.LTGRAY)
        circleView.setBorderSize(if (isInEditMode) 2 else PixelUtils.fromDip(1))
        val params = LayoutParams(indicatorWidth, indicatorHeight).apply {
            setMargins(0, 0, 0, margin)
        }
        // An index of -1 appends, so the circle comes first and the checked bar sits below it.
        super.addView(circleView, -1, params)

        val checkWidth = resources.getDimensionPixelSize(
            R.dimen.highlight_button_checked_indicator_width)
        val checkHeight = resources.getDimensionPixelSize(
            R.dimen.highlight_button_checked_indicator_height)

        val checkedColor = resources.getColor(R.color.color_button_selected_indicator_color, null)
        val checkedView = View(context).also { CHECKED_VIEW = it }
        checkedView.setBackgroundColor(checkedColor)
        val checkedParams = LayoutParams(checkWidth, checkHeight)
        super.addView(checkedView, -1, checkedParams)

        val imageView = ImageView(context).also { NONE_IMAGE_VIEW = it }
        imageView.setImageResource(R.drawable.ic_tree_nav_close)
        imageView.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.default_gray_light))
        val noneParams = FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        // The icon is added to the circle rather than to the column, so it is centered over the
        // swatch.
        circleView.addView(imageView, -1, noneParams)
    }
}
