/*
 * A broadcast receiver that, for any intent it receives, starts the XMPP login through the
 * IMHandler singleton, passing true and false.
 */
package com.solvora.listners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvora.im.IMHandler;

public class IMStarter extends BroadcastReceiver {

    public IMStarter() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        IMHandler.getInstance().startXmppLogin(true, false);

    }
}
