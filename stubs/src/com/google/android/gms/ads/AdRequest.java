// Stand-in for com.google.android.gms.ads.AdRequest (AdMob, decided stand-in): an empty request.
package com.google.android.gms.ads;

import android.content.Context;

public class AdRequest {

    AdRequest() {
    }

    public boolean isTestDevice(Context context) {
        return true;
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
