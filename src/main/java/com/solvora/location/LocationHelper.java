/*
 * A lazily created singleton that listens for location updates from the network provider, falling
 * back to GPS only when the network provider is off. The update intervals depend on an active or a
 * background state. Each location it receives, including the last known fix taken at registration,
 * is saved as latitude and longitude strings in preferences. Only fixes delivered later through
 * the listener are also posted to the server with the "updatelocation" API. myDestructor
 * unregisters the listener, and a later registerForLocationUpdates call registers it again.
 */
package com.solvora.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.solvora.SolvoraApplication;
import com.solvora.network.NetworkHelper;
import com.solvora.util.Logger;
import com.solvora.util.PreferenceUtils;

public class LocationHelper {

    private static LocationHelper instance = null;
    private LocationManager locationManager;
    private GPSListener mGPSListener;
    /**
     * Arbitrary state codes; any value other than LOC_STATE_ACTIVE gets the same settings as
     * LOC_STATE_BACKGROUND.
     */
    public static final int LOC_STATE_ACTIVE=3482;
    public static final int LOC_STATE_BACKGROUND=3483;

    private LocationHelper () {

    }

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static LocationHelper getInstance() {
        if(instance == null)
            instance = new LocationHelper();
        return instance;
    }

    /**
     * Updates are removed only if a manager was ever obtained. Clearing the listener makes the
     * next registration create a new one.
     */
    public void myDestructor() {
        if (locationManager != null) {
            locationManager.removeUpdates(mGPSListener);
        }
        mGPSListener = null;
    }


    /**
     * Registers for network location updates, or for gps location updates
     * when the network provider is not enabled.
     */
    public void registerForLocationUpdates(int state) {
        Logger.i("Registering for location updates");
        final long minTime;
        final float minDistance;
        // In the active state, updates come no more often than every 600000 ms (10 minutes) or 100
        // m of movement. In the background state, and for any other value, the limits are one hour
        // and 500 m.
        if (state == LOC_STATE_ACTIVE) {
            minTime = 600000;
            minDistance = 100f;
        } else if (state == LOC_STATE_BACKGROUND) {
            minTime = DateUtils.HOUR_IN_MILLIS;
            minDistance = 500f;
        } else {
            minTime = DateUtils.HOUR_IN_MILLIS;
            minDistance = 500f;
        }
        if (locationManager == null)
            locationManager = (LocationManager) SolvoraApplication.context
                    .getSystemService(Context.LOCATION_SERVICE);
        if (mGPSListener == null)
            mGPSListener = new GPSListener();
        if (locationManager != null) {
            // Removing the listener first means a repeated call replaces the earlier registration
            // with the new timing, instead of keeping both.
            locationManager.removeUpdates(mGPSListener);
            boolean networkEnabled = false;
            try {
                networkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // GPS is queried only when the network provider is off, so at most one provider is
            // registered. An exception from isProviderEnabled counts as the provider being
            // disabled.
            boolean gpsEnabled = false;
            try {
                if (!networkEnabled)
                    gpsEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {

            }

            // Stays null when no provider is enabled or the chosen provider has no last known fix;
            // consumeLocation then does nothing.
            Location latestLocation = null;

            if (networkEnabled) {
                Logger.i("Registering for network location updates");
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                        mGPSListener);
                latestLocation = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (gpsEnabled) {
                Logger.i("Registering for gps location updates");
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, minTime, minDistance,
                        mGPSListener);

                latestLocation = locationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // The last known fix is only stored here; it reaches the server only when
            // onLocationChanged runs.
            consumeLocation(latestLocation);
        } else
            Logger.i("loc provider is null");
    }

    private void consumeLocation(Location loc) {
        Logger.i("Consuming location");
        if (loc != null) {
            Logger.i("<<<<Location found>>>>");

            Logger.i(loc.getLatitude() + "-" + loc.getLongitude());

            PreferenceUtils.putInPrefs(
                    "latitude", String.valueOf(loc.getLatitude()));
            PreferenceUtils.putInPrefs(
                    "longitude", String.valueOf(loc.getLongitude()));
        }
    }

    /**
     * Reads the stored coordinates back, with "" for any that are missing, so it sends whatever
     * consumeLocation last saved.
     */
    private void sendLocationToServer() {
        Logger.i(">>>>>>Updating Location to Server<<<<<<<");
        Bundle b = new Bundle();
        b.putString("api", "updatelocation");
        b.putString("lat", PreferenceUtils.getFromPrefs(
                "latitude", ""));
        b.putString("long", PreferenceUtils.getFromPrefs(
                "longitude", ""));
        NetworkHelper.UpdateLocationAPI(b, null, false);
    }

    class GPSListener implements LocationListener {

        public GPSListener() {

        }

        @Override
        public void onLocationChanged(android.location.Location loc) {
            Logger.i("Location is Changed!!!");
            // The fix is stored first so that sendLocationToServer reads these coordinates rather
            // than older ones.
            consumeLocation(loc);
            sendLocationToServer();
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    }
}
