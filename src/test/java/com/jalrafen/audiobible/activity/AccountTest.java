/*
 * Walks the account flows against the stub server on a started app: email login with a refused
 * password and a reset, sign-up with an organization, editing the account and its email options,
 * and sign-in and sign-out through the identity screens. Robolectric only records the activities a
 * screen starts, so each next screen is built from that recorded intent, and results are handed
 * back with receiveResult. Replies from the server are awaited with AppStart.runUntil, and dialogs
 * are read as the shadow's latest dialog. Accounts made here put nanoTime into their email and
 * user name so they do not clash with earlier runs.
 */
package com.jalrafen.audiobible.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.login.EmailOption;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.login.identity.AuthStateManager;
import com.jalrafen.audiobible.login.identity.IdentityLoginActivity;
import com.jalrafen.audiobible.login.identity.IdentityLogoutActivity;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class AccountTest
{
    /**
     * The main screen from the start, used by the My Content test to click its tab and read its
     * sign-in state.
     */
    private Activity main;

    @Before
    public void startApp()
    {
        // Each test begins from a fully started app, so the managers used by the login screens are
        // already up.
        main = AppStart.start(60000).screen;
    }

    @Test
    public void loginRefusesWrongPasswordThenShowsAccountAndSignsOut()
    {
        Activity login = open(LoginActivity.class).get();
        logIn(login, "reader@example.com", "wrong-password");
        // awaitAlert passes over the busy dialog, so the dialog read here is the server's refusal.
        AlertDialog refused = awaitAlert();
        assertEquals(login.getString(R.string.incorrect_password), shadowOf(refused).getMessage().toString());
        assertFalse(LoginManager.manager().isLoggedIn());
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // The forgot-password link is found by its text, and the reset goes to the email still in
        // the field, which the message must name.
        MediaScreens.text(login.getWindow().getDecorView(), login.getString(R.string.account_forgot_password)).performClick();
        AlertDialog reset = awaitAlert();
        assertEquals(login.getString(R.string.account_password_reset_sent), shadowOf(reset).getTitle().toString());
        assertTrue(shadowOf(reset).getMessage().toString().contains("reader@example.com"));
        press(reset, DialogInterface.BUTTON_POSITIVE);

        // The same screen is reused with the correct password, and it finishes with RESULT_OK once
        // the server accepts the login.
        logIn(login, "reader@example.com", "bible123");
        assertTrue(AppStart.runUntil(login::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        Activity details = open(FSAccountDetailsActivity.class).get();
        assertEquals("reader@example.com", text(details, R.id.account_details_email_text_view));
        assertEquals("Ruth Reader", text(details, R.id.account_details_name_text_view));
        details.findViewById(R.id.account_details_sign_out_button).performClick();
        assertTrue(AppStart.runUntil(details::isFinishing, 10000));
        assertFalse(LoginManager.manager().isLoggedIn());
        // The latest dialog is still the busy one, so no message dialog followed the sign-out.
        assertTrue("an error was shown", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void signUpWithPickedOrganizationThenLogIn()
    {
        Activity login = open(LoginActivity.class).get();
        login.findViewById(R.id.create_account_button).performClick();
        // The account creator is built from the intent the login screen recorded.
        Intent creatorIntent = shadowOf(login).getNextStartedActivity();
        Activity creator = open(FSAccountCreatorActivity.class, creatorIntent).get();

        pickOrganization(creator, "Grace Church");
        assertEquals("Grace Church", text(creator, R.id.textOrganization));

        // nanoTime keeps the email and the user name unique across runs against the same server.
        String email = "ruth" + System.nanoTime() + "@example.com";
        setText(creator, R.id.editEmailAddress, email);
        setText(creator, R.id.editUserName, "ruth" + System.nanoTime());
        setText(creator, R.id.editFirstName, "Ruth");
        setText(creator, R.id.editLastname, "Moab");
        setText(creator, R.id.editNewPassword, "gleaning1");
        // The first password leaves the weak marker invisible, but creating the account with it
        // still ends in the provide-password message.
        assertEquals(View.INVISIBLE, creator.findViewById(R.id.password_strength_weak).getVisibility());
        creator.findViewById(R.id.buttonCreateAccount).performClick();
        // Creating the account first shows a dialog whose neutral button is pressed to go on; the
        // outcome then arrives as a separate alert.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog weak = awaitAlert();
        assertEquals(creator.getString(R.string.provide_password), shadowOf(weak).getMessage().toString());
        press(weak, DialogInterface.BUTTON_POSITIVE);

        // The stronger password shows the good marker and leads to the account-created alert.
        setText(creator, R.id.editNewPassword, "Gleaning#1");
        assertEquals(View.VISIBLE, creator.findViewById(R.id.password_strength_good).getVisibility());
        creator.findViewById(R.id.buttonCreateAccount).performClick();
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        AlertDialog created = awaitAlert();
        assertEquals(creator.getString(R.string.account_created_message), shadowOf(created).getTitle().toString());
        press(created, DialogInterface.BUTTON_POSITIVE);
        assertTrue(creator.isFinishing());

        // The login screen opened at the start of this test is still there under the creator, so
        // it is used to log in to the new account.
        logIn(login, email, "Gleaning#1");
        assertTrue(AppStart.runUntil(login::isFinishing, 10000));
        assertTrue(LoginManager.manager().isLoggedIn());
        // The picked organization's id is kept in the settings after login, in the lower-case
        // hyphenated form shown here.
        assertEquals("grace-church", OrganizationSettings.getOrganizationID());
        Activity details = open(FSAccountDetailsActivity.class).get();
        assertEquals("Grace Church", text(details, R.id.account_details_org_text_view));
    }

    @Test
    public void editedAccountAndEmailOptionsReachServer()
    {
        String email = "naomi" + System.nanoTime() + "@example.com";
        AtomicReference<String> created = new AtomicReference<>();
        // The account is created through the manager rather than through a screen, and onError
        // throws so that any failure ends the test.
        LoginManager.manager().createAccount(email, "Bethlehem#1", "naomi" + System.nanoTime(), "Naomi", "Mara", null, null,
                new ManagerHelper.CallbackUIWithResult<>()
                {
                    public void onSuccess(String result) { created.set(result); }
                    public void onError(int code, String error) { throw new AssertionError(error); }
                });
        // createAccount answers through a callback, so the test polls until a result has been set.
        assertTrue(AppStart.runUntil(() -> created.get() != null, 10000));
        Activity login = open(LoginActivity.class).get();
        logIn(login, email, "Bethlehem#1");
        assertTrue(AppStart.runUntil(login::isFinishing, 10000));

        ActivityController<FSAccountDetailsActivity> detailsController = open(FSAccountDetailsActivity.class);
        Activity details = detailsController.get();
        details.findViewById(R.id.account_details_edit_button).performClick();
        Activity edit = open(FSEditAccountActivity.class, shadowOf(details).getNextStartedActivity()).get();
        // The edit screen opens with a dialog that must be accepted before its fields are read.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Naomi", text(edit, R.id.editFirstName));
        setText(edit, R.id.editFirstName, "Mara");
        MediaScreens.text(edit.getWindow().getDecorView(), edit.getString(R.string.update_account_button)).performClick();
        // Each kind of update reports with its own toast, so the test waits for that exact text.
        assertTrue(AppStart.runUntil(() -> edit.getString(R.string.account_updated_msg).equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The organization change is a separate update with its own toast, and it changes the
        // stored organization id.
        pickOrganization(edit, "Hope Fellowship");
        MediaScreens.text(edit.getWindow().getDecorView(), edit.getString(R.string.update_account_button)).performClick();
        assertTrue(AppStart.runUntil(() -> edit.getString(R.string.org_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("hope-fellowship", OrganizationSettings.getOrganizationID());
        // A new password entered without the current one is refused with the password error
        // dialog.
        setText(edit, R.id.editNewPassword, "Moab-Fields#2");
        MediaScreens.text(edit.getWindow().getDecorView(), edit.getString(R.string.update_account_button)).performClick();
        AlertDialog noCurrent = awaitAlert();
        assertEquals(edit.getString(R.string.password_error), shadowOf(noCurrent).getTitle().toString());
        press(noCurrent, DialogInterface.BUTTON_POSITIVE);
        setText(edit, R.id.editCurrentPassword, "Bethlehem#1");
        MediaScreens.text(edit.getWindow().getDecorView(), edit.getString(R.string.update_account_button)).performClick();
        assertTrue(AppStart.runUntil(() -> edit.getString(R.string.password_updated).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // After a successful password update the new-password field is cleared.
        assertEquals("", text(edit, R.id.editNewPassword));
        // The details screen shows the edited first name, together with the unchanged last name,
        // only after a pause and resume.
        detailsController.pause().resume();
        assertEquals("Mara Mara", text(details, R.id.account_details_name_text_view));

        details.findViewById(R.id.account_details_email_options_button).performClick();
        Intent optionsIntent = shadowOf(details).getNextStartedActivity();
        ActivityController<FSAccountEmailOptionsActivity> options = open(FSAccountEmailOptionsActivity.class, optionsIntent);
        // optionBox waits for the list's adapter, finds the row by its title and returns that
        // row's checkbox.
        CheckBox daily = optionBox(options.get(), "Daily verse");
        assertFalse(daily.isChecked());
        daily.performClick();
        // The ticked option is sent through the menu click and the screen's teardown; the server
        // is then asked directly.
        shadowOf(options.get()).clickMenuItem(Menu.FIRST);
        options.pause().stop().destroy();

        // serverOptionEnabled asks the server again on each poll, so this waits until the saved
        // option reads as enabled there.
        assertTrue(AppStart.runUntil(() -> serverOptionEnabled("Daily verse"), 10000));
        // A fresh options screen opened with the same intent must load the option as checked from
        // the server.
        ActivityController<FSAccountEmailOptionsActivity> reopened = open(FSAccountEmailOptionsActivity.class, optionsIntent);
        assertTrue(AppStart.runUntil(() -> optionBox(reopened.get(), "Daily verse").isChecked(), 10000));

        Activity again = open(LoginActivity.class).get();
        logIn(again, email, "Moab-Fields#2");
        // Logging in with the new password shows the change reached the server.
        assertTrue("the new password is refused", AppStart.runUntil(again::isFinishing, 10000));
    }

    @Test
    public void myContentSignsInThroughIdentityScreenAndSignsOut()
    {
        main.findViewById(R.id.main_tab_user_content).performClick();
        // The My Content tab builds its views later, so the test waits for the account button to
        // exist before reading it.
        AppStart.runUntil(() -> main.findViewById(R.id.user_content_primary_action_button) != null, 5000);
        TextView account = main.findViewById(R.id.user_content_primary_action_button);
        assertEquals(main.getString(R.string.action_sign_in), account.getText().toString());
        account.performClick();
        Intent signIn = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentityLoginActivity.class.getName(), signIn.getComponent().getClassName());

        Activity identity = open(IdentityLoginActivity.class, signIn).get();
        // The identity screen loads its sign-in options before it shows them, so this waits up to
        // 15 s.
        assertTrue("the sign-in options did not show",
                AppStart.runUntil(() -> identity.findViewById(R.id.auth_container).getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.VISIBLE, identity.findViewById(R.id.start_auth_google).getVisibility());
        assertEquals(View.GONE, identity.findViewById(R.id.start_auth_naver).getVisibility());
        identity.findViewById(R.id.start_auth).performClick();
        // The email option starts the login screen for a result, and the test opens that recorded
        // intent itself.
        AppStart.runUntil(() -> shadowOf(identity).peekNextStartedActivityForResult() != null, 5000);
        Intent emailLogin = shadowOf(identity).getNextStartedActivityForResult().intent;
        Activity login = open(LoginActivity.class, emailLogin).get();
        logIn(login, "reader@example.com", "bible123");
        assertTrue(AppStart.runUntil(login::isFinishing, 10000));
        // The login screen's result code is handed back to the identity screen as the platform
        // would, and only then can that screen finish.
        shadowOf(identity).receiveResult(emailLogin, shadowOf(login).getResultCode(), null);
        assertTrue("the identity screen stayed", AppStart.runUntil(identity::isFinishing, 10000));

        // Once signed in, the tab's button reads the account title and the email row shows the
        // user.
        assertTrue(AppStart.runUntil(() -> main.getString(R.string.account_title).contentEquals(account.getText()), 5000));
        assertEquals("reader@example.com", text(main, R.id.user_content_email_text_view));
        // Signed in, the primary button opens the account details and the secondary button starts
        // the identity sign-out screen.
        account.performClick();
        assertEquals(FSAccountDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.user_content_secondary_action_button).performClick();
        Intent signOut = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentityLogoutActivity.class.getName(), signOut.getComponent().getClassName());
        Activity logout = open(IdentityLogoutActivity.class, signOut).get();
        // The test waits for both the screen finishing and the manager reporting logged out.
        assertTrue(AppStart.runUntil(() -> logout.isFinishing() && !LoginManager.manager().isLoggedIn(), 10000));
        assertTrue(AppStart.runUntil(() -> main.getString(R.string.action_sign_in).contentEquals(account.getText()), 5000));
    }

    @Test
    public void identityScreenLeftWhileLoadingShowsItsOptionsOnReturn() throws Exception
    {
        // The screen is built directly, not through the main screen, so the test controls when it
        // is paused and resumed.
        ActivityController<IdentityLoginActivity> identity = Robolectric.buildActivity(IdentityLoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IdentityLoginActivity.class)).setup();
        // the screen's worker has asked for the discovery document; the user leaves before it arrives
        Field worker = IdentityLoginActivity.class.getDeclaredField("mExecutor");
        // The field name must match the screen's private executor; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException.
        worker.setAccessible(true);
        ((ExecutorService) worker.get(identity.get())).submit(() -> { }).get(10, TimeUnit.SECONDS);
        // The screen is stopped while the request may still be pending, so its answer can land
        // while the screen is not visible.
        identity.pause().stop();
        // The test watches the auth state the screen uses and waits for the configuration to
        // arrive while the screen is stopped.
        AuthStateManager auth = AuthStateManager.Companion.getInstance(identity.get());
        assertTrue("the discovery document did not arrive",
                AppStart.runUntil(() -> auth.getCurrent().getAuthorizationServiceConfiguration() != null, 15000));

        // On return, the screen must show the options built from the configuration that arrived
        // while it was stopped.
        identity.start().resume();
        assertTrue("the sign-in options did not show",
                AppStart.runUntil(() -> identity.get().findViewById(R.id.auth_container).getVisibility() == View.VISIBLE, 15000));
    }

    // ------------------------------------------------------------------ helpers

    private static <T extends Activity> ActivityController<T> open(Class<T> cls)
    {
        // An explicit intent that names the screen itself, for screens that need no extras.
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent)
    {
        // setup drives the activity through create, start, postCreate, resume and visible, and the
        // zero-limit run then lets work queued during those steps run.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        AppStart.runUntil(() -> true, 0);
        return controller;
    }

    /** Opens the organization picker from the screen's organization button and accepts this one. */
    private static void pickOrganization(Activity host, String name)
    {
        host.findViewById(R.id.textOrganization).performClick();
        // The organization button starts the picker for a result, and its recorded intent is used
        // again when the result is returned.
        Intent pickerIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        Activity picker = open(FSLoginOrgPickerActivity.class, pickerIntent).get();
        ListView orgs = picker.findViewById(R.id.orgListView);
        // The picker's list gets its adapter only after the organizations have loaded from the
        // server.
        assertTrue(AppStart.runUntil(() -> orgs.getAdapter() != null, 10000));
        int row = rowOf(orgs, name);
        // rowOf gives -1 for a missing name, so the assert fails here with the name in its
        // message.
        assertTrue("no row " + name, row > 0);
        orgs.performItemClick(null, row, row);
        // Picking a row asks for confirmation, and accepting it finishes the picker with its
        // result set.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the host screen as the platform would
        // on the picker's return.
        shadowOf(host).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void logIn(Activity login, String email, String password)
    {
        setText(login, R.id.email, email);
        setText(login, R.id.password, password);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    /** Waits for a message dialog (not the busy dialog) to show. */
    private static AlertDialog awaitAlert()
    {
        assertTrue("no message shown", AppStart.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of AlertDialog, so the busy dialog has to be excluded
            // by name, and isShowing skips a message that was already dismissed.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        }, 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int button)
    {
        ((AlertDialog) dialog).getButton(button).performClick();
        // A zero-limit run after each press lets work queued by the click run before the next
        // step.
        AppStart.runUntil(() -> true, 0);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void setText(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static int rowOf(ListView list, String title)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            // Organization rows are JSONObjects whose name field is compared; a row without a name
            // reads as an empty string.
            if (item instanceof JSONObject && title.equals(((JSONObject) item).optString("name")))
                return i;
        }
        // Returns -1 when no row matches, and the caller turns that into a failure.
        return -1;
    }

    /** Whether the server has this email option enabled for the logged-in user. */
    private static boolean serverOptionEnabled(String option)
    {
        // The reference starts out null, so the poll below can tell "no reply yet" apart from an
        // empty list.
        AtomicReference<List<EmailOption>> result = new AtomicReference<>();
        try
        {
            LoginManager.manager().getUserEmailOptions(new ManagerHelper.CallbackWithResult<>()
            {
                public void onSuccess(List<EmailOption> options) { result.set(options); }
                // An error counts as an empty list, so the option reads as not enabled and the
                // caller's poll tries again.
                public void onError(int code, String error) { result.set(List.of()); }
            });
        }
        catch (UserNotLoggedInException e)
        {
            throw new AssertionError(e);
        }
        // The result of this wait is ignored; after a timeout the value stays null, which the next
        // line reads as false.
        AppStart.runUntil(() -> result.get() != null, 5000);
        return result.get() != null && result.get().stream().anyMatch(o -> o.option.equals(option) && o.enabled);
    }

    /** The checkbox of the email option row with this title, once the list has loaded. */
    private static CheckBox optionBox(Activity activity, String option)
    {
        ListView list = activity.findViewById(R.id.listViewEmailOptions);
        assertTrue(AppStart.runUntil(() -> list.getAdapter() != null, 10000));
        // populateItems makes the ListView create its row views, which the search by text needs in
        // order to find the row.
        shadowOf(list).populateItems();
        View row = MediaScreens.text(list, option);
        assertNotNull("no row " + option, row);
        // The checkbox sits in the row two levels above the title text, so the search starts from
        // the title's grandparent.
        return ((View) row.getParent().getParent()).findViewById(R.id.optionCheckbox);
    }
}
