// Stand-in for com.facebook.AppEventsLogger of the Facebook Android SDK 3.x. A plain stand-in: the
// Facebook analytics service can't be had here, so app events are not logged anywhere.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
