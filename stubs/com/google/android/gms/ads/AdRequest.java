// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads), not the real library:
// carries nothing, since the stand-in ads never make a request.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
