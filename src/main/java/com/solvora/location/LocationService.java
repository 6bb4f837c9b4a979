/*
 * A started service that, on each start command, registers the shared LocationHelper for
 * background-rate location updates. Destroying the service unregisters those updates.
 */
package com.solvora.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solvora.util.Logger;

public class LocationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.i("******Creating Location Service******");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.i("******Starting Location Service******");
        LocationHelper.getInstance().registerForLocationUpdates(LocationHelper.LOC_STATE_BACKGROUND);
        // START_STICKY makes the system recreate the service after killing it and call
        // onStartCommand again, possibly with a null intent, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Unregisters the listener before the service goes away, so updates stop arriving at a
        // dead service.
        LocationHelper.getInstance().myDestructor();
        super.onDestroy();

    }
}
