/*
 * Each start increments a counter kept in the private "MyBadgerCounter" preferences and shows it
 * as the launcher icon badge through ShortcutBadger. The service then stops itself and is not
 * restarted by the system.
 */
package com.solvora.gcm;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solvora.SolvoraApplication;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ShortcutBadgerService extends Service {

    SharedPreferences prefs;
    final String prefsName = "MyBadgerCounter";
    final String counterKey = "CounterKey";

    @Override
    public IBinder onBind( Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startid ) {

        prefs = getSharedPreferences(prefsName, Service.MODE_PRIVATE);
        // The counter starts at 0 when absent, so the first start shows a badge of 1. commit
        // writes synchronously, so the re-read below sees the incremented value.
        int counter = prefs.getInt(counterKey, 0);
        counter++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(counterKey, counter);
        editor.commit();

        counter = prefs.getInt(counterKey, 0);
        ShortcutBadger.applyCount(SolvoraApplication.context, counter);
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

    }
}
