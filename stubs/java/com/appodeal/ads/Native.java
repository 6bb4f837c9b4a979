// Stand-in for com.appodeal.ads.Native of the Appodeal ads SDK. A plain stand-in: the ad network
// can't be had here.
package com.appodeal.ads;

public class Native {

    public enum NativeAdType {
        NoVideo
    }
}
