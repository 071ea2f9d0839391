// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads), not the real library:
// the error a failed load reports; the stand-in ads always load, so nothing creates one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    LoadAdError(int code, String message) {
        super(code, message);
    }
}
