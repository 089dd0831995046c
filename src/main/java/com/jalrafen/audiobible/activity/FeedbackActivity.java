/*
 * Collects feedback: an email address prefilled from the login session, a note, and an option to
 * attach the app's log files. The send menu item and the back prompt both go through sendFeedback,
 * which requires a non-blank email and note before _reallySendFeedback builds a Feedback and hands
 * it to LoginManager.putUserFeedback. _bFeedbackSent is set while a send is running and stays set
 * after success. It blocks a second send and back handling, and is cleared only on error so the
 * user can retry.
 */
package com.jalrafen.audiobible.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.login.Feedback;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.FileUtils;

public class FeedbackActivity extends BaseActivity {

	/* ***********************************************************************************
	 * STATE
	 */

	private boolean _bFeedbackSent;
	
	/* ***********************************************************************************
	 * Overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing())
			return;

		setContentView(R.layout.feedback_activity);
		setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.feedback_activity_title);
		setGAScreenName("Feedback");

		// Get the user email address from the login manager.
		EditText emailAddressEditText = (EditText)findViewById(R.id.feedbackEmailAddress);
		LoginManager loginManager = Managers.get(LoginManager.class);
		String userEmailAddress = loginManager.getUserSession().getEmailAddress();
		// The address is only prefilled; the user may edit it before sending.
		emailAddressEditText.setText(userEmailAddress);
	}

	@Override
	public void onBackPressed() {
		// Once a send has started, back does nothing. No branch calls the base back handling;
		// leaving happens only through finish().
		if (!_bFeedbackSent)
		{
			// Give the user an opportunity to change their mind before exiting feedback if there is any data, like logs or text...
			boolean sendLogs = ((CheckBox)findViewById(R.id.sendLogsCheckbox)).isChecked();
			String feedback = ((EditText)findViewById(R.id.userFeedback)).getText().toString();
			// The user is asked only when something would be lost: logs ticked, or any typed note,
			// even blank text.
			if (sendLogs || feedback.length() > 0)
			{
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.send_feedback_alert_title))
					.setMessage(getString(R.string.send_feedback_alert_msg))
					.setNegativeButton(getString(R.string.no), (dialog1, which) -> finish())
					.setPositiveButton(getString(R.string.yes), (dialog1, which) -> sendFeedback()).create();
				dialog.show();
			}
			else
				finish();
		}
	}

	private void sendFeedback() {
		if (!_bFeedbackSent) {
			EditText emailEditText = (EditText) findViewById(R.id.feedbackEmailAddress);
			EditText feedbackEditText = (EditText) findViewById(R.id.userFeedback);
			String emailAddress = emailEditText.getText().toString().trim();
			String feedback = feedbackEditText.getText().toString().trim();
			// Both trimmed values must be non-empty. The email is checked first, so with both
			// blank the user is asked for the address. Each dialog's positive button moves focus
			// to the missing field.
			if (emailAddress.length() > 0 && feedback.length() > 0) {
				_reallySendFeedback(emailAddress);
			} else if (emailAddress.isEmpty()) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.feedback_activity_title))
						.setMessage(getString(R.string.feedback_email_address_prompt))
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(getString(R.string.feedback_add_email_address), (dialog1, which) -> emailEditText.requestFocus()).create();
				dialog.show();
			} else {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.feedback_activity_title))
						.setMessage(R.string.feedback_message_required)
						.setNegativeButton(getString(R.string.cancel), null)
						.setPositiveButton(R.string.add_feedback_message_button_text, (dialog1, which) -> feedbackEditText.requestFocus()).create();
				dialog.show();
			}
		}
	}

	private void _reallySendFeedback(String emailAddress) {
		Feedback feedback = new Feedback();
	
		// sendFeedback only calls this with a non-empty trimmed address, so the setter always runs
		// from there.
		if (emailAddress != null && emailAddress.length() > 0)
			feedback.setEmailAddress(emailAddress);
		
		// The note is read again here untrimmed, so it is sent with any surrounding whitespace.
		String note = ((EditText)findViewById(R.id.userFeedback)).getText().toString();
		if (note.length() > 0)
			feedback.setUserNote(note);
		
		boolean sendLogs = ((CheckBox)findViewById(R.id.sendLogsCheckbox)).isChecked();
		if (sendLogs)
		{
			// Attaches every file under "app_logs" in the app's files directory. Any failure is
			// swallowed, and the feedback is still sent without logs.
			try {
				Context application = BibleApplication.getContext();
				String directory = FileUtils.combine(application.getFilesDir().getAbsolutePath(), "app_logs");
				feedback.addFiles(FileUtils.listWithPath(directory));
			}
			catch (Exception e) {
			}
		}

		// use a progress dialog to display a temporary message and disable input while the feedback is being sent...
		_bFeedbackSent = true;
		// The flag is already set at this point, so a repeated send or a back press is ignored
		// until the reply arrives. The indeterminate dialog blocks input meanwhile.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.sending_feedback_notice));
		progressDialog.show();
		
		Managers.get(LoginManager.class).putUserFeedback(feedback, new ManagerHelper.CallbackUIWithResult<String>() {
			@Override
			public void onSuccess(String s) {
				progressDialog.dismiss();
				
				// The analytics event is recorded only for a successful send.
				AnalyticsTracker.Tracker().sendEventWithCategory("feedback", "sent", null, 0L);
				
				Context context = FeedbackActivity.this;
				Toast.makeText(context, getString(R.string.user_feedback_successfully_sent_toast), Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				progressDialog.dismiss();
				// Clearing the flag lets the user retry from the menu; the server's message is
				// shown as is.
				_bFeedbackSent = false;
				
				AlertDialog dialog = new AlertDialog.Builder(FeedbackActivity.this)
						.setTitle(getString(R.string.feedback_not_sent_error_title))
						.setMessage(errorMessage)
						.setPositiveButton(getString(R.string.ok), null).create();
				dialog.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.feedback_send_action_select) {
			sendFeedback();
			// Returning true marks the send item as handled, so the base class does not process
			// it.
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
