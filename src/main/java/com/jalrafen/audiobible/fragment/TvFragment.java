/*
 * Base for TV screens with a wait overlay: subclasses inflate through loadContentView, which
 * captures the overlay and its text view. show and hide toggle the overlay and record
 * _waitShowing. onKeyDown is not called by the framework for fragments, so the host must forward
 * keys to it; it consumes Back only while the overlay is showing.
 */
package com.jalrafen.audiobible.fragment;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;

public class TvFragment extends Fragment {

    private View _waitOverlay;
    private TextView _waitTextView;
    private boolean _waitShowing;

    protected View loadContentView(int layoutId, LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(layoutId, container, false);
        _waitOverlay = view.findViewById(R.id.tv_browse_wait_overlay);
        _waitTextView = view.findViewById(R.id.tv_browser_wait_text_view);

        return view;
    }

    /**
     * Does nothing unless both views were found; an empty message hides the text, and addOverlay
     * chooses the translucent colour over a transparent background.
     */
    protected void showWaitIndicator(String message, boolean addOverlay) {
        if(_waitOverlay != null && _waitTextView != null) {
            _waitTextView.setText(message);
            _waitTextView.setVisibility(!TextUtils.isEmpty(message) ? View.VISIBLE : View.GONE);
            _waitOverlay.setBackgroundColor(addOverlay ? getResources().getColor(R.color.tv_overlay_translucent_color, null) : Color.TRANSPARENT);
            _waitOverlay.setVisibility(View.VISIBLE);
            _waitShowing = true;
        }
    }

    protected void hideWaitIndicator() {
        if(_waitOverlay != null) {
            _waitOverlay.setVisibility(View.GONE);
            _waitShowing = false;
        }
    }

    /**
     * Returns true only when Back dismissed the wait overlay; every other key and state returns
     * false so the host handles it.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (_waitShowing) {
                    hideWaitIndicator();

                    return true;
                }

                break;
        }

        return false;
    }
}
