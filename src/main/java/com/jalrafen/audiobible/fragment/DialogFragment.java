/*
 * Resizes each dialog's window to fixed width and height dimension resources every time the
 * fragment resumes.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.view.Window;

import com.jalrafen.audiobible.R;

public class DialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * @see Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if (dialog != null) {
            final Resources resources = getResources();

            // The size is applied in onResume, after the dialog window exists, and is skipped when
            // there is no dialog or window.
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(resources.getDimensionPixelSize(R.dimen.fragment_dialog_width),
                        resources.getDimensionPixelSize(R.dimen.fragment_dialog_height));
            }
        }
    }
}
