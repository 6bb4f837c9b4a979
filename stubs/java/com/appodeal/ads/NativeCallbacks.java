// Stand-in for com.appodeal.ads.NativeCallbacks of the Appodeal ads SDK. A plain stand-in: the ad
// network can't be had here, so only onNativeFailedToLoad is ever called.
package com.appodeal.ads;

public interface NativeCallbacks {

    void onNativeLoaded();

    void onNativeFailedToLoad();

    void onNativeShown(NativeAd nativeAd);

    void onNativeClicked(NativeAd nativeAd);
}
