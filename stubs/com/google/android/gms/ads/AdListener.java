// Stand-in for the Google Mobile Ads SDK's ad listener (old API, error given as an int code).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
