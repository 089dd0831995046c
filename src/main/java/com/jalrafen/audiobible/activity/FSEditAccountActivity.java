/*
 * Lets a signed-in user change password, account details and organization, sending only the parts
 * that differ from a saved baseline. saveOriginalValues copies the session's email, user name,
 * names and organization ID into fields; onResume puts them into the form once, and the check
 * methods compare the form against that baseline. updateAccount may start up to three separate
 * LoginManager requests in one call, and each success refreshes the baseline so the same edit is
 * not reported again. Back press and the dialog in promptOrExit route unsaved edits through
 * updateAccount, while the password watcher and strength bars work as on account creation.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.regex.Pattern;

public final class FSEditAccountActivity extends BaseLoginActivity implements ActivityResultCallback<ActivityResult>
{
    /**
     * Makes onResume fill the form and show the instructions only on the first resume, so later
     * resumes keep what the user typed.
     */
    private boolean _once = true;
    private final Zxcvbn _psc = new Zxcvbn();

    /**
     * Baseline values from the user session, set in onCreate and after each successful update, and
     * compared case-insensitively by checkAccountChanges.
     */
    private String _orignalEmail;
    private String _originalUserName;
    private String _originalFirstName;
    private String _originalLastName;

    /**
     * _originalOrgID is the organization when the baseline was taken; _selectedOrgID is a pending
     * pick from the picker and is null when none is pending.
     */
    private String _originalOrgID;
    private String _selectedOrgID;

    private ActivityResultLauncher<Intent> _activityLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setGAScreenName("User Account Update");

        setContentView(R.layout.account_edit);
        setTitle(getString(R.string.update_account_title));

        // The baseline must exist before onResume copies it into the form.
        saveOriginalValues();

        View view = findViewById(R.id.organizationDetails);
        // Hides the organization row only when it exists and organization changes are not allowed.
        if (view != null && !OrganizationSettings.canUserChangeOrg()) {
            view.setVisibility(View.GONE);
        } else {
            setOrgInfo(OrganizationSettings.getOrganizationName(),
                    OrganizationSettings.getOrganizationSmallUrlImage());
        }

        // registers a callback for the organization picker activity result
        // the subsequent work is done in onActivityResult()
        _activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this);

        ((EditText)findViewById(R.id.editNewPassword)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkPasswordStrength();
            }
        });

        // -1 hides every strength bar until the user types a new password.
        updatePasswordStrengthResult(-1);
    }

    @Override
    protected String getActionItemTitle() { return getString(R.string.close); }

    @Override
    protected void onResume() 
    {
        super.onResume();
        if (_once)
        {
            setEditViewText(R.id.editEmailAddress, _orignalEmail);
            setEditViewText(R.id.editUserName, _originalUserName);
            setEditViewText(R.id.editFirstName, _originalFirstName);
            setEditViewText(R.id.editLastname, _originalLastName);
            // Shown once, together with the first fill of the form.
            displayMessage(getString(R.string.change_account_settings_dlg_title), getString(R.string.update_login_settings_instructions), false);
            _once = false;
        }
    }

    /**
     * Callback for when organization picker activity is done.
     *
     * @param result Result from activity.
     */
    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                setOrgInfo(data.getStringExtra("name"),
                        data.getStringExtra("smallImageUrl"));
                // Only records a pending ID; nothing is sent until updateAccount finds it differs
                // from _originalOrgID.
                _selectedOrgID = data.getStringExtra("orgID");
            }
        }
    }

    @Override
    public void onBackPressed() { promptOrExit(); }

    public void showOrganizations(View view) {
        Intent intent = new Intent(this, FSLoginOrgPickerActivity.class);
        _activityLauncher.launch(intent);
    }

    /**
     * Takes a View so it can be called from a click; promptOrExit passes null. Each kind of change
     * is checked once up front, and the requests that follow run independently, so one can succeed
     * while another fails.
     */
    public void updateAccount(View view) throws UserNotLoggedInException
    {
        // Any text in the new password field counts as a password change, even before it is
        // validated.
        boolean passwordChanges = checkPasswordChanges();
        boolean accountChanges = checkAccountChanges();
        boolean orgChanges = checkOrgChanges();

        if (passwordChanges || accountChanges || orgChanges)
        {
            showWaiting(getString(R.string.updating_account_msg));

            if (passwordChanges)
            {
                String oldPassword = getEditViewText(R.id.editCurrentPassword);
                final String newPassword = getEditViewText(R.id.editNewPassword);

                // A new password is only sent together with the current one.
                if (oldPassword!=null && oldPassword.length()>0)
                {
                    // Same rule as account creation: 8 or more characters with an uppercase
                    // letter, a lowercase letter, a digit and a symbol.
                    if ((newPassword==null) || (newPassword.length() < 8) || !doesPasswordMeetRequirements(newPassword))
                    {
                        displayMessage(getString(R.string.password_error), getString(R.string.password_required_msg), false);
                        return;
                    }

                    Managers.get(LoginManager.class).changePassword(oldPassword, newPassword, new ManagerHelper.CallbackUIWithResult<String>() {
                        @Override
                        public void onSuccess(String result) {
                            stopWaiting();
                            // Update the original values for future reference.
                            saveOriginalValues();
                            // Clearing both password fields makes checkPasswordChanges false
                            // again, so leaving the screen no longer prompts about this change.
                            setEditViewText(R.id.editCurrentPassword, "");
                            setEditViewText(R.id.editNewPassword, "");
                            displayToast(getString(R.string.password_updated), Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            displayMessage(getString(R.string.account_error), error, false);
                        }
                    });
                }
                else
                {
                    // Nothing is sent without the current password; say so rather than wait.
                    displayMessage(getString(R.string.password_error), getString(R.string.update_login_settings_instructions), false);
                }
            }

            if (accountChanges)
            {
                // All four fields are sent together even if only one of them changed.
                String email = getEditViewText(R.id.editEmailAddress);
                String username = getEditViewText(R.id.editUserName);
                String firstName = getEditViewText(R.id.editFirstName);
                String lastName = getEditViewText(R.id.editLastname);
                Managers.get(LoginManager.class).updateAccount(email, username, firstName, lastName, new ManagerHelper.CallbackUI() {
                    @Override
                    public void onSuccess() {
                        stopWaiting();
                        // Update the original values for future reference.
                        saveOriginalValues();
                        displayToast(getString(R.string.account_updated_msg), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onError(int nErrorCode, String error) {
                        displayMessage(getString(R.string.account_error), error, false);
                    }
                });
            }

            if (orgChanges)
            {
                // Sends the pending ID; on success saveOriginalValues resets _selectedOrgID to
                // null, which keeps checkOrgChanges false until a new pick.
                Managers.get(LoginManager.class).registerOrganization(_selectedOrgID, new ManagerHelper.CallbackUIWithResult<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        stopWaiting();
                        // Update the original values for future reference.
                        saveOriginalValues();
                        displayToast(getString(R.string.org_updated), Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onError(int nErrorCode, String error) {
                        displayMessage(getString(R.string.account_error), error, false);
                    }
                });
            }
        }
    }

    private void setOrgInfo(String name, String image) {
        Button button = findViewById(R.id.textOrganization);
        if (button != null) {
            button.setText(name);
        }

        FSImageView imageView = findViewById(R.id.imageOrganization);
        if (imageView != null) {
            // Anything OrganizationSettings.isURL rejects gets the built-in resources icon
            // instead.
            if (OrganizationSettings.isURL(image)) {
                imageView.setImageURI(Uri.parse(image));
            } else {
                imageView.setImageResource(R.drawable.ic_resources);
            }
        }
    }

    /**
     * Reads every value fresh from the current user session; the organization fields are touched
     * only when the user may change organization, and any pending pick is then dropped.
     */
    private void saveOriginalValues()
    {
        _orignalEmail = Managers.get(LoginManager.class).getUserSession().getEmailAddress();
        _originalUserName = Managers.get(LoginManager.class).getUserSession().getUserName();
        _originalFirstName = Managers.get(LoginManager.class).getUserSession().getFirstName();
        _originalLastName = Managers.get(LoginManager.class).getUserSession().getLastName();
        if (OrganizationSettings.canUserChangeOrg()) {
            _selectedOrgID = null;
            _originalOrgID = OrganizationSettings.getOrganizationID();
        }
    }

    private boolean checkPasswordChanges()
    {
        String password = getEditViewText(R.id.editNewPassword);
        if (password != null && password.length() > 0)
            return true;
        return false;
    }

    private boolean checkAccountChanges()
    {
        boolean accountChanges;
        String email = getEditViewText(R.id.editEmailAddress);
        String username = getEditViewText(R.id.editUserName);
        String firstName = getEditViewText(R.id.editFirstName);
        String lastName = getEditViewText(R.id.editLastname);
        
        // A changed email without an @ puts an error on the field and makes the method return
        // false even when a name also changed; a value differing only in letter case counts as
        // unchanged, for email and the other fields alike.
        if (email != null && email.compareToIgnoreCase(_orignalEmail) != 0) {
            if (!isEmailValid(email)) {
                ((TextView)findViewById(R.id.editEmailAddress)).setError(getString(R.string.error_invalid_email));
                return false;
            }
            accountChanges = true;
        } else if ((username != null && username.compareToIgnoreCase(_originalUserName) != 0) ||
                (firstName != null && firstName.compareToIgnoreCase(_originalFirstName) != 0) ||
                (lastName != null && lastName.compareToIgnoreCase(_originalLastName) != 0)) {
            accountChanges = true;
        } else {
            accountChanges = false;
        }

        return accountChanges;
    }

    /**
     * Only checks for an @ character; for example a@b passes and ab does not.
     */
    private boolean isEmailValid(String email) { return email.contains("@"); }

    private boolean checkOrgChanges() {
        if (OrganizationSettings.canUserChangeOrg()) {
            // True only for a pending pick that differs from the baseline: original A with
            // selection A gives false, and any selection counts when no original ID was recorded.
            return ((_selectedOrgID != null) && ((_originalOrgID == null) || !_originalOrgID.equals(_selectedOrgID)));
        }

        return false;
    }

    private void promptOrExit() 
    {
        // With nothing to save, the screen closes at once.
        if (checkPasswordChanges() || checkAccountChanges() || checkOrgChanges())
        {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.save_changes_dlg_title))
                .setMessage(getString(R.string.save_account_changes_prompt))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    try {
                        // Yes starts the updates and leaves the screen open; a missing login
                        // closes it instead.
                        updateAccount(null);
                    } catch (UserNotLoggedInException e) {
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .show();
        }
        else
        {
            finish();
        }
    }

    private void checkPasswordStrength() {
        String password = getEditViewText(R.id.editNewPassword);
        // Same mapping as on account creation: empty hides all bars, a rule failure shows level 0,
        // otherwise the zxcvbn score from 0 to 4 decides.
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

    private void updatePasswordStrengthResult(int result) {
        // -1 hides all four bars, 0 or 1 shows only bad, 2 adds weak, 3 adds good and 4 shows
        // every bar.
        findViewById(R.id.password_strength_bad).setVisibility(result >= 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_weak).setVisibility(result >= 2 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_good).setVisibility(result >= 3 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.password_strength_strong).setVisibility(result >= 4 ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean doesPasswordMeetRequirements(String pwd) {
        // Needs an uppercase letter, a lowercase letter, a digit and a non-word, non-space
        // character or underscore, with at least 8 characters; Passw0rd! passes, Password1 fails
        // for lack of a symbol.
        return Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?([^\\w\\s]|[_])).{8,}$").matcher(pwd).matches();
    }

    @Override
    protected boolean showActionItem() { return true; }

    @Override
    protected int getActionItemIconResource() { return -1; }

    @Override
    protected void onActionItemSelected() { }
}
