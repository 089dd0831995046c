/*
 * Runs a TV sign-in screen with two ways in. The first tab shows a device-code flow: a
 * verification link, a user code and a QR image. The other tab holds an email and password form.
 * Once LoginManager reports a session, the screen switches to account details with sign-out and
 * delete actions. A login by either route restores purchases, then either opens TvMainActivity or
 * shows those details. Account deletion is a chain of dialogs and asynchronous LoginManager calls
 * that ends in a logout. A language-picker result saves the chosen Locale and restarts the
 * application.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.activity.TvActivity;
import com.jalrafen.audiobible.activity.TvLoginActivity;
import com.jalrafen.audiobible.activity.TvMainActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.QRCodeGenerator;
import com.jalrafen.audiobible.widget.TvFocusHelper;
import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own activity-result callback, so the launcher registered in onCreateView
 * delivers the language picker's result to onActivityResult. TvFocusHelper lets the host ask for a
 * starting focus.
 */
public class TvLoginFragment extends Fragment implements ActivityResultCallback<ActivityResult>, TvFocusHelper {
    /**
     * Used only to launch the language selector.
     */
    private ActivityResultLauncher<Intent> _activityLauncher;
    private EditText _emailEditText;
    private EditText _passwordEditText;
    /**
     * Both buttons are kept as fields so showOverlay can disable them and requestDefaultViewFocus
     * can target sign-out.
     */
    private Button _signInButton;
    private Button _signOutButton;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_tv_login, container, false);
        // Registration happens during view creation, before the fragment reaches STARTED, as the
        // Activity Result API requires.
        _activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this
        );

        _emailEditText = view.findViewById(R.id.tv_login_email_edit_text);

        _passwordEditText = view.findViewById(R.id.tv_login_password_edit_text);
        // The GO key hides the soft keyboard and then submits, the same as the sign-in button.
        // Returning true consumes that action, while any other action returns false so default
        // handling goes on.
        _passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_GO) {
                InputMethodManager imm =
                        (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                performLogin();
                return true;
            }

            return false;
        });

        _signInButton = view.findViewById(R.id.tv_login_sign_in_button);
        _signInButton.setOnClickListener(v -> performLogin());

        _signOutButton = view.findViewById(R.id.tv_login_sign_out_button);
        _signOutButton.setOnClickListener(v -> performLogout());

        Button deleteButton = view.findViewById(R.id.tv_login_delete_account_button);
        deleteButton.setOnClickListener(v -> perfromAccountDelete());

        Button changeButton = view.findViewById(R.id.tv_login_change_language);
        // The picked language comes back through onActivityResult.
        changeButton.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), LanguageSelectorActivity.class);
            _activityLauncher.launch(intent);
        });

        TextView versionTextView = view.findViewById(R.id.tv_login_version_text_view);
        versionTextView.setText(BibleApplication.getVersion());

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Selecting either tab reruns setupForSignIn, which reads the selected position to choose
        // between the form and the device-code message. Unselect and reselect do nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setupForSignIn(requireView());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // A signed-in user sees account details. Otherwise the sign-in layout is shown and a
        // device code is requested at once, so tab 0 can fill in when it arrives.
        if(Managers.get(LoginManager.class).isLoggedIn()) {
            setupForSignOut(view);
        } else {
            setupForSignIn(view);
            requestDeviceLogin();
        }

        return view;
    }

    @Override
    public void requestDefaultViewFocus() {
        // Uses the same signed-in test as onCreateView, so focus lands on sign-out or on the email
        // field.
        if(Managers.get(LoginManager.class).isLoggedIn()) {
            _signOutButton.requestFocus();
        } else {
            _emailEditText.requestFocus();
        }
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if(result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if(data != null) {
                Locale selectedLocale = (Locale)data.getSerializableExtra("selectedLanguage");
                if(selectedLocale != null) {
                    UserSettings.setPreferredLocale(selectedLocale);
                    BibleApplication.restart();
                }
            }
        }
    }

    /**
     * Tab position 0 shows the device-code message and hides the email/password inputs, and any
     * other position does the reverse. The details container is always hidden. Example: selecting
     * tab 1 makes the inputs visible and the message gone.
     */
    private void setupForSignIn(View view) {
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);

        TextView signInMessage = view.findViewById(R.id.tv_login_create_hint_text_view);
        // The hint is formatted with the full app name, and setupForSignOut clears it again.
        signInMessage.setText(getString(R.string.tv_login_create_hint, getString(R.string.app_name_full)));

        view.findViewById(R.id.tv_login_input_container).setVisibility(tabLayout.getSelectedTabPosition() == 0 ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.tv_login_message_container).setVisibility(tabLayout.getSelectedTabPosition() == 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.tv_login_details_container).setVisibility(View.GONE);
    }

    /**
     * Called from the device-flow callback and reads through requireView, so the view must still
     * exist when the code arrives. The QR encodes verificationCompleteURL, with 400 passed to the
     * generator.
     */
    private void populateLoginInfo(@NonNull LoginManager.DeviceFlowInitializationData data) {
        ((TextView)requireView().findViewById(R.id.tv_login_message_step_1_text_view)).setText(data.verificationURL);
        ((TextView)requireView().findViewById(R.id.tv_login_message_step_2_text_view)).setText(data.userCode);
        ((ImageView)requireView().findViewById(R.id.tv_login_message_qr_code_image_view)).setImageBitmap(QRCodeGenerator.Companion.generate(data.verificationCompleteURL, 400));
    }

    /**
     * Cancels any pending device-code request first, so it doesn't go on once the account is
     * signed in. It reads the name and email from getUserSession, so a session must exist before
     * this runs.
     */
    private void setupForSignOut(@NonNull View view) {
        LoginManager loginManager = Managers.get(LoginManager.class);
        loginManager.cancelDeviceFlowLogin();

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.GONE);

        ((TextView)view.findViewById(R.id.tv_login_create_hint_text_view)).setText(null);
        ((TextView)view.findViewById(R.id.tv_login_account_name_text_view)).setText(loginManager.getUserSession().getUserName());
        ((TextView)view.findViewById(R.id.tv_login_account_email_text_view)).setText(loginManager.getUserSession().getEmailAddress());
        view.findViewById(R.id.tv_login_input_container).setVisibility(View.GONE);
        view.findViewById(R.id.tv_login_message_container).setVisibility(View.GONE);
        view.findViewById(R.id.tv_login_details_container).setVisibility(View.VISIBLE);
    }

    /**
     * The first callback receives the issued code for display. The second reports the final
     * outcome. Success restores purchases with true and completes the login the same way the form
     * does.
     */
    private void requestDeviceLogin() {
        LoginManager loginManager = LoginManager.manager();
        loginManager.requestDeviceLoginFlow(new ManagerHelper.CallbackUIWithResult<LoginManager.DeviceFlowInitializationData>() {
            @Override
            public void onSuccess(LoginManager.DeviceFlowInitializationData result) {
                populateLoginInfo(result);
            }

            @Override
            public void onError(int nErrorCode, String error) {
                // Ignored; manual sign-in stays available.
            }
        }, new ManagerHelper.CallbackUI() {
            @Override
            public void onSuccess() {
                // The restore result is not checked.
                Managers.get(BillingManager.class).restorePurchases(true);
                loginCompleted();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                // Code 27 opens the dialog that offers a forced retry. Any code other than 27 or
                // -999 shows the generic sign-in error.
                if (nErrorCode == 27) {
                    showTooManyLoginsMsg();
                // Restart the device login flow on this error.
                } else if (nErrorCode == -999) {
                    requestDeviceLogin();
                } else {
                    ((TvActivity) requireActivity()).showErrorMsg(getString(R.string.tv_login_error), null);
                }
            }
        });
    }

    /**
     * A failed logout is ignored and the screen stays on the details view. Success hands over to
     * logoutCompleted.
     */
    private void performLogout() {
        LoginManager loginManager = Managers.get(LoginManager.class);
        loginManager.logout(new ManagerHelper.CallbackUI() {
            @Override
            public void onSuccess() {
                logoutCompleted();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                // NOP
            }
        });
    }

    private void performLogin() {
        performLogin(false);
    }

    /**
     * force is false from the button and the keyboard, and true only from the "yes" of the
     * too-many-logins dialog. The email is checked before the password, so when both are empty
     * only the email error shows. Either failed check returns before LoginManager is called.
     */
    private void performLogin(boolean force) {
        String email = _emailEditText.getText().toString();
        String password = _passwordEditText.getText().toString();

        if(TextUtils.isEmpty(email)) {
            ((TvActivity)requireActivity()).showErrorMsg(getString(R.string.tv_login_missing_email_error), null);
            return;
        }
        if(TextUtils.isEmpty(password)) {
            ((TvActivity)requireActivity()).showErrorMsg(getString(R.string.provide_password), null);
            return;
        }

        LoginManager loginManager = Managers.get(LoginManager.class);
        // The Boolean result is not read, so every success takes the same path.
        loginManager.login(email, password, force, new ManagerHelper.CallbackUIWithResult<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // The restore result is not checked.
                Managers.get(BillingManager.class).restorePurchases(true);
                loginCompleted();
            }

            @Override
            public void onError(int nErrorCode, String error) {
                if (nErrorCode == 27) {
                    showTooManyLoginsMsg();
                } else {
                    ((TvActivity) requireActivity()).showErrorMsg(getString(R.string.tv_login_error), null);
                }
            }
        });
    }

    /**
     * When the "loginrequiretouseapp" setting is true and the host is TvLoginActivity,
     * TvMainActivity is started and the login activity is finished, so Back doesn't return to it.
     * In every other case this fragment switches to the details view. Example: with the setting
     * false inside TvMainActivity, the details view is shown.
     */
    private void loginCompleted() {
        if(AppSettings.getBoolean("loginrequiretouseapp") && requireActivity() instanceof TvLoginActivity){
            startActivity(new Intent(requireContext(), TvMainActivity.class));
            requireActivity().finish();
        } else {
            setupForSignOut(requireView());
        }
    }

    /**
     * Only when the setting is false does the screen return to sign-in and request a fresh device
     * code. When it is true, nothing here changes the views.
     */
    private void logoutCompleted() {
        if(!AppSettings.getBoolean("loginrequiretouseapp")) {
            setupForSignIn(requireView());
            requestDeviceLogin();
        }
    }

    private void showOverlay(boolean show) {
        showOverlay(show, null);
    }

    /**
     * While the overlay shows, both fields and both buttons are disabled, and hiding it enables
     * them again. The one-argument overload passes a null message.
     */
    private void showOverlay(boolean show, String message) {
        ((TvMainActivity)requireActivity()).showOverlay(show, message);
        _emailEditText.setEnabled(!show);
        _passwordEditText.setEnabled(!show);
        _signInButton.setEnabled(!show);
        _signOutButton.setEnabled(!show);
    }

    /**
     * "Yes" retries the form login with force set to true. "No" just closes the dialog.
     */
    protected void showTooManyLoginsMsg() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_too_many_logins)
                .setMessage(R.string.error_too_many_logins_msg)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> performLogin(true ))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * First step of deletion: a masked password prompt built from dialog_edit_text. An empty
     * password closes the dialog without any request, and a non-empty one goes on to
     * continueWithDelete.
     */
    public void perfromAccountDelete() {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText editText = (EditText)view.findViewById(R.id.edit_text);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editText.setHint(R.string.account_password_placeholder);
        editText.setText("");

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_account_password_entry_desc)
                .setView(view)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                    String password = editText.getText().toString();
                    if(password.isEmpty()) {
                        // Nothing to do.
                        return;
                    }
                    continueWithDelete(password);
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key runs the same positive-button handler as tapping OK, so the
                // keyboard and the button behave alike.
                alertDialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
                return true;
            }
            return false;
        });
        // The window exists only after create(). Asking for a visible soft input opens the
        // keyboard together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    /**
     * Second step: shows a please-wait overlay and asks LoginManager for the apps tied to the
     * account plus a delete secret. Every outcome hides the overlay, including a
     * UserNotLoggedInException thrown synchronously, which shows no message.
     */
    private void continueWithDelete(final String password) {
        showOverlay(true, getString(R.string.please_wait));

        try {
            Managers.get(LoginManager.class).requestAccountDelete(password, new ManagerHelper.CallbackUIWithResult<Pair<List<String>, String>>() {
                @Override
                public void onSuccess(Pair<List<String>, String> appsAndDeleteSecret) {
                    showOverlay(false);
                    // With more than one app, the names are joined for display and the user must
                    // press OK to continue. Example: ["A", "B"] is shown as "A, B". With one app
                    // or none, it goes straight to confirmDelete.
                    if(appsAndDeleteSecret.first.size() > 1) {
                        String appListStr = TextUtils.join(", ", appsAndDeleteSecret.first);
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.delete_account)
                                .setMessage(getString(R.string.delete_account_app_list) + "\n" + appListStr)
                                .setPositiveButton(getString(R.string.ok), (dialog, which) -> confirmDelete(password, appsAndDeleteSecret.second))
                                .setNegativeButton(getString(R.string.cancel), null)
                                .create();
                        alertDialog.show();
                    } else {
                        confirmDelete(password, appsAndDeleteSecret.second);
                    }
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    // Shows the error text from LoginManager rather than a fixed string.
                    showOverlay(false);
                    ((TvActivity)requireActivity()).showErrorMsg(error, null);
                }
            });
        } catch (UserNotLoggedInException e) {
            showOverlay(false);
        }
    }

    /**
     * Final warning. Only OK carries the password and secret on to performAccountDeletion, and
     * Cancel ends the chain with nothing sent.
     */
    private void confirmDelete(final String password, final String deleteSecret) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_account)
                .setMessage(R.string.delete_extra_warning)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> performAccountDeletion(password, deleteSecret))
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        alertDialog.show();
    }

    /**
     * Last step. After a reported success, performLogout signs the user out, which through
     * logoutCompleted may return the screen to sign-in. Failures show the error text as received,
     * and a synchronous not-logged-in exception only hides the overlay.
     */
    private void performAccountDeletion(final String password, final String deleteSecret) {
        showOverlay(true, getString(R.string.please_wait));

        try {
            Managers.get(LoginManager.class).performAccountDelete(password, deleteSecret, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    showOverlay(false);
                    performLogout();
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    showOverlay(false);
                    ((TvActivity)requireActivity()).showErrorMsg(error, null);
                }
            });
        } catch (UserNotLoggedInException e) {
            showOverlay(false);
        }
    }
}
