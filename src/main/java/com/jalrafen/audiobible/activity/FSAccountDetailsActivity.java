/*
 * Fills the account screen from the login session each time it comes to the front, rather than
 * once at creation. onCreate only builds the layout and wires the three buttons. onResume checks
 * that a user is still signed in and then copies the session fields and the organization name and
 * image into the views. The toolbar item from BaseLoginActivity is kept only to close the screen.
 * Signing out shows the busy dialog while LoginManager.logout runs, and both of its callbacks end
 * in finish.
 */
package com.jalrafen.audiobible.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserSession;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.widget.FSImageView;

/**
 * Shows the signed-in account (email, user name, name, organization) and leads to editing it, to
 * the email options, and to signing out. The screen closes once no user is signed in.
 */
public class FSAccountDetailsActivity extends BaseLoginActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent onCreate may already have finished the activity, and then no layout is set.
        if (isFinishing()) {
            return;
        }

        setGAScreenName("User Account Details");

        setContentView(R.layout.account_details);
        setTitle(R.string.account_details_title);

        findViewById(R.id.account_details_edit_button).setOnClickListener(
                v -> startActivity(new Intent(this, FSEditAccountActivity.class)));
        findViewById(R.id.account_details_email_options_button).setOnClickListener(
                v -> startActivity(new Intent(this, FSAccountEmailOptionsActivity.class)));
        findViewById(R.id.account_details_sign_out_button).setOnClickListener(v -> signOut());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The details are read on every resume, so edits made in FSEditAccountActivity show on
        // return.
        LoginManager loginManager = Managers.get(LoginManager.class);
        // A missing manager counts as signed out, so a sign-out made from another screen while
        // this one was paused closes it on return.
        if (loginManager == null || !loginManager.isLoggedIn()) {
            finish();
            return;
        }

        UserSession session = loginManager.getUserSession();
        setEditViewText(R.id.account_details_email_text_view, session.getEmailAddress());
        setEditViewText(R.id.account_details_user_name_text_view, session.getUserName());
        setEditViewText(R.id.account_details_name_text_view, joinNames(session.getFirstName(), session.getLastName()));

        setEditViewText(R.id.account_details_org_text_view, OrganizationSettings.getOrganizationName());
        FSImageView imageView = findViewById(R.id.account_details_org_image_view);
        String image = OrganizationSettings.getOrganizationSmallUrlImage();
        // Anything that isURL rejects, such as a missing image, falls back to the built-in
        // resources icon.
        if (OrganizationSettings.isURL(image)) {
            imageView.setImageURI(Uri.parse(image));
        } else {
            imageView.setImageResource(R.drawable.ic_resources);
        }

        // An empty field is hidden rather than shown as a blank row.
        for (int id : new int[] {R.id.account_details_user_name_text_view, R.id.account_details_name_text_view}) {
            TextView textView = findViewById(id);
            // Runs after the texts are set; joinNames gives "" when both names are null, so that
            // row is hidden.
            textView.setVisibility(textView.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The item is titled Close and has no icon (-1). Since onActionItemSelected does nothing,
     * tapping it only finishes the screen.
     */
    @Override
    protected boolean showActionItem() { return true; }

    @Override
    protected String getActionItemTitle() { return getString(R.string.close); }

    @Override
    protected int getActionItemIconResource() { return -1; }

    @Override
    protected void onActionItemSelected() { }

    /**
     * Each part is trimmed, and the space is added only when both parts have text. For example, ("
     * Ann ", "Lee") gives "Ann Lee", (" ", "Lee") gives "Lee", and (null, null) gives "".
     */
    private static String joinNames(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (firstName != null) {
            builder.append(firstName.trim());
        }
        if (lastName != null && lastName.trim().length() > 0) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(lastName.trim());
        }
        return builder.toString();
    }

    /**
     * The session is cleared locally before the server answers, so the screen closes either way;
     * a server error is shown first.
     */
    private void signOut() {
        showWaiting(getString(R.string.account_details_signing_out));

        Managers.get(LoginManager.class).logout(new ManagerHelper.CallbackUI() {
            @Override
            public void onSuccess() {
                stopWaiting();
                finish();
            }

            @Override
            public void onError(int errorCode, String error) {
                // displayMessage dismisses the busy dialog itself, and closeOnDismiss true
                // finishes the screen once the alert is closed.
                displayMessage(getString(R.string.account_error), error, true);
            }
        });
    }
}
