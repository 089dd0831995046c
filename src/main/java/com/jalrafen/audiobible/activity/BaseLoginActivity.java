package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.ApplicationInfo;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;

/**
 * Base for the account screens: a busy dialog, message dialogs and toasts, text field helpers, the
 * privacy and terms page, and an optional toolbar action item that closes the screen.
 */
public class BaseLoginActivity extends BaseActivity {

    private static final int ACTION_ITEM_ID = Menu.FIRST;

    private ProgressDialog _busyDialog;

    @Override
    protected void onDestroy() {
        // A dialog still showing would outlive the activity window.
        stopWaiting();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (showActionItem()) {
            MenuItem item = menu.add(Menu.NONE, ACTION_ITEM_ID, Menu.NONE, getActionItemTitle());
            int icon = getActionItemIconResource();
            // -1 shows the title alone.
            if (icon != -1) {
                item.setIcon(icon);
            }
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ACTION_ITEM_ID) {
            onActionItemSelected();
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Whether the toolbar shows the action item; the item runs onActionItemSelected and then
     * closes the screen.
     */
    protected boolean showActionItem() {
        return false;
    }

    protected String getActionItemTitle() {
        return getString(R.string.done);
    }

    protected int getActionItemIconResource() {
        return -1;
    }

    protected void onActionItemSelected() {
    }

    /**
     * One dialog is reused, so a second call updates the one on screen. Only stopWaiting removes
     * it.
     */
    protected void showWaiting(String message) {
        if (_busyDialog == null) {
            _busyDialog = new ProgressDialog(this);
        }

        _busyDialog.setTitle(getString(R.string.please_wait));
        _busyDialog.setMessage(message);
        _busyDialog.setIndeterminate(true);
        _busyDialog.setCancelable(false);
        _busyDialog.show();
    }

    protected void stopWaiting() {
        if (_busyDialog != null && _busyDialog.isShowing()) {
            _busyDialog.dismiss();
        }
    }

    /**
     * Ends the busy state first. With closeOnDismiss the screen finishes however the alert goes
     * away.
     */
    protected void displayMessage(String title, String message, boolean closeOnDismiss) {
        stopWaiting();

        // A callback can arrive after the user has left the screen.
        if (isFinishing()) {
            return;
        }

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();

        alert.setOnDismissListener(dialog -> {
            if (closeOnDismiss) {
                finish();
            }
        });

        alert.show();
    }

    protected void displayToast(String message, int length) {
        Toast.makeText(this, message, length).show();
    }

    /**
     * The trimmed text of the field, or "" when the view is missing.
     */
    protected String getEditViewText(int viewId) {
        TextView view = findViewById(viewId);

        return view != null ? view.getText().toString().trim() : "";
    }

    protected void setEditViewText(int viewId, String text) {
        TextView view = findViewById(viewId);

        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Hides the soft keyboard when the field loses focus to something that is not a text field.
     */
    protected void hookEditTextViewFocusChanged(int viewId) {
        View view = findViewById(viewId);

        if (view != null) {
            view.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus && !(getCurrentFocus() instanceof EditText)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                }
            });
        }
    }

    /**
     * Opens the app's privacy statement, which the login server names.
     */
    protected void showPrivacyAndTerms() {
        showWaiting(getString(R.string.please_wait_msg));

        LoginManager.manager().getApplicationInfo(new ManagerHelper.CallbackUIWithResult<ApplicationInfo>() {
            @Override
            public void onSuccess(ApplicationInfo result) {
                stopWaiting();

                if (result != null && result.privacyStatement != null) {
                    Intent intent = new Intent(BaseLoginActivity.this, WebActivity.class);
                    intent.putExtra(WebActivity.URL, result.privacyStatement);
                    intent.putExtra(WebActivity.TITLE, getString(R.string.login_privacy_and_terms));
                    intent.putExtra(WebActivity.HIDE_NAV_BAR, true);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                displayMessage(getString(R.string.login_privacy_and_terms), error, false);
            }
        });
    }
}
