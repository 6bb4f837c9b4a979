// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services. A plain
// stand-in: the Play services host program can't be had here.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
