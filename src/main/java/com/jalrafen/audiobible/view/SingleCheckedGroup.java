package com.jalrafen.audiobible.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout that keeps exactly one of its Checkable descendants checked, like RadioGroup, but
 * also for buttons nested inside other layouts (for example colour swatches in rows). Tapping a
 * button checks it; the listener hears of each change of the checked id.
 */
public class SingleCheckedGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SingleCheckedGroup group, int checkedId);
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private int _checkedId = View.NO_ID;
    private OnCheckedChangeListener _listener;

    // </editor-fold>

    public SingleCheckedGroup(final Context context) {
        super(context);
    }

    public SingleCheckedGroup(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        _listener = listener;
    }

    /**
     * Checks the button with this id and unchecks all others.
     */
    public void check(final int id) {
        setChecked(this, id);

        if (id != _checkedId) {
            _checkedId = id;

            if (_listener != null) {
                _listener.onCheckedChanged(this, id);
            }
        }
    }

    /**
     * A layout with its buttons already inside arrives in one piece, so the whole subtree is
     * hooked.
     */
    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);

        hookButtons(child);
    }

    private void hookButtons(final View view) {
        if (view instanceof Checkable) {
            view.setOnClickListener(v -> check(v.getId()));
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hookButtons(group.getChildAt(i));
            }
        }
    }

    private static void setChecked(final View view, final int id) {
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(view.getId() == id);
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setChecked(group.getChildAt(i), id);
            }
        }
    }
}
