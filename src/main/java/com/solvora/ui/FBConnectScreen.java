/*
 * Connects the user's Facebook account during setup, reads basic profile data, and can post an
 * invitation to the user's feed. The first tap opens a session with read permissions. When the
 * session reaches OPENED, SessionStatusCallback fetches the user's data through getMyInfo and
 * relabels the buttons, after which the same button posts through publishStory. If publish
 * permission is missing, publishStory requests it and sets pendingPublishReauthorization, and the
 * callback retries on OPENED_TOKEN_UPDATED. The fetched values sit in static fields that
 * onClickSkip hands to ProfileSetupScreen.
 */
package com.solvora.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.solvora.R;
import com.solvora.fragments.SelectPictureFragment;
import com.solvora.util.FBUtils;
import com.solvora.util.ImageUtils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class FBConnectScreen extends AppCompatActivity implements SelectPictureFragment.PictureDialogListner {

    /**
     * Needed only for posting; publishStory requests it when the session lacks it.
     */
    public static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Requested when the session is first opened and again once it reaches OPENED.
     */
    public static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday", "user_friends");
    /**
     * Static, so values set by MyGraphUserListner are still there when onClickSkip forwards them;
     * they stay empty strings until a fetch succeeds.
     */
    private static String name = "", bday = "", gender = "";
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    /**
     * Shared by getMyInfo, publishStory and onImageSelected; whichever of them finishes its work
     * dismisses it.
     */
    ProgressDialog progressDialog = null;

    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    /**
     * True while a publish-permission request is outstanding; saved across recreation so the retry
     * in SessionStatusCallback can still fire.
     */
    private boolean pendingPublishReauthorization = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fbconnect_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);

        if (savedInstanceState != null) {
            pendingPublishReauthorization =
                    savedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
        }
    }


    /**
     * An open session means the account is already connected, so the button's second role,
     * inviting, runs instead.
     */
    public void onClickConnectFB(View v) {
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()){
            inviteFBFriends();
        } else {
            connectFB();
        }
    }

    private void connectFB() {


        Session session = Session.getActiveSession();
        if (session == null) {

            session = new Session(this);
            Session.setActiveSession(session);
        }
        // A session that is neither open nor closed is opened here with the read permissions;
        // otherwise openActiveSession is used with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            Session.OpenRequest openRequest = new Session.OpenRequest(this)
                    .setCallback(statusCallback);
            openRequest.setPermissions(READ_PERMISSIONS);
            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

            // The callback on the request reports each state change to SessionStatusCallback.
            session.openForPublish(openRequest);
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    private void inviteFBFriends() {
        publishStory();
    }

    /**
     * Returns true when each item of subset is in superset, and also for an empty subset.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    private void publishStory() {
        Session session = Session.getActiveSession();

        if (session != null) {

            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            // Without publish_actions the post is not sent; the permission is requested and the
            // post is retried from SessionStatusCallback once the token updates.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                session.requestNewPublishPermissions(newPermissionsRequest);
                return;
            }

            // Posted as a feed message carrying the app name and the invite text.
            Bundle postParams = new Bundle();
            postParams.putString("name", "SolvoRa");
            postParams.putString("message", getString(R.string.invite_text));

            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    // The wait dialog from this post is closed before the outcome is shown.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (response.getError() != null) {
                        Toast.makeText(FBConnectScreen.this, "Failed Please Retry", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(FBConnectScreen.this, getString(R.string.hf_invitation_sent), Toast.LENGTH_LONG)
                                .show();
                        // On success it moves on as if Skip were tapped, passing the skip button
                        // so its current label decides which extras go along.
                        onClickSkip(findViewById(R.id.btnSkip));
                    }
                }
            };

            Request request = new Request(session, "me/feed", postParams,
                    HttpMethod.POST, callback);

            // Shown before the task starts, so the callback can find it to dismiss.
            progressDialog = ProgressDialog.show(FBConnectScreen.this, "", "Please wait...");
            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }

    }

    /**
     * Opens a web dialog for the given action in fullscreen; a finished or cancelled dialog is
     * only logged and other errors are ignored.
     */
    private void showDialogWithoutNotificationBar(String action, Bundle params) {

        WebDialog dialog = new WebDialog.Builder(this, Session.getActiveSession(), action, params)
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {

                        if (error == null || error instanceof FacebookOperationCanceledException) {
                            Logger.d("FBConnect:: Invite is complete");
                        }
                    }
                })
                .build();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.show();
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Respond to session state changes, ex: updating the view
            if (pendingPublishReauthorization &&
                    state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                // Cleared before the retry so a later token update does not post twice.
                pendingPublishReauthorization = false;
                publishStory();
            } else if (state==SessionState.OPENED){
                // On a plain open, read permissions are asked for again, profile data is fetched,
                // and the buttons switch to the invite and skip labels that onClickSkip tests.
                session.requestNewReadPermissions(new Session.NewPermissionsRequest(FBConnectScreen.this,READ_PERMISSIONS));
                getMyInfo(session);
                ((TextView) findViewById(R.id.button)).setText(getString(R.string.hf_invite_your_friends));
                ((TextView) findViewById(R.id.btnSkip)).setText(getString(R.string.tour_lbl_skip));
            }else if (state ==SessionState.CLOSED_LOGIN_FAILED){
                // A failed login clears the stored session so the next tap starts over.
                FBUtils.clearFBSession();
            }
        }
    }

    @Override
    public void onImageSelected(String filePath) {

        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        if (filePath == null) {
            Logger.i("filepath: " + "Invalid");
        } else {
            Logger.i("filepath: " + filePath);
            PreferenceUtils.putInPrefs("user-image", "file://" + filePath);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending flag so a permission grant returning to a recreated instance still
        // leads to publishStory.
        outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.i("RegStep5:onActivityResult");

        try {
            // Passes login and permission results to the session, which then reports to
            // statusCallback; exceptions are printed and swallowed.
            if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens a wait dialog that MyGraphUserListner or onImageSelected closes, then asks for id,
     * name, picture, gender and birthday in one batch.
     */
    private void getMyInfo(Session session) {
        progressDialog = ProgressDialog.show(FBConnectScreen.this, "", "Please wait...");
        Request request = Request.newMeRequest(session, new MyGraphUserListner(session, FBConnectScreen.this));
        Bundle parameters = request.getParameters();
        parameters.putString("fields", "id,name,picture,gender,birthday");
        request.setParameters(parameters);

        Request.executeBatchAsync(request);
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * The button label chooses the path: the skip label, shown once connected, forwards the
     * fetched name, sex, birthday and picture, and any other label starts profile setup without
     * them; both paths finish this screen.
     */
    public void onClickSkip(View v) {
        if (((TextView) v).getText().toString().equalsIgnoreCase(getString(R.string.tour_lbl_skip))) {
            Intent i = new Intent(getApplicationContext(), ProfileSetupScreen.class);
            Bundle extras = new Bundle();
            // Null when no picture has been stored.
            extras.putString("key_fb_pic", PreferenceUtils.getFromPrefs("user-image", null));
            extras.putString("key_fb_sex", gender);
            extras.putString("key_fb_bday", bday);
            extras.putString("key_fb_name", name);
            i.putExtras(extras);
            startActivity(i);
            finish();

        } else {
            Intent i = new Intent(getApplicationContext(), ProfileSetupScreen.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Handles the me request; the activity passed in must implement PictureDialogListner, or the
     * cast in the constructor throws ClassCastException.
     */
    private class MyGraphUserListner implements Request.GraphUserCallback {
        SelectPictureFragment.PictureDialogListner pictureListener = null;
        AppCompatActivity activity = null;

        public MyGraphUserListner(Session session, AppCompatActivity activity) {

            pictureListener = (SelectPictureFragment.PictureDialogListner) activity;
            this.activity = activity;
        }

        @Override
        public void onCompleted(GraphUser me, Response response) {
            // A null user, or a response that arrives after the activity began finishing, only
            // closes the wait dialog.
            if (me != null && !activity.isFinishing()) {
                // The public picture URL is built from the user id, asking for the normal size.
                String url = "http://graph.facebook.com/" + me.getId() + "/picture?type=normal";
                FBConnectScreen.name = me.getName();
                bday = (String) me.getProperty("birthday");
                Logger.i("bday::" + bday);
                gender = (String) me.getProperty("gender");
                PreferenceUtils.putInPrefs("username", FBConnectScreen.name);
                Logger.i("fb image::" + url);

                // The target file is recreated empty before the download writes into it; failures
                // are only printed and the download still starts.
                String fileName = ImageUtils.getMyImagePath();
                try {
                    File imageFile = new File(fileName);
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile.createNewFile();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Completion arrives in onImageSelected, so on this path the wait dialog stays up
                // until the download ends.
                ImageUtils.downloadMyImageAsync(pictureListener, url, fileName);

                Logger.i("FB Username:: " + me.getUsername());

            } else if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

    }

}
