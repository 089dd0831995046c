package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrafen.audiobible.R;

/**
 * A floating action button that expands into a column of the buttons added to it. Tapping it
 * again, or collapse(), folds them away.
 */
public class FloatingActionsMenu extends LinearLayout {

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final FloatingActionButton _mainButton;
    private boolean _expanded;

    // </editor-fold>

    public FloatingActionsMenu(final Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        _mainButton = new FloatingActionButton(context);
        _mainButton.setIcon(android.R.drawable.ic_input_add);
        _mainButton.setContentDescription(context.getString(R.string.floating_actions_menu_description));
        _mainButton.setOnClickListener(v -> {
            if (_expanded) {
                collapse();
            } else {
                expand();
            }
        });
        addView(_mainButton);
    }

    /**
     * Buttons stack above the main button, the first added at the top, and show only while the
     * menu is expanded.
     */
    public void addButton(final FloatingActionButton button) {
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.floating_actions_menu_spacing);

        button.setVisibility(_expanded ? View.VISIBLE : View.GONE);
        addView(button, getChildCount() - 1, params);
    }

    public void collapse() {
        setButtonsVisible(false);
    }

    private void expand() {
        setButtonsVisible(true);
    }

    private void setButtonsVisible(final boolean visible) {
        _expanded = visible;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child != _mainButton) {
                child.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
