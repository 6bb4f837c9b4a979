/*
 * Sends a fixed invitation text by SMS, email, Google+, Facebook or Twitter. For Facebook,
 * onSendFB opens or reuses a session, and SessionStatusCallback reacts to state changes: once the
 * session opens it asks for read permissions, and when the token is updated it calls publishStory.
 * The pendingPublishReauthorization flag marks that a publish is awaited and is saved across
 * recreation. For Twitter, onSendTwitter clicks the login button, whose callback stores the user
 * name and posts a tweet. onActivityResult passes results on to the Facebook session and the
 * Twitter button.
 */
package com.solvora.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.plus.PlusShare;
import com.solvora.R;
import com.solvora.util.FBUtils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Collection;
import java.util.List;

public class InviteScreen extends AppCompatActivity {

	/**
	 * Shown while the Facebook post runs and dismissed in its completion callback.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * The same instance is passed both as the open request's callback and to session.addCallback
	 * in onSendFB.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	TwitterLoginButton twitterLoginButton;
	/**
	 * True while a permission request is outstanding and a publish should follow the next
	 * OPENED_TOKEN_UPDATED state; restored from the saved state below.
	 */
	private boolean pendingPublishReauthorization = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.nav_logo);
		getSupportActionBar().setTitle(getString(R.string.tw_title_invite_friends
		));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		if (savedInstanceState != null) {
			pendingPublishReauthorization = savedInstanceState.getBoolean(
					PENDING_PUBLISH_KEY, false);
		}
		 twitterLoginButton= (TwitterLoginButton) findViewById(R.id.login_button);
		// On login success the user name is stored under "account_twitter" before posting; on
		// failure only the stack trace is printed.
		twitterLoginButton.setCallback(new Callback<TwitterSession>() {
			@Override
			public void success(Result<TwitterSession> result) {
				PreferenceUtils.putInPrefs(InviteScreen.this, "account_twitter", result.data.getUserName());
				postOnTwitter(result.data);
			}

			@Override
			public void failure(TwitterException exception) {
				exception.printStackTrace();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the flag lets a reauthorization started before recreation still trigger the
		// publish afterwards.
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	}

	/**
	 * Returns true for an empty subset; each element is checked with superset.contains, so
	 * duplicates in the subset are harmless.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	private void publishStory() {
		Session session = Session.getActiveSession();

		// With no active session nothing happens and the user gets no feedback.
		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			// If any publish permission is missing, the method asks for it and returns; the status
			// callback calls publishStory again once the token is updated.
			if (!isSubsetOf(FBConnectScreen.PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, FBConnectScreen.PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			}

			// Posts a name and the invitation text to the user's own feed.
			Bundle postParams = new Bundle();
			postParams.putString("name", "SolvoRa");
			postParams.putString("message", getString(R.string.invite_text));

			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// An error response shows a retry toast; otherwise a confirmation toast is
					// shown.
					if (response.getError() != null) {
						Toast.makeText(InviteScreen.this, "Failed Please Retry",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(InviteScreen.this,
								getString(R.string.hf_invitation_sent),
								Toast.LENGTH_LONG).show();
					}
				}
			};

			Request request = new Request(session, "me/feed", postParams,
					HttpMethod.POST, callback);
			// The dialog is created before the task starts, so the completion callback finds it
			// and can dismiss it.
			progressDialog = ProgressDialog.show(this, "", "Please wait...");
			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute();
		}

	}

	public void onSendSMS(View view) {
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		sendIntent.setData(Uri.parse("smsto:"));
		sendIntent.putExtra("sms_body", getString(R.string.invite_text));
		// Without this check, a device with no SMS app would throw when starting the activity;
		// here the tap simply does nothing.
		if (sendIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(sendIntent);
		}
	}

	public void onSendFB(View view) {
		// An already opened session publishes right away.
		if (Session.getActiveSession() != null
				&& Session.getActiveSession().isOpened()) {
			publishStory();
		} else {
			Session session = Session.getActiveSession();

			// A new session is created and made active when none exists.
			if (session == null) {
				session = new Session(this);
				Session.setActiveSession(session);
			}

			// A session that is neither opened nor closed, such as a new one, is opened for
			// publish with PERMISSIONS; a closed one goes through openActiveSession with the login
			// UI allowed.
			if (!session.isOpened() && !session.isClosed()) {
				Session.OpenRequest openRequest = new Session.OpenRequest(this)
						.setCallback(statusCallback);
				openRequest.setPermissions(FBConnectScreen.PERMISSIONS);
				session.addCallback(statusCallback);
				session.openForPublish(openRequest);
			} else {
				Session.openActiveSession(this, true, statusCallback);
			}
		}
	}

	public void onSendGPlus(View view) {
		PlusShare.Builder builder = new PlusShare.Builder(this);

		builder.setText(getString(R.string.invite_text));
		builder.setType("text/plain");

		// Request code 0 marks this share, and onActivityResult keeps it away from the Twitter
		// button.
		startActivityForResult(
				builder.getIntent(),
				0);
	}

	public void onSendEmail(View view) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
		emailIntent
				.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.invite_email_subject));
		// As with SMS, the intent is started only if some app can handle it.
		if (emailIntent.resolveActivity(getPackageManager()) != null) {
			startActivity(emailIntent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i("InviteScreen:onActivityResult");
		try {
			// Every result goes to the Facebook session first; exceptions are printed and
			// swallowed, so the Twitter forwarding below still runs.
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().onActivityResult(this, requestCode,
						resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Every non-zero request code, including Facebook's, is also passed to the Twitter login
        // button.
        if (requestCode != 0) {
			twitterLoginButton.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// The flag is cleared before publishStory, which sets it again if permissions are
			// still missing.
			if (pendingPublishReauthorization
					&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
				pendingPublishReauthorization = false;

				publishStory();
			} else if (state == SessionState.OPENED) {
				// Only one permission request may be pending, so the story is published once
				// the read permissions have updated the token.
				pendingPublishReauthorization = true;
				session.requestNewReadPermissions(new Session.NewPermissionsRequest(
						InviteScreen.this, FBConnectScreen.READ_PERMISSIONS));
			} else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				// A failed login clears the stored Facebook session through FBUtils.
				FBUtils.clearFBSession();
			}

		}
	}

	/**
	 * Tweets the invitation text with the optional fields left null, false or 0.0, and reports the
	 * outcome in a toast.
	 */
	private void postOnTwitter(com.twitter.sdk.android.core.Session session) {
		Twitter.getApiClient(session).getStatusesService()
			.update(getString(R.string.invite_text), null,  false, 0.0, 0.0, null, false, false, new Callback<Tweet>() {
								@Override
								public void success(Result<Tweet> result) {
									Toast.makeText(InviteScreen.this, "Posted Successfully", Toast.LENGTH_LONG)
											.show();
								}

								@Override
								public void failure(TwitterException exception) {
									Logger.d(exception.getMessage());
									Toast.makeText(InviteScreen.this,
											"Failed to post", Toast.LENGTH_LONG)
											.show();
								}
							});
	}

	public void onSendTwitter(View view) {
			// Login goes through the button so that its callback in onCreate posts the tweet.
			twitterLoginButton.performClick();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow closes the screen; super is still called for every item.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
