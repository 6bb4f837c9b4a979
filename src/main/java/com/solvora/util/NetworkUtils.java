/*
 * Answers connectivity questions from ConnectivityManager and TelephonyManager state: whether
 * Wi-Fi is connected, whether the mobile network is connected at above-2G speed or on EDGE,
 * whether any network is usable, and whether a SIM operator is present. isNetworkConnected and
 * isMobileDataConnected both require isOperatorAvailable before reading the active network.
 * isHighSpeedSubtype is the shared rule for what counts as fast.
 */
package com.solvora.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.solvora.SolvoraApplication;

/**
 * Holds only static checks, all of which read SolvoraApplication.context, so it must be set first.
 */
public abstract class NetworkUtils {

    /**
     * Checks connectivity to High speed Mobile network.
     */
    public static boolean isHighSpeedMobileNetworkAvailable() {
        // Reads the mobile network's own info even when it is not the active network, and returns
        // true only for a fast subtype that is also connected.
        ConnectivityManager connectivityManager =
                (ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null && isHighSpeedSubtype(networkInfo.getSubtype())) {
                return networkInfo.isConnected();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Subtype codes are not ordered by speed: the 2G ones (GPRS, EDGE, CDMA, 1xRTT, iDEN, GSM) and
     * an unknown one are slow, everything else is at least UMTS speed.
     */
    private static boolean isHighSpeedSubtype(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return false;
            default:
                return true;
        }
    }

    public static boolean isEdgeConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // True only for a connected mobile network whose subtype is exactly EDGE; GPRS and the
            // other 2G types give false.
            if (networkInfo != null && networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE) {
                return networkInfo.isConnected();
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks Wifi or mobile network connection availability.
     */
    public static boolean isNetworkConnected() {
        // Wi-Fi short-circuits the check, so a device on Wi-Fi with no SIM still counts as
        // connected. Without Wi-Fi, a missing operator returns false before the active network is
        // read.
        if (isWifiConnected()) {
            return true;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (isOperatorAvailable() && connectivityManager != null) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state != null) {
                    return state == NetworkInfo.State.CONNECTED;
                }
            }
        }
        return false;
    }

    /**
     * Checks mobile data connectivity.
     */
    public static boolean isMobileDataConnected() {
        // Requires an operator plus an active network in the CONNECTED state, then applies the
        // subtype speed rule.
        ConnectivityManager cm = (ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (isOperatorAvailable() && cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                NetworkInfo.State state = cm.getActiveNetworkInfo().getState();
                if (state != null && state == NetworkInfo.State.CONNECTED) {
                    // Connected 2G networks, such as EDGE, return false.
                    return isHighSpeedSubtype(info.getSubtype());
                }
            }
        }
        return false;
    }

    /**
     * Checks Wifi network availability.
     */
    public static boolean isWifiConnected() {
        // Reads the Wi-Fi network's own info rather than the active network, and counts only the
        // CONNECTED state, so CONNECTING gives false.
        NetworkInfo wifiInfo = ((ConnectivityManager) SolvoraApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Checks mobile operator availability by checking the SIM operator and network type.
     */
    public static boolean isOperatorAvailable() {
        TelephonyManager manager = (TelephonyManager) SolvoraApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
        // On GSM the SIM operator string is the MCC plus MNC, five or six digits, so fewer than
        // five means no usable SIM. CDMA phones instead need a known network type, and any other
        // phone type gives false.
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            return manager.getSimOperator() != null && manager.getSimOperator().length() >= 5;
        } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            return manager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return false;
    }


    /**
     * Returns the current Wi-Fi connection details from WifiManager.
     */
    public static WifiInfo getWifiInfo() {
        return ((WifiManager) SolvoraApplication.context.getSystemService(SolvoraApplication.context.WIFI_SERVICE)).getConnectionInfo();
    }
}
