// Stand-in for com.google.android.gms.ads.MobileAds (AdMob, decided stand-in): initialization is
// local and completes at once, with one ready adapter.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {

    private static boolean initialized;

    /**
     * The context is not used here.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        initialized = true;
        final Map<String, AdapterStatus> statusMap =
                Collections.singletonMap("com.google.android.gms.ads.MobileAds", (AdapterStatus) () -> "ready");
        if (listener != null) {
            listener.onInitializationComplete(() -> statusMap);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
