package com.jalrafen.audiobible.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.unit.dp

/**
 * A button that visually changes when it has focus- scaling up to indicate that it has focus.
 *
 * TVButton will call the onFocus parameter while it has focus. The label is content, or else text;
 * onSelect and focusedColor are other names for onClick and focusedBackgroundColor. While not
 * focused, normalTextColor (if given) colours the label and normalBorderColor (if given) draws a
 * border.
 */
@Composable
fun TVButton(
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Gray,
    focusedBackgroundColor: Color = Color.Gray,
    scaleOnFocus: Boolean = true,
    useElevation: Boolean = true,
    onClick: () -> Unit = {},
    onFocus: () -> Unit = {},
    text: @Composable () -> Unit = {},
    onSelect: () -> Unit = onClick,
    normalTextColor: Color = Color.Unspecified,
    normalBorderColor: Color? = null,
    focusedColor: Color = focusedBackgroundColor,
    content: @Composable RowScope.() -> Unit = { text() }
) {
    // remember keeps one interaction source across recompositions. A new source each time would
    // drop the focus state that Button reports into it.
    val interactionSource = remember { MutableInteractionSource() }
    // This works only because the same source is passed to Button below, so Button's focus events
    // update isFocused.
    val isFocused by interactionSource.collectIsFocusedAsState()
    val bgColor = if (isFocused) focusedColor else backgroundColor
    val textColor = if (isFocused) contentColorFor(bgColor) else normalTextColor.takeOrElse { contentColorFor(bgColor) }
    // A focused button is drawn 10% larger. The layout size is unchanged, so neighbours may be
    // overlapped.
    val scale = if (scaleOnFocus && isFocused) 1.1f else 1.0f
    // This runs during composition, so onFocus is called on every recomposition while focused, not
    // just once when focus arrives.
    if (isFocused) {
        onFocus()
    }

    // Passing null elevation to Button draws it with no shadow at all.
    var buttonElevation: ButtonElevation? = null
    if (useElevation) {
        buttonElevation = ButtonDefaults.elevation()
    }
    Button(
        modifier = modifier.scale(scale),
        onClick = onSelect,
        interactionSource = interactionSource,
        elevation = buttonElevation,
        border = if (isFocused) null else normalBorderColor?.let { BorderStroke(2.dp, it) },
        colors = ButtonDefaults.buttonColors(bgColor, textColor),
        content = content
    )

}
