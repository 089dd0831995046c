package com.jalrafen.audiobible.widget;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * A message bar with one action, used to undo a deletion. The callback fires once, when the bar
 * goes away, telling whether the action was tapped.
 */
public class Snackbar {

    public interface Callback {
        void onDismissed(boolean actionTapped);
    }

    private Snackbar() {
    }

    public static void show(
            @NonNull final View view,
            final String message,
            final String action,
            final Callback callback) {
        com.google.android.material.snackbar.Snackbar.make(view, message,
                com.google.android.material.snackbar.Snackbar.LENGTH_LONG)
            // The tap itself only dismisses the bar; the dismiss event carries the answer.
            .setAction(action, v -> { })
            .addCallback(new BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar>() {
                @Override
                public void onDismissed(final com.google.android.material.snackbar.Snackbar bar, final int event) {
                    if (callback != null) {
                        callback.onDismissed(event == DISMISS_EVENT_ACTION);
                    }
                }
            })
            .show();
    }
}
