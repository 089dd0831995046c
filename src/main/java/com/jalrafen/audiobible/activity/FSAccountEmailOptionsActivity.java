/*
 * Shows the signed-in user's email options in a multiple-choice list and sends any edits back when
 * the screen is destroyed. onCreate shows a waiting state and asks the LoginManager for the
 * options; the success callback fills the list, and a UserNotLoggedInException closes the screen.
 * onDestroy later reads the options held by the user session and calls setEmailOptions only when
 * at least one of them is flagged dirty.
 */
package com.jalrafen.audiobible.activity;

import android.os.Bundle;
import android.widget.ListView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.login.EmailOption;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;

import java.util.List;

public class FSAccountEmailOptionsActivity extends BaseLoginActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;
        
        setGAScreenName("User Email Options");
        
        setContentView(R.layout.account_emailoptions);
        setTitle(R.string.account_email_settings_title);
        
        showWaiting(getString(R.string.getting_email_options_wait));

        try 
        {
            Managers.get(LoginManager.class).getUserEmailOptions(new ManagerHelper.CallbackUIWithResult<List<EmailOption>>() {
                @Override
                public void onSuccess(List<EmailOption> result) {
                    stopWaiting();
                    // The list is filled only after the options arrive, so it stays empty while
                    // waiting.
                    ListView listView = (ListView)FSAccountEmailOptionsActivity.this.findViewById(R.id.listViewEmailOptions);
                    // Multiple choice lets several options be switched on at once.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    listView.setAdapter(new EmailOptionAdapter(FSAccountEmailOptionsActivity.this, result));
                }

                @Override
                public void onError(int nErrorCode, String error) {
                    displayMessage("Error retrieving email settings", error, true);
                }
            });
        } catch (UserNotLoggedInException e) {
            // Without a signed-in user there is nothing to show, so the waiting state is cleared
            // and the screen closes.
            stopWaiting();
            finish();
        }
    }

    @Override
    protected boolean showActionItem() { return true; }

    @Override
    protected String getActionItemTitle() { return getString(R.string.close); }

    @Override
    protected int getActionItemIconResource() { return -1; }

    @Override
    protected void onActionItemSelected() { }
    
    @Override
    protected void onDestroy()
    {
        // Reads the options from the user session rather than from the list view; null means they
        // were never loaded, and then nothing is sent.
        List<EmailOption> emailOptions = Managers.get(LoginManager.class).getUserSession().getEmailOptions();
        if (emailOptions != null)
        {
            boolean dirty = false;
            for (EmailOption emailOption : emailOptions)
            {
                // One dirty option is enough; the whole list is then sent, not only the changed
                // entries.
                if (emailOption.dirty)
                {
                    dirty = true;
                    break;
                }
            }
            
            if (dirty)
            {
                showWaiting("Updating email settings.");

                try {
                    Managers.get(LoginManager.class).setEmailOptions(emailOptions, new ManagerHelper.CallbackUI() {
                        @Override
                        public void onSuccess() {
                            displayMessage("Email settings updated", "", true);
                        }

                        @Override
                        public void onError(int nErrorCode, String error) {
                            displayMessage("Error updating email settings", error, true);
                        }
                    });
                } catch (UserNotLoggedInException e) {
                    // If the user is no longer signed in, the update is dropped and only the
                    // waiting state is cleared.
                    stopWaiting();
                }
            }
        }
        
        // The base onDestroy runs only after the save request has been started.
        super.onDestroy();
    }
}
