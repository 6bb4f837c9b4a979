package com.solvora.gcm;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solvora.util.Logger;

public class GCMRegistrar {

    /**
     * Request code given to the Play Services error dialog, so an activity result can be matched
     * to it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Registers only when Play Services reports SUCCESS; otherwise it does nothing and shows no
     * dialog.
     */
    public static void registerGCM(Activity context) {
        if (GCMRegistrar.isGooglePlayServicesAvailable(context)) {
            new RegistrationIntentService().refreshToken(null);
        }
    }

    /**
     * True only for ConnectionResult.SUCCESS; any other code, including user-recoverable ones,
     * gives false.
     */
    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(context);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }

        return false;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private static boolean checkPlayServices(Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns false both when the resolution dialog is shown and when the device cannot be
        // supported.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Logger.e("This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
