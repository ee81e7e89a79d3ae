// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (AdMob, decided stand-in).
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();
}
