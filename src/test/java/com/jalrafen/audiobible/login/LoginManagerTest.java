/*
 * Checks LoginManager against the server the tests run with: a failed login, a session the server
 * later drops, the content list, licence and ownership checks, and how a terms page result is
 * read. await hands each callback-based call a callback that stores its success value, or its
 * error code and message, in a Reply, then waits through AppStart.runUntil for either. verify does
 * the same for verifyLogin but waits only for success.
 */
package com.jalrafen.audiobible.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.jalrafen.audiobible.AppStart;
import com.jalrafen.audiobible.AppTestRunner;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.identity.EulaInfo;
import com.jalrafen.audiobible.manager.ManagerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The login manager's rules against the server replacement. */
@RunWith(AppTestRunner.class)
public class LoginManagerTest
{
    private LoginManager login;

    @Before
    public void startApp()
    {
        AppStart.start(60000);
        login = LoginManager.manager();
    }

    @Test
    public void sessionLastsUntilTheServerNoLongerKnowsIt()
    {
        Reply<Boolean> unknown = await(cb -> login.login("nobody@example.com", "whatever1", cb));
        // Unknown address: error 13 with the app's own not-found string as its message.
        assertEquals(Integer.valueOf(13), unknown.code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emailaddress_not_found), unknown.message);
        assertFalse(login.isLoggedIn());

        assertEquals(Boolean.TRUE, this.<Boolean>await(cb -> login.login("reader@example.com", "bible123", cb)).value);
        assertTrue(login.isLoggedIn());
        assertEquals("Ruth", login.getUserSession().getFirstName());
        assertEquals(3, login.getUserSession().getEmailOptions().size());
        verify();
        assertTrue("a session the server knows stays", login.isLoggedIn());

        // A token the server does not hold makes the next check end the session; verify still
        // reaches onSuccess, and only isLoggedIn shows the change.
        login.getUserSession().setLoginToken("ended-elsewhere");
        verify();
        assertFalse("a session the server dropped ends", login.isLoggedIn());
    }

    @Test
    public void contentListIsReadAndLicencesAreRefused()
    {
        // Null as the second argument; every item returned must be of the requested type.
        Reply<List<BibleAppContentItem>> bibles = await(cb -> login.getAppContentList("application/fs.bible", null, cb));
        BibleAppContentItem sample2 = bibles.value.stream().filter(b -> b.getId().equals("sample2")).findFirst().orElseThrow();
        assertEquals("Sample Bible, Second Edition", sample2.getName());
        assertTrue("only Bibles are listed", bibles.value.stream().allMatch(b -> b.getType().equals("application/fs.bible")));

        // The reply pairs the asked licence id with false, so the licence is not available.
        Reply<Pair<String, Boolean>> licence = await(cb -> login.checkForAvailableLicense("bible.sample.license", cb));
        assertEquals("bible.sample.license", licence.value.first);
        assertFalse(licence.value.second);

        // Before login the ownership check fails with code 5; after login it succeeds with a null
        // item and no message, so nothing is owned.
        assertEquals(Integer.valueOf(5), this.<RegisteredItem>await(cb -> login.checkItemOwned("audio.sample", cb)).code);
        this.<Boolean>await(cb -> login.login("reader@example.com", "bible123", cb));
        Reply<RegisteredItem> owned = await(cb -> login.checkItemOwned("audio.sample", cb));
        assertNull(owned.message);
        assertNull("nothing is owned", owned.value);
    }

    @Test
    public void termsPageReturningNoValuesReadsAsNotAccepted()
    {
        AtomicReference<Boolean> accepted = new AtomicReference<>();
        EulaInfo.EulaActivityResultContract contract = new EulaInfo.EulaActivityResultContract();
        // The model carrying the callback goes to createIntent before parseResult runs; the
        // callback only records ok.
        contract.createIntent(RuntimeEnvironment.getApplication(), new EulaInfo.EulaActivityResultModel((ok, info) -> {
            accepted.set(ok);
            return Unit.INSTANCE;
        }));
        // An OK result whose url holds no values still reads as not accepted.
        contract.parseResult(Activity.RESULT_OK, new Intent().putExtra("url", "eula://results"));
        assertEquals(Boolean.FALSE, accepted.get());
    }

    // ------------------------------------------------------------------ helpers

    private static final class Reply<T>
    {
        /**
         * A success leaves code and message null; an error leaves value null, so the test checks
         * code or value to tell them apart.
         */
        T value;
        Integer code;
        String message;
    }

    private <T> Reply<T> await(Consumer<ManagerHelper.CallbackWithResult<T>> call)
    {
        AtomicReference<Reply<T>> done = new AtomicReference<>();
        call.accept(new ManagerHelper.CallbackWithResult<T>()
        {
            @Override
            public void onSuccess(T result)
            {
                Reply<T> reply = new Reply<>();
                reply.value = result;
                done.set(reply);
            }

            @Override
            public void onError(int code, String message)
            {
                Reply<T> reply = new Reply<>();
                reply.code = code;
                reply.message = message;
                done.set(reply);
            }
        });
        // Waits up to 10000 for the first answer and fails with no answer if none comes.
        assertTrue("no answer", AppStart.runUntil(() -> done.get() != null, 10000));
        return done.get();
    }

    private void verify()
    {
        AtomicReference<Boolean> done = new AtomicReference<>();
        login.verifyLogin(new ManagerHelper.Callback()
        {
            @Override
            public void onSuccess()
            {
                done.set(true);
            }

            @Override
            public void onError(int code, String message)
            {
                done.set(false);
            }
        });
        // Only success ends the wait; onError sets false, which leaves the wait running until the
        // limit and then fails.
        assertTrue("the server did not answer", AppStart.runUntil(() -> Boolean.TRUE.equals(done.get()), 10000));
    }
}
