// Stand-in for com.appodeal.ads.Appodeal of the Appodeal ads SDK. A plain stand-in: the ad network
// can't be had here, so there is never an ad: isLoaded is false, no ads are returned and
// onNativeLoaded is never called; initialize reports onNativeFailedToLoad.
package com.appodeal.ads;

import android.app.Activity;

import com.appodeal.ads.utils.Log;

import java.util.Collections;
import java.util.List;

public class Appodeal {

    public static final int NATIVE = 512;

    private static NativeCallbacks nativeCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        if (nativeCallbacks != null && (adTypes & NATIVE) != 0) {
            nativeCallbacks.onNativeFailedToLoad();
        }
    }

    public static void onResume(Activity activity, int adTypes) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static List<NativeAd> getNativeAds(int count) {
        return Collections.emptyList();
    }

    public static void setNativeCallbacks(NativeCallbacks callbacks) {
        nativeCallbacks = callbacks;
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void setAutoCacheNativeIcons(boolean autoCache) {
    }

    public static void setAutoCacheNativeMedia(boolean autoCache) {
    }

    public static void setTesting(boolean testing) {
    }

    public static void setLogLevel(Log.LogLevel logLevel) {
    }

    public static void setNativeAdType(Native.NativeAdType adType) {
    }
}
