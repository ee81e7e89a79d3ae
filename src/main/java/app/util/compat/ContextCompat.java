package app.util.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * androidx.core.content.ContextCompat of core 1.3.1 (the version in the build) plus the receiver
 * registration that core 1.9 added (registerReceiver with export flags), which the screens call.
 * Every other ContextCompat member is inherited.
 */
public class ContextCompat extends androidx.core.content.ContextCompat {
    public static final int RECEIVER_EXPORTED = 0x2;
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
