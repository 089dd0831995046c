/*
 * Collects details for a new account, checks them locally and hands them to the LoginManager to
 * create the account. onCreate builds the form, wires a text watcher that re-rates the new
 * password on each edit through checkPasswordStrength and updatePasswordStrengthResult, and
 * registers a launcher for the organization picker whose answer lands in onActivityResult and
 * fills _selectedOrgID. Tapping create first shows a terms dialog; only its Yes button reaches
 * _createAccount, which validates names, email and password in that order before sending the
 * request with the chosen organization.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.regex.Pattern;

public class FSAccountCreatorActivity extends BaseLoginActivity implements ActivityResultCallback<ActivityResult> {
    /**
     * Password strength estimator, reused for every keystroke; its score runs from 0 to 4.
     */
    private final Zxcvbn _psc = new Zxcvbn();
    /**
     * Organization chosen in the picker; stays null unless the picker returned RESULT_OK with
     * data, and is passed to createAccount as it stands.
     */
    private String _selectedOrgID;

    private ActivityResultLauncher<Intent> _activityLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have ended this activity during onCreate, so stop before
        // inflating the layout or registering anything.
        if (isFinishing()) {
            return;
        }

        setGAScreenName("User Account Creator");

        setContentView(R.layout.acount_creator);
        setTitle(R.string.account_creatror_ui_title);

        View view = findViewById(R.id.organizationDetails);
        // The organization row is hidden only when it exists and the user may not change
        // organization; otherwise the current organization's name and image are shown.
        if (view != null && !OrganizationSettings.canUserChangeOrg()) {
            view.setVisibility(View.GONE);
        } else {
            setOrgInfo(OrganizationSettings.getOrganizationName(),
                    OrganizationSettings.getOrganizationSmallUrlImage());
        }

        Button button = findViewById(R.id.buttonCreateAccount);

        // registers a callback for the organization picker activity result
        // the subsequent work is done in onActivityResult()
        _activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this);

        // The click goes to the confirmation dialog, not straight to the request.
        button.setOnClickListener(v -> createAccount());

        ((EditText) findViewById(R.id.editNewPassword)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rates the password after every change so the strength bars follow the typing.
                checkPasswordStrength();
            }
        });

        // Starts with every strength bar hidden, since -1 is below every threshold.
        updatePasswordStrengthResult(-1);
    }

    /**
     * Callback for when organization picker activity is done.
     *
     * @param result Result from activity.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled or failed pick leaves the previous organization name, image and ID in place.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                setOrgInfo(data.getStringExtra("name"), data.getStringExtra("smallImageUrl"));
                _selectedOrgID = result.getData().getStringExtra("orgID");
            }
        }
    }

    public void showOrganizations(View view) {
        Intent intent = new Intent(this, FSLoginOrgPickerActivity.class);
        // Uses the launcher registered in onCreate; the picker's answer is handled in
        // onActivityResult.
        _activityLauncher.launch(intent);
    }

    /**
     * Asks the user to accept the terms: only the neutral Yes button goes on to _createAccount,
     * the positive button opens the privacy and terms screen, and No just closes the dialog.
     */
    public void createAccount() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_creatror_ui_title))
                .setMessage(getString(R.string.account_agree_to_terms_message))
                .setPositiveButton(getString(R.string.login_privacy_and_terms), (dialog, which) -> showPrivacyAndTerms())
                .setNeutralButton(getString(R.string.yes), (dialog, which) -> _createAccount())
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                })
                .create().show();
    }

    private void setOrgInfo(String name, String image) {
        Button button = findViewById(R.id.textOrganization);
        if (button != null) {
            button.setText(name);
        }

        FSImageView imageView = findViewById(R.id.imageOrganization);
        if (imageView != null) {
            // Anything that OrganizationSettings.isURL rejects falls back to the built-in
            // resources icon.
            if (OrganizationSettings.isURL(image)) {
                imageView.setImageURI(Uri.parse(image));
            } else {
                imageView.setImageResource(R.drawable.ic_resources);
            }
        }
    }

    private void _createAccount() {
        final String email = getEditViewText(R.id.editEmailAddress);
        final String password = getEditViewText(R.id.editNewPassword);
        final String username = getEditViewText(R.id.editUserName);
        final String firstName = getEditViewText(R.id.editFirstName);
        final String lastName = getEditViewText(R.id.editLastname);

        // Checks run in a fixed order and stop at the first failure: names, then a non-empty
        // email, then the password; for example first name Ann with an empty last name shows the
        // name error and nothing else is checked.
        if ((firstName.length() <= 0) || (lastName.length() <= 0)) {
            displayMessage(getString(R.string.account_error),
                    getString(R.string.account_creator_provide_first_and_last_name), false);
            return;
        }

        if (email.length() > 0) {
            // The password must be at least 8 characters and pass the same rule the strength meter
            // uses; the email itself is only checked for being non-empty.
            if ((password.length() < 8) || !doesPasswordMeetRequirements(password)) {
                displayMessage(getString(R.string.account_error),
                        getString(R.string.provide_password), false);
                return;
            }
        } else {
            displayMessage(getString(R.string.account_error),
                    getString(R.string.account_creator_provide_correct_email_address), false);
            return;
        }

        showWaiting(getString(R.string.account_creating_message));
        // The promo code is optional and is read only after validation has passed.
        final String promoCode = getEditViewText(R.id.editTextPromoCode);

        Managers.get(LoginManager.class).createAccount(email, password, username, firstName, lastName,
                promoCode, _selectedOrgID, new ManagerHelper.CallbackUIWithResult<String>() {
            @Override
            public void onSuccess(String result) {
                displayMessage(getString(R.string.account_created_message), result, true);
            }

            @Override
            public void onError(int nErrorCode, String error) {
                displayMessage(getString(R.string.account_error), error, false);
            }
        });
    }

    /**
     * Maps the new password to a bar level: empty gives -1 and hides all bars, a password failing
     * the character rule gives 0, and only one that passes is scored by zxcvbn, so a compliant but
     * guessable password can still show just the bad bar.
     */
    private void checkPasswordStrength() {
        String password = getEditViewText(R.id.editNewPassword);
        if (password.length() == 0) {
            updatePasswordStrengthResult(-1);
            return;
        }

        if (!doesPasswordMeetRequirements(password)) {
            updatePasswordStrengthResult(0);
            return;
        }

        Strength strength = _psc.measure(password);
        updatePasswordStrengthResult(strength.getScore());
    }

    /**
     * Each bar has its own threshold: -1 hides all four, 0 or 1 shows only bad, 2 adds weak, 3
     * adds good and 4 shows all four.
     */
    private void updatePasswordStrengthResult(int result) {
        findViewById(R.id.password_strength_bad).setVisibility(result >= 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_weak).setVisibility(result >= 2 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_good).setVisibility(result >= 3 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_strong).setVisibility(result >= 4 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Requires an uppercase letter, a lowercase letter, a digit and a symbol (a character that is
     * neither a word character nor whitespace, or an underscore), with 8 or more characters in
     * total; Abcdef1! matches, abcdef1! fails for lack of an uppercase letter.
     */
    private boolean doesPasswordMeetRequirements(String pwd) {
        return Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(pwd).matches();
    }
}
