/*
 * Takes an email and password, checks them locally, and passes them to the login manager; on
 * success it requests a purchase restore and closes with RESULT_OK. Field errors are set on the
 * form, and focus moves to the email field if it is wrong, otherwise to the password field, with
 * no login call made. A server error leads to one of three paths: an offer to resend account
 * verification, an offer to retry with a forced log-out, or a plain error message. forgotPassword
 * sends a reset request for the email that was typed.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseLoginActivity {
    public static int LOGIN_ACTIVITY_RESULT                 = 22020;
    public static int LOGIN_ACTIVITY_RESULT_REQUEST         = 11010;

    // UI references.
    private EditText _emailView;
    private EditText _passwordView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( isFinishing() == false ) {
            setContentView(R.layout.activity_login);
            setTitle( R.string.account_login_title);

            // When the app setting requires login before use, the toolbar is hidden.
            if ( AppSettings.getBoolean("loginrequiretouseapp") == true ) {
                hideToolbar(true);
            }

            hookEditTextViewFocusChanged(R.id.email);
            hookEditTextViewFocusChanged(R.id.password);

            // Set up the login form.
            _emailView = findViewById(R.id.email);
            // Pre-fills the email from the current user session.
            _emailView.setText(Managers.get(LoginManager.class).getUserSession().getEmailAddress());
            _passwordView = findViewById(R.id.password);
            _passwordView.setOnEditorActionListener((textView, id, keyEvent) -> {
                // Editor action id 123 and IME_NULL both submit the form; any other action falls
                // through to default handling by returning false.
                if ( id == 123 || id == EditorInfo.IME_NULL ) {
                    attemptLogin();
                    return true;
                }
                return false;
            });

            //Configure login button
            Button loginButton = findViewById(R.id.email_sign_in_button);
            loginButton.setOnClickListener(view -> attemptLogin() );

            //Configure create account button
            Button createAccountButton = findViewById(R.id.create_account_button);
            createAccountButton.setOnClickListener(view -> {
                Intent intent = new Intent(LoginActivity.this, FSAccountCreatorActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        attemptLogin(false);
    }

    /**
     * bForceLogOut is passed straight to the login manager; it is false from the form and true
     * only after the user accepts the too-many-logins prompt.
     */
    public void attemptLogin(boolean bForceLogOut) {
        // Reset errors.
        _emailView.setError(null);
        _passwordView.setError(null);

        // Store values at the time of the login attempt.
        String email = _emailView.getText().toString();
        String password = _passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if ( !TextUtils.isEmpty(password) && !isPasswordValid(password) ) {
            _passwordView.setError(getString(R.string.error_invalid_password));
            focusView = _passwordView;
            cancel = true;
        }

        // Check for a valid email address.
        if ( TextUtils.isEmpty(email) ) {
            _emailView.setError(getString(R.string.error_field_required));
            focusView = _emailView;
            cancel = true;
        } else if ( !isEmailValid(email) ) {
            _emailView.setError(getString(R.string.error_invalid_email));
            focusView = _emailView;
            cancel = true;
        }

        // focusView is set every time cancel is set, so any failed check takes this branch.
        if ( cancel == true && focusView != null ) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off the user login attempt.
            showWaiting(getString(R.string.app_login_wait_msg));

            // Both callback paths stop the waiting indicator before doing anything else.
            Managers.get(LoginManager.class).login(email, password, bForceLogOut, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean returnValue) {
                    stopWaiting();
                    // The purchase restore is requested before the screen closes with RESULT_OK.
                    BillingManager.manager().restorePurchases(true);
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onError(int nErrorCode, String sMsg) {
                    stopWaiting();

                    // 21: account not verified
                    if ( nErrorCode == 21 ) {
                        AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(LoginActivity.this);
                        confirmationDialog
                                .setTitle(getString(R.string.account_not_verified_msg_title))
                                .setMessage(getString(R.string.resend_account_verification_message))
                                .setPositiveButton(getString(R.string.resend_account_confirmation_positive_button), (dialog, i) -> {
                                    // This listener is attached only to the positive button, so
                                    // this check passes whenever it runs.
                                    if (i == DialogInterface.BUTTON_POSITIVE) {
                                        showWaiting(getString(R.string.requesting_confirmation_wait_msg));

                                        // The resend uses the email captured when the login
                                        // attempt began, not whatever the field holds now.
                                        Managers.get(LoginManager.class).resendAccountConfirmation(email, new ManagerHelper.CallbackUIWithResult<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                displayMessage(getString(R.string.account_verification_msg_resent_title), result, false);
                                            }

                                            @Override
                                            public void onError(int nResendErrorCode, String sMsg) {
                                                displayMessage(getString(R.string.account_error), sMsg, false);
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(getString(R.string.ok), null)
                                .create()
                                .show();
                    } else if ( nErrorCode == 27 ) {
                        // 27: too many logins, prompt the user
                        AlertDialog.Builder logOutConfirmation = new AlertDialog.Builder(LoginActivity.this);
                        logOutConfirmation.setTitle(R.string.error_too_many_logins)
                                .setMessage(R.string.error_too_many_logins_msg)
                                .setPositiveButton(R.string.yes, (dialog, which) -> attemptLogin(true))
                                .setNegativeButton(R.string.no, null)
                                .show();
                    } else {
                        displayMessage(getString(R.string.account_error), sMsg, false);
                    }
                }
            });
        }
    }

    /**
     * Only checks for an @ anywhere in the text, so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        // Accepts 6 to 50 characters: a length of 5 fails, 6 and 50 pass, and 51 fails.
        return password.length() > 5 && password.length() < 51;
    }

    /**
     * Takes a View so it can act as a click handler; only an empty email is refused here, without
     * the @ check used at login.
     */
    public void forgotPassword(View view) {
        String sEmailAddress = _emailView.getText().toString();
        if ( sEmailAddress.length() == 0 ) {
            _emailView.setError(getString(R.string.error_field_required));
            displayToast( getString(R.string.error_field_required), Toast.LENGTH_SHORT );
        } else {
            showWaiting(getString(R.string.pocessing_new_password_request));

            // The server's message becomes the dialog body on both success and error.
            Managers.get(LoginManager.class).forgotPassword(sEmailAddress, new ManagerHelper.CallbackUIWithResult<String>() {
                @Override
                public void onSuccess(String message) {
                    displayMessage(getString(R.string.account_password_reset_sent), message, false);
                }

                @Override
                public void onError(int nErrorCode, String sMsg) {
                    displayMessage(getString(R.string.account_error), sMsg, false);
                }
            });
        }
    }
}
