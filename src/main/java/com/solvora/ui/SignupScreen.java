/*
 * Collects a phone number for signup. onCreate loads the country list from a bundled JSON asset,
 * fills the country spinner, preselects a country from the mobile network and asks for runtime
 * permissions. onClickNext validates the typed number and the terms checkbox, stores the number
 * parts in this activity's fields and sends an SMS request with this activity as the result
 * listener. onApiResult reads those same fields to open PinCodeScreen, so onClickNext must set
 * them before a result arrives. Most of the remaining overrides only log and defer to the
 * superclass.
 */
package com.solvora.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.intentfilter.androidpermissions.PermissionManager;
import com.solvora.R;
import com.solvora.adapters.CountryAdapter;
import com.solvora.listners.ApiResultListener;
import com.solvora.model.Country;
import com.solvora.network.NetworkHelper;
import com.solvora.network.Utils;
import com.solvora.util.Logger;
import com.solvora.util.Methods;
import com.solvora.util.ToastNotifUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignupScreen extends AppCompatActivity implements ApiResultListener {

    private static final String TERMS_URL = "http://www.signup-terms.example/terms.html";

    /**
     * Filled once by readCountriesList; spinner positions index directly into this list, so its
     * order must match what the adapter shows.
     */
    ArrayList<Country> countries;
    /**
     * The country code text followed by the local number; for a code field holding 44 and a number
     * 7700900123 it becomes 447700900123 and is sent as the username of the SMS request.
     */
    String fullPhoneNumber;
    String countryCode;
    String phoneNumber;

    public static final int TYPE_NUMBER_SELECTED = 23624;
    public static final int TYPE_PIN_VERIFIED = 23625;
    public static final int TYPE_INITIAL_SETUP = 23626;
    public static final int TYPE_PROFILE_SUBMIT = 23627;

    /**
     * Starting every string empty keeps the fields non-null even if a result arrives before
     * onClickNext has set them.
     */
    public SignupScreen() {
        countries = new ArrayList<Country>();
        fullPhoneNumber = "";
        countryCode = "";
        phoneNumber = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout must contain every view that the later findViewById calls and the click
        // handlers look up.
        setContentView(R.layout.frag_get_number);

        //this is for ActionBar/ActionBarActvity
        setSupportActionBar((Toolbar) findViewById(R.id.actionToolar));
        // getSupportActionBar only returns the toolbar after setSupportActionBar above has
        // installed it.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.nav_logo);

        ((TextView) findViewById(R.id.idTypeurNumber)).setText(Html.fromHtml(getString(R.string.hf_type_ur_number)));

        // Order matters: findCountry builds the adapter from the countries list and searches it
        // for the default index, so the list must be read first.
        readCountriesList();
        findCountry();
        requestForPermissions();
    }

    private void requestForPermissions() {

        PermissionManager permissionManager = PermissionManager.getInstance(this);
        // The listener only logs, so the screen works the same whether the user grants or denies
        // these permissions.
        permissionManager.checkPermissions(Arrays.asList(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                ),
                new PermissionManager.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        Logger.i("onPermissionGranted");
                    }

                    @Override
                    public void onPermissionDenied() {
                        Logger.i("onPermissionDenied");
                    }
                });
    }

    public void onTermsClicked(View view) {

        // If no installed app can open the terms link, the exception is swallowed and the tap does
        // nothing.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(TERMS_URL));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
        }
    }

    /** Opens LoginScreen for a user who already has an account (number and PIN). */
    public void onClickLogin(View view) {
        startActivity(new Intent(this, LoginScreen.class));
        // Finishing removes the signup screen, so pressing back from the login screen does not
        // return here.
        finish();
    }

    /**
     * Picks a default country from the mobile network, then selects it in the spinner.
     */
    private void findCountry() {

        String countryID = null;
        TelephonyManager teleMgr = (TelephonyManager) getSystemService(this.TELEPHONY_SERVICE);
        if (teleMgr != null) {
            // Only GSM phones are asked for the network country ISO; CDMA phones, devices with no
            // phone radio and other types leave countryID null.
            switch (teleMgr.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    countryID = teleMgr.getNetworkCountryIso();
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    break;
            }
        }

        // A null or empty ISO, for example from a GSM phone with no network, falls back to "ng".
        if (countryID == null || countryID.length() == 0)
            countryID = "ng";

        populateCountryCode(countryID);
    }

    /**
     * Parses the asset as a JSON array; each object's "iso" goes to countryCode, "name" to
     * countryName and "code" to countryNameCode, and missing keys become empty strings through
     * optString.
     */
    private void readCountriesList() {
        String jsonString = Methods.readFileFromAssets("countrylist.json");
        try {
            JSONArray countryArr = new JSONArray(jsonString);
            for (int i = 0; i < countryArr.length(); i++) {
                JSONObject obj = countryArr.getJSONObject(i);
                Country data = new Country();
                data.countryCode = obj.optString("iso");
                data.countryName = obj.optString("name");
                data.countryNameCode = obj.optString("code");
                countries.add(data);
            }
        } catch (Exception e) {
            // A parse failure stops the loop but keeps the entries already added, so the list may
            // be partial or empty.
            e.printStackTrace();
        }
    }

    private void populateCountryCode(String countryID) {

        final EditText edCountryCode = (EditText) findViewById(R.id.idetCountryCode);
        final Spinner spinCountries = (Spinner) findViewById(R.id.idspCountries);

        CountryAdapter countryAdapter = new CountryAdapter(getApplicationContext(), countries);

        spinCountries.setAdapter(countryAdapter);
        spinCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Copies the selected entry's code into the code field, so the field follows the
                // spinner; a value the user types there stays until the next selection.
                edCountryCode.setText(countries.get(position).countryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listener is attached before this call, so this initial selection also fills the code
        // field once the spinner reports it.
        spinCountries.setSelection(getSelectedCountryCode(countryID));
    }

    /**
     * Linear search matching countryNameCode case-insensitively, so "NG" matches "ng"; when
     * nothing matches it returns 0 and the first country is selected.
     */
    private int getSelectedCountryCode(String countryID) {

        for (int i = 0; i < countries.size(); i++) {
            Country data = countries.get(i);
            if (data.countryNameCode.equalsIgnoreCase(countryID))
                return i;
        }

        return 0;
    }

    /**
     * Checks the number and the terms box, shows one error toast if any check fails, and otherwise
     * sends the SMS request.
     */
    public void onClickNext(View view) {
        EditText edCountryCode = (EditText) findViewById(R.id.idetCountryCode);
        EditText edPhonNumber = (EditText) findViewById(R.id.idetCountryNumber);
        CheckBox chkTerms = (CheckBox) findViewById(R.id.chkTerms);
        String errorMsg = "";

        // Fewer than five characters, for example "1234", counts as an invalid number.
        if (edPhonNumber != null && edPhonNumber.getText().length() < 5) {
            errorMsg = getString(R.string.tw_error_invalid_number);
        } else if (edPhonNumber != null && (edPhonNumber.getText().toString().startsWith("+") || edPhonNumber.getText().toString().startsWith("00"))) {
            errorMsg = getString(R.string.tw_error_invalid_format);
        }
        // A leading "0", as in a local trunk format, is rejected here; this also covers numbers
        // starting with "00".
        if (edPhonNumber != null && edPhonNumber.getText().toString().startsWith("0")) {
            errorMsg = getString(R.string.tw_error_local_format);
        } else if (!chkTerms.isChecked()) {
            errorMsg = getString(R.string.tw_error_check_terms);
        }

        // The request is sent only when no check set a message, and only the one message left in
        // errorMsg is shown.
        if (errorMsg.length() > 0) {
            ToastNotifUtils.showToastMessage(this, errorMsg);
        } else {
            phoneNumber = edPhonNumber.getText().toString();
            countryCode = edCountryCode.getText().toString();
            // Joined with no separator, so the code field must hold digits only for the username
            // to form a plain number.
            fullPhoneNumber = edCountryCode.getText().toString() + edPhonNumber.getText().toString();

            Bundle bundle = new Bundle();
            bundle.putString("api", "sendsms");
            bundle.putString("username", fullPhoneNumber);

            // Passing this activity as the listener means the reply comes back through
            // onApiResult, onTimeOut or onError.
            NetworkHelper.sendSMSAPI(this, bundle, this, true);
        }

    }

    @Override
    public void onTimeOut() {
        // A timed-out request shows a generic message and leaves the form in place for another
        // try.
        ToastNotifUtils.showToastMessage(this, getString(R.string.toast_unable_to_process_request));
    }

    @Override
    public void onError(String errMsg) {

    }

    @Override
    public void onApiResult(String resultString) {
        // A reply that arrives after the activity has started finishing is ignored, so no toast or
        // new screen appears after leaving.
        if ( !isFinishing() ) {
            try {
                JSONObject obj = new JSONObject(resultString);
                // optInt yields 0 for a missing key, so a reply without "success" takes the
                // failure branch.
                int success = obj.optInt("success");
                int errCode = obj.optInt("errorCode");

                if (success == 1) {

                    boolean isAlreadyUser = false;
                    // isAlreadyUser stays false unless the reply carries the key, and it is passed
                    // on so PinCodeScreen can tell a returning user from a new one.
                    if (obj.has("isAlreadyUser"))
                        isAlreadyUser = obj.optBoolean("isAlreadyUser");

                    ToastNotifUtils.showToastMessage(this, getString(R.string.toast_sms_sent_successfully));

                    //enter pin code screen
                    Bundle bundle = new Bundle();
                    bundle.putString(PinCodeScreen.USER_NUMBER, phoneNumber);
                    bundle.putString(PinCodeScreen.COUNTRY_CODE, countryCode);
                    bundle.putBoolean(PinCodeScreen.ALREADY_USER, isAlreadyUser);

                    // PinCodeScreen receives the local number and country code separately, not
                    // fullPhoneNumber.
                    startActivity(new Intent(getApplicationContext(), PinCodeScreen.class).putExtras(bundle));

                    // Finishing means back from the PIN screen does not return to number entry.
                    finish();

                } else if (success == 0) {
                    // Only the PIN-limit error shows the server's description; other failure codes
                    // leave no message.
                    if (errCode == Utils.ERROR_PIN_LIMIT) {
                        ToastNotifUtils.showToastMessage(this, obj.optString("errorDescription"));
                    }
                }
            } catch (Exception e) {
                // Invalid JSON or any other error in handling the reply ends in the generic
                // failure toast.
                e.printStackTrace();
                ToastNotifUtils.showToastMessage(this, getString(R.string.toast_unable_to_process_request));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.i("Registration:onBackPressed");
    }

    /**
     * Adds or replaces the fragment in the frame container under the given tag; adding keeps the
     * current fragment underneath, replacing removes it.
     */
    public void addreplaceFragment(Fragment fragment, String fragName, boolean isAddFragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (isAddFragment)
            fragmentTransaction.add(R.id.idflFrameContainer, fragment, fragName);
        else
            fragmentTransaction.replace(R.id.idflFrameContainer, fragment, fragName);
        // Recording the transaction on the back stack lets the back button undo it.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        Logger.i("Registration:onApplyThemeResource");
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.i("Registration:onAttachedToWindow");
    }

    /**
     * Android calls this only for configuration changes the activity is declared to handle itself;
     * otherwise the activity is recreated and this is not reached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.i("Registration:onConfigurationChanged");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Logger.i("Registration:onCreateContextMenu");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.i("Registration:onCreateOptionsMenu");
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.i("Registration:onPrepareOptionsMenu");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        Logger.i("Registration:onWindowAttributesChanged");
    }
}
