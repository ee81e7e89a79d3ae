/*
 * Hands out request codes from one shared counter that starts at 10; subclasses must also handle
 * GoogleApiClient's connection and failure callbacks.
 */
package app.auth;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RequestCodeBase implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {

    public static final AtomicInteger requestCodeCounter = new AtomicInteger(10);

    public static int nextRequestCode() {
        return requestCodeCounter.getAndIncrement();
    }
}
