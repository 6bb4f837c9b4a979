// Stand-in for com.appodeal.ads.utils.Log of the Appodeal ads SDK. A plain stand-in: the ad network
// can't be had here.
package com.appodeal.ads.utils;

public class Log {

    public enum LogLevel {
        verbose
    }
}
