// Stand-in for the Google Mobile Ads SDK's native ad (old API). No ad ever loads here, so none exists;
// the type keeps the getters the feed's ad card reads.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract String getHeadline();
}
