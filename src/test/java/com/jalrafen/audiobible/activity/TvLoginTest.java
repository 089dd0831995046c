/*
 * Runs the TV sign-in flows against the test host that Host.serve drives. The flows are: a build
 * that requires an account, the standalone TV login screen, sign-up by a code the phone approves,
 * and the account tab of the main screen. requireLogin must run before AppStart.start, because it
 * writes the login-required flag straight into AppSettings' static map. Compose screens are driven
 * through the TvScreens helpers. Where a screen has to advance frame by frame,
 * TvScreens.pauseFrames is called before the screen is built and waitForFrames then steps it.
 * approveOnPhone plays the phone's part by posting the shown code and the account's credentials.
 * The TV screen must then notice the approval by itself.
 */
package com.jalrafen.audiobible.activity;

import static com.jalrafen.audiobible.activity.TvScreens.composeClick;
import static com.jalrafen.audiobible.activity.TvScreens.composeFocus;
import static com.jalrafen.audiobible.activity.TvScreens.composeTexts;
import static com.jalrafen.audiobible.activity.TvScreens.composeType;
import static com.jalrafen.audiobible.activity.TvScreens.press;
import static com.jalrafen.audiobible.activity.TvScreens.text;
import static com.jalrafen.audiobible.activity.MediaScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.ErrorSupportFragment;

import com.google.android.material.tabs.TabLayout;
import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.Host;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class TvLoginTest
{
    /** The app as a build that requires an account (BuildConfig.REQUIRE_USER_LOGIN). */
    @SuppressWarnings("unchecked")
    private static void requireLogin() throws Exception
    {
        // The settings live in a private static map, and reflection reaches it so that the flag
        // can be set before the app reads it. Only the in-memory value changes.
        java.lang.reflect.Field f = AppSettings.class.getDeclaredField("settings");
        f.setAccessible(true);
        ((Map<String, Object>) f.get(null)).put("loginrequiretouseapp", true);
    }

    @Test
    public void requiredLoginStartsAtIntroSignsInWithTheRemoteAndSignsOutBackToIt() throws Exception
    {
        requireLogin();
        AppStart start = AppStart.start(60000, TVRequiredLoginIntroActivity.class);
        // start.screen is the first activity that AppStart opened. Here that activity is expected
        // to be the intro.
        assertEquals(TVRequiredLoginIntroActivity.class, start.screen.getClass());
        Host.serve();
        assertTrue(composeTexts(start.screen).contains(start.screen.getString(R.string.tv_required_login_intro_message)));

        composeClick(start.screen, start.screen.getString(R.string.tv_required_login_learn_more));
        // The learn-more screen is built from the intent the intro started, and only its first
        // text part is checked.
        TVRequiredLoginMoreInfoActivity info = Robolectric.buildActivity(TVRequiredLoginMoreInfoActivity.class, shadowOf(start.screen).getNextStartedActivity()).setup().visible().get();
        assertTrue(composeTexts(info).contains(info.getString(R.string.tv_required_login_more_info_part_1)));

        composeClick(start.screen, start.screen.getString(R.string.tv_required_login_sign_in));
        // The intro is still the current screen. Its learn-more launch was already taken off the
        // queue, so this call returns the sign-in intent.
        Intent signIn = shadowOf(start.screen).getNextStartedActivity();
        assertEquals("modeSignIn", signIn.getStringExtra("mode"));
        // Frames are paused before the sign-in screen is built, so that the Compose content
        // advances only when waitForFrames steps it.
        TvScreens.pauseFrames();
        TVRequiredLoginSignInActivity screen = Robolectric.buildActivity(TVRequiredLoginSignInActivity.class, signIn).setup().visible().get();
        TvScreens.waitForFrames("the sign-in code", () -> composeTexts(screen).contains(screen.getString(R.string.tv_required_login_sign_in_phone_enter_code)));
        // The remote sign-in option is focused first, and then the fields labelled Email and
        // Password are typed into, as a user with a remote would.
        composeFocus(screen, screen.getString(R.string.tv_required_login_remote_sign_in));
        composeType(screen, "Email", "reader@example.com");
        composeType(screen, "Password", "bible123");
        composeClick(screen, screen.getString(R.string.tv_required_login_sign_in));
        // peek leaves the intent on the queue so that the next line can take it.
        TvScreens.waitForFrames("the main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent mainIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TvMainActivity.class.getName(), mainIntent.getComponent().getClassName());
        // Because the main intent carries FLAG_ACTIVITY_CLEAR_TASK, the login screens are removed
        // from the task and back cannot return to them.
        assertTrue((mainIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(LoginManager.manager().isLoggedIn());

        // Frames run freely again, so the main screen's home rows load through the normal loop.
        ShadowChoreographer.setPaused(false);
        TvMainActivity main = Robolectric.buildActivity(TvMainActivity.class, mainIntent).setup().visible().get();
        waitFor("the home rows", () -> !TvScreens.cards(main).isEmpty());
        press(main, R.id.tv_main_account_button);
        waitFor("the account details", () -> main.findViewById(R.id.tv_login_details_container) != null && main.findViewById(R.id.tv_login_details_container).isShown());
        press(main, R.id.tv_login_sign_out_button);
        // In a build that requires login, signing out finishes the main screen and starts the
        // intro again.
        waitFor("the intro", () -> main.isFinishing());
        assertEquals(TVRequiredLoginIntroActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // AppTestRunner collects crashes raised during the test. An empty list prints as "[]".
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void tvLoginScreenOpensTheMainScreenOnceSignedIn() throws Exception
    {
        requireLogin();
        AppStart.start(60000, TVRequiredLoginIntroActivity.class);
        Host.serve();
        // The login screen is built without an intent, on its own.
        TvLoginActivity login = Robolectric.buildActivity(TvLoginActivity.class).setup().visible().get();
        TabLayout tabs = login.findViewById(R.id.tabs);
        // Tab 1 holds the email and password form.
        tabs.selectTab(tabs.getTabAt(1));
        ((EditText) login.findViewById(R.id.tv_login_email_edit_text)).setText("reader@example.com");
        ((EditText) login.findViewById(R.id.tv_login_password_edit_text)).setText("bible123");
        press(login, R.id.tv_login_sign_in_button);
        // The login screen finishes itself once the sign-in succeeds, after it has started the
        // main screen.
        waitFor("the main screen", login::isFinishing);
        assertEquals(TvMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void requiredSignUpFinishesWhenThePhoneApprovesTheCode() throws Exception
    {
        requireLogin();
        AppStart start = AppStart.start(60000, TVRequiredLoginIntroActivity.class);
        Host.serve();
        // Sign-up opens the same sign-in screen, with the mode extra set to modeSignUp instead.
        composeClick(start.screen, start.screen.getString(R.string.tv_required_login_sign_up));
        Intent signUp = shadowOf(start.screen).getNextStartedActivity();
        assertEquals("modeSignUp", signUp.getStringExtra("mode"));

        TvScreens.pauseFrames();
        TVRequiredLoginSignInActivity screen = Robolectric.buildActivity(TVRequiredLoginSignInActivity.class, signUp).setup().visible().get();
        // The screen counts as ready once it shows the sign-up page that the phone should visit.
        TvScreens.waitForFrames("the sign-up code", () -> composeTexts(screen).contains("publisher.example/TVSignUp"));
        List<String> shown = composeTexts(screen);
        // The code is the text shown right after the enter-code prompt. It has the form of four
        // digits, a dash and four more digits, for example 1234-5678.
        String code = shown.get(shown.indexOf(screen.getString(R.string.tv_required_login_sign_up_enter_code)) + 1);
        assertTrue(code, code.matches("\\d{4}-\\d{4}"));

        // The TV is expected to notice the approval by itself. Nothing on the TV is pressed after
        // this call.
        approveOnPhone(code);
        TvScreens.waitForFrames("the main screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(TvMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The session belongs to the account the phone approved the code with.
        assertEquals("reader@example.com", LoginManager.manager().getUserSession().getEmailAddress());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    @Test
    public void accountTabSignsInByCodeOrPasswordAndSignsOut() throws Exception
    {
        // requireLogin is not called here, so the app starts at the main screen, and sign-in is
        // reached through the account tab.
        TvMainActivity main = TvScreens.startTv();
        press(main, R.id.tv_main_account_button);
        // The code's text view exists only once the account tab is shown, so the wait checks for
        // null before it reads the text.
        waitFor("the sign-in code", () -> main.findViewById(R.id.tv_login_message_step_2_text_view) != null
                && !text(main, R.id.tv_login_message_step_2_text_view).isEmpty());
        assertTrue(main.findViewById(R.id.tv_login_message_container).isShown());
        // The text of step 2 is the device code itself.
        String code = text(main, R.id.tv_login_message_step_2_text_view);
        approveOnPhone(code);
        waitFor("the account details", () -> main.findViewById(R.id.tv_login_details_container).isShown());
        assertEquals("reader@example.com", text(main, R.id.tv_login_account_email_text_view));
        assertEquals("reader", text(main, R.id.tv_login_account_name_text_view));

        press(main, R.id.tv_login_sign_out_button);
        // This sign-out is followed by a new code. The wait therefore needs a code that is shown,
        // is not empty and differs from the first one.
        waitFor("a new sign-in code", () -> main.findViewById(R.id.tv_login_message_container).isShown()
                && !text(main, R.id.tv_login_message_step_2_text_view).isEmpty()
                && !code.equals(text(main, R.id.tv_login_message_step_2_text_view)));
        assertFalse(LoginManager.manager().isLoggedIn());
        // The second code is approved the same way, and the TV signs in again.
        approveOnPhone(text(main, R.id.tv_login_message_step_2_text_view));
        waitFor("the account details again", () -> main.findViewById(R.id.tv_login_details_container).isShown());
        assertTrue(LoginManager.manager().isLoggedIn());

        press(main, R.id.tv_login_sign_out_button);
        // After this second sign-out the test waits for the sign-in tabs, whose password tab is
        // used next.
        waitFor("the sign-in tabs", () -> main.findViewById(R.id.tabs).isShown());
        assertFalse(LoginManager.manager().isLoggedIn());

        TabLayout tabs = main.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        // Lets the tab switch settle. The condition never holds, so runUntil simply runs the loop
        // for 100 ms.
        AppStart.runUntil(() -> false, 100);
        press(main, R.id.tv_login_sign_in_button);
        // With the fields empty, the error is already shown when press returns, so the test does
        // not wait for it.
        assertEquals(main.getString(R.string.tv_login_missing_email_error), errorShown(main));
        ((EditText) main.findViewById(R.id.tv_login_email_edit_text)).setText("reader@example.com");
        ((EditText) main.findViewById(R.id.tv_login_password_edit_text)).setText("wrong");
        press(main, R.id.tv_login_sign_in_button);
        // A wrong password has to go to the server, so its error arrives asynchronously.
        // errorShown removes each error page it reports, so the next attempt starts with no error
        // page on top.
        waitFor("the sign-in error", () -> main.getString(R.string.tv_login_error).equals(errorShown(main)));
        assertFalse(LoginManager.manager().isLoggedIn());

        ((EditText) main.findViewById(R.id.tv_login_password_edit_text)).setText("bible123");
        press(main, R.id.tv_login_sign_in_button);
        // The correct password signs in, and the account details replace the form.
        waitFor("the account details", () -> main.findViewById(R.id.tv_login_details_container).isShown());
        assertEquals("[]", AppTestRunner.crashes.toString());
    }

    /** The user's part on a phone: opens the identity server's device page, signs in and approves the TV's code. */
    private static void approveOnPhone(String code) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL("https://identity.example/accountservices/device").openConnection();
        // The request is a POST with a body, which is why output is enabled before the stream is
        // written.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // A form-encoded body. The code needs no escaping because it holds only digits and a dash,
        // while the @ of the email is written as %40.
        c.getOutputStream().write(("userCode=" + code + "&email=reader%40example.com&password=bible123").getBytes(StandardCharsets.UTF_8));
        // getResponseCode sends the request and blocks until the answer arrives. The test accepts
        // only 200.
        assertEquals(200, c.getResponseCode());
    }

    /** The message of the error page on top, which its OK button then removes. */
    private static String errorShown(TvMainActivity main)
    {
        // Returns the message of the first added ErrorSupportFragment, or null when none is
        // showing.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ErrorSupportFragment && f.isAdded())
            {
                // String.valueOf turns a null message into "null" instead of throwing.
                String message = String.valueOf(((ErrorSupportFragment) f).getMessage());
                // commitNow removes the error page at once, so that a later call does not find the
                // same error again.
                main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
                return message;
            }
        return null;
    }
}
