/*
 * Shows a splash layout for about one second and then routes the user. onCreate may export the
 * database first, then starts StartActivityTimer, whose onFinish makes the routing choice from
 * stored preferences: a logged-in user with storage permission goes to profile setup or home,
 * anyone else to SignupScreen. onDestroy cancels that timer. onStart and onStop report app
 * activation and deactivation to the Facebook app events logger.
 */
package com.solvora.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.facebook.AppEventsLogger;
import com.intentfilter.androidpermissions.PermissionManager;
import com.solvora.R;
import com.solvora.db.DBHelper;
import com.solvora.im.IMHandler;
import com.solvora.location.LocationHelper;
import com.solvora.network.Utils;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

import java.util.Arrays;

public class SplashScreen extends Activity {

    /**
     * Kept in a field so onDestroy can cancel the same timer that onCreate started.
     */
    private StartActivityTimer startActivityTimer;

    @Override
    protected void onStart() {
        super.onStart();

        // Logs 'app activate' App Event.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // The database export needs both storage permission and the logged-in flag, and it runs
        // before the timer starts.
        if (Utils.isExternalPermissionGranted() && PreferenceUtils.getBooleanFromPrefs(getApplicationContext(), "user-logged-in", false)) {
            DBHelper.getInstance().exportDatabse();
        }

        // With a one-second total and a one-second interval, onFinish runs after about one second;
        // onTick does nothing.
        startActivityTimer = new StartActivityTimer(1000, 1000);
        startActivityTimer.start();

    }

    @Override
    protected void onDestroy() {
        // Leaving before the delay ends routes nowhere.
        startActivityTimer.cancel();
        super.onDestroy();
    }

    private void requestForPermissions() {

        PermissionManager permissionManager = PermissionManager.getInstance(this);
        permissionManager.checkPermissions(Arrays.asList(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                new PermissionManager.PermissionRequestListener() {
                    @Override
                    public void onPermissionGranted() {
                        Logger.i("onPermissionGranted");

                        if (PreferenceUtils.getBooleanFromPrefs(getApplicationContext(), "user-logged-in", false)) {
                            DBHelper.getInstance().exportDatabse();
                        }

                        StartActivityTimer startActivityTimer = new StartActivityTimer(1000, 1000);
                        startActivityTimer.start();
                    }

                    @Override
                    public void onPermissionDenied() {
                        Logger.i("onPermissionDenied");
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.i("SplashScreen::onBackPressed()");
    }

    /**
     * An inner class, so onFinish can start activities and finish the splash screen that owns it.
     */
    class StartActivityTimer extends CountDownTimer {
        StartActivityTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Without storage permission the user goes to SignupScreen even if the logged-in flag
            // is set.
            if (Utils.isExternalPermissionGranted()) {
                if (PreferenceUtils.getBooleanFromPrefs(getApplicationContext(), "user-logged-in", false)) {
                    String userName = PreferenceUtils.getFromPrefs("username", "");
                    boolean isExplored = PreferenceUtils.getBooleanFromPrefs("skip-to-home", false);

                    // A stored, non-empty username marks profile setup as done, so such a user
                    // goes to HomeScreen.
                    if ( userName.length() > 0 ) {
                        PreferenceUtils.putBooleanInPrefs("user-profile-setup", true);
                    }

                    // ProfileSetupScreen opens only when setup is not marked done and the
                    // "skip-to-home" flag is false; either flag being true leads to HomeScreen.
                    if ( !PreferenceUtils.getBooleanFromPrefs("user-profile-setup", false) && !isExplored) {
                        startActivity(new Intent(getApplicationContext(), ProfileSetupScreen.class));
                    } else {
                        startActivity(new Intent(getApplicationContext(), HomeScreen.class));
                        // The IM login starts only on the route to HomeScreen, not when the user
                        // is sent to profile setup.
                        IMHandler.getInstance().startXmppLogin(true, false);
                    }

                    // Location updates are registered for both logged-in routes before the splash
                    // screen finishes.
                    LocationHelper.getInstance().registerForLocationUpdates(LocationHelper.LOC_STATE_ACTIVE);
                    finish();

                } else {
                    // Without the logged-in flag the user starts at SignupScreen, and finishing
                    // keeps the splash screen off the back stack.
                    Intent intent = new Intent(SplashScreen.this, SignupScreen.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(SplashScreen.this, SignupScreen.class);
                startActivity(intent);
                finish();
            }
        }
    }

}
