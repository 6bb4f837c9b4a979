// Stand-in for com.appodeal.ads.NativeAd of the Appodeal ads SDK. A plain stand-in: the ad network
// can't be had here, so no native ad ever exists.
package com.appodeal.ads;

public interface NativeAd {
}
