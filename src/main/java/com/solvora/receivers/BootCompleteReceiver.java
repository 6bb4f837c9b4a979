/*
 * On each broadcast it receives, logs the event and re-arms two alarms, first through
 * Methods.scheduleAlarm and then Methods.scheduleDigestAlarm, using the receiving context.
 */
package com.solvora.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvora.util.Logger;
import com.solvora.util.Methods;

public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d("FetchAdminMessages:: BootComplete is received");
        Methods.scheduleAlarm(context);
        Methods.scheduleDigestAlarm(context);
    }
}
