/*
 * Shows the signed-in user's account details and lets them unlink social accounts or delete the
 * account entirely. onCreate reads the stored user number from preferences, loads the matching
 * profile from the local database and fills the text views from the profile, preferences and
 * device accounts. The unlink handlers write the "link account" label back into a preference, and
 * that label also serves as the marker for "not linked". Deletion is confirmed in a dialog and
 * sent through NetworkHelper with this activity as listener, so the result comes back to
 * onApiResult, which on success clears the IM account, preferences, database and notifications and
 * returns to HomeScreen.
 */
package com.solvora.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Profile;
import com.solvora.network.NetworkHelper;
import com.solvora.util.FBUtils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;
import com.solvora.util.ToastNotifUtils;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountSettings extends AppCompatActivity implements ApiResultListener {
    /**
     * Profile for myNumber, loaded once in onCreate and only read by setupProfile.
     */
    private Profile profile;
    private TextView tvEmail, tvFacebook, tvTwitter, tvPhoneNumber, tvNameHandler;
    /**
     * Shared by both unlink prompts: their button listeners dismiss whatever this field holds,
     * which is the dialog most recently shown.
     */
    private AlertDialog dialog;
    private AlertDialog dialogDeleteAccount;
    /**
     * Registered number read from the "user-name" preference (null if unset); used both as the
     * profile key and as the displayed number.
     */
    private String myNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionToolar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Must be read before setupProfile, which shows it and looks the profile up by it.
        myNumber = PreferenceUtils.getFromPrefs(this, "user-name", null);
        profile = DBHelper.getInstance().getProfile(myNumber);
        setupProfile(profile);
    }

    private void setupProfile(Profile profile) {
        tvNameHandler = (TextView) findViewById(R.id.tv_name_handler);
        tvPhoneNumber = (TextView) findViewById(R.id.tv_registered_number);
        tvFacebook = (TextView) findViewById(R.id.tv_facebook);
        tvTwitter = (TextView) findViewById(R.id.tv_twitter);
        tvEmail = (TextView) findViewById(R.id.tv_email);

        // The profile is dereferenced without a check, so getProfile must have returned a row for
        // myNumber.
        tvNameHandler.setText(profile.getName());
        tvPhoneNumber.setText(myNumber);

        // The "link account" label is the default, so an unset preference shows the link prompt
        // instead of an address.
        tvFacebook.setText(PreferenceUtils.getFromPrefs(this, "account_fb_email", getString(R.string.lbl_link_account)));
        tvTwitter.setText(PreferenceUtils.getFromPrefs(this, "account_twitter", getString(R.string.lbl_link_account)));

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccounts();
        // Every device account whose name matches the email pattern overwrites the text, so the
        // last match wins; with no match the view keeps its layout text.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                tvEmail.setText(account.name);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Even after finish() the item is still passed to super, and super's result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Linked state is found by comparing the stored value case-insensitively with the "link
     * account" label: anything else counts as linked and gets an unlink prompt, while the unlinked
     * case is only logged.
     */
    public void onLinkTwitterAccount(View v) {
        if (!PreferenceUtils.getFromPrefs(this, "account_twitter", getString(R.string.lbl_link_account)).equalsIgnoreCase(getString(R.string.lbl_link_account))) {
            dialog = new AlertDialog.
                    Builder(AccountSettings.this)
                    .setPositiveButton(getString(R.string.hf_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia,
                                                    int which) {
                                    FBUtils.clearFBSession();
                                    // Storing the label marks Twitter as unlinked, so the next tap
                                    // takes the logging branch.
                                    PreferenceUtils.putInPrefs(AccountSettings.this, "account_twitter", getString(R.string.lbl_link_account));
                                    tvTwitter.setText(getString(R.string.lbl_link_account));
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.hf_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setTitle(getString(R.string.lbl_unlink_account))
                    .setMessage(getString(R.string.lbl_unlink_prompt))
                    .show();
        } else
            Logger.i("Link Account");

    }

    public void onLinkFBAccount(View v) {
        // Same check as the Twitter handler, but against the "account_fb_email" preference.
        if (!PreferenceUtils.getFromPrefs(this, "account_fb_email", getString(R.string.lbl_link_account)).equalsIgnoreCase(getString(R.string.lbl_link_account))) {
            dialog = new AlertDialog.
                    Builder(AccountSettings.this)
                    .setPositiveButton(getString(R.string.hf_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia,
                                                    int which) {
                                    FBUtils.clearFBSession();
                                    // Resetting to the label marks Facebook as unlinked for the
                                    // next tap and for setupProfile.
                                    PreferenceUtils.putInPrefs(AccountSettings.this, "account_fb_email", getString(R.string.lbl_link_account));
                                    tvFacebook.setText(getString(R.string.lbl_link_account));
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.hf_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setTitle(getString(R.string.lbl_unlink_account))
                    .setMessage(getString(R.string.lbl_unlink_prompt))
                    .show();
        } else
            Logger.i("Link Account");
    }

    public void onClickDeleteAccount(View v) {
//       Opening dialog for delete account Confirmation.
        createDialog();
    }

    /**
     * Receives the delete request's JSON body; optInt yields 0 for a missing "success", so only an
     * explicit 1 runs the local teardown and anything else shows the error toast.
     */
    @Override
    public void onApiResult(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            int success = jObj.optInt("success");
            if (success == 1) {
                Logger.i("Logout:: Account Deleted from Server DB");
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage("Please wait...");
                Logger.i("Logout:: Deleting IM Account");
                // A failed IM deletion is only logged; local cleanup below continues regardless.
                if (!IMHandler.getInstance().deleteAccount()) {
                    Logger.i("UNABLE TO DELETE IM ACCOUNT");
                }

                Logger.i("Logout:: Clearing Local Prefferences");
                // Local preferences, then every database table, are wiped, so the stored number
                // and profile no longer exist after this point.
                PreferenceUtils.clearAll();
                Logger.i("Logout:: Clearing Local Database");
                DBHelper.getInstance().clearAllTables();

                Logger.i("Logout:: Clearing Local Notifications");
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancelAll();

                ToastNotifUtils.showToastMessage(this, getString(R.string.success_delete_account));

                Logger.i("Logout:: Launching Home Screen with Clear TOP");
                // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing HomeScreen in the
                // task, and the "delete_account" extra marks this launch as following a deletion.
                Intent i = new Intent(getApplicationContext(), HomeScreen.class);
                i.putExtra("delete_account", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                pd.dismiss();

                finish();
            } else
                ToastNotifUtils.showToastMessage(this, getString(R.string.error_delete_account));
        } catch (Exception e) {
        }
    }

    /**
     * Timeouts are ignored: no message is shown and the screen stays as it was.
     */
    @Override
    public void onTimeOut() {

    }

    /**
     * Errors are ignored in the same way as timeouts.
     */
    @Override
    public void onError(String error) {

    }

    /**
     * The yes button sends the request named by the "api" value "deleteaccount", passing this
     * activity as both context and result listener.
     */
    public void createDialog() {
        dialogDeleteAccount = new AlertDialog.
                Builder(this)
                .setPositiveButton(getString(R.string.hf_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dia, int which) {
                        dialogDeleteAccount.dismiss();
                        Bundle args = new Bundle();
                        args.putString("api", "deleteaccount");
                        NetworkHelper.deletAccountAPI(AccountSettings.this, args, AccountSettings.this, true);
                    }
                })
                .setNegativeButton(getString(R.string.hf_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dia, int which) {
                        dialogDeleteAccount.dismiss();
                    }
                })
                .setTitle(getString(R.string.tw_delete_account))
                .setMessage(getString(R.string.lbl_delete_account_details))
                .show();


    }
}
