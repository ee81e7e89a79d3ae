// Stand-in for androidx.core.content.ContextCompat of core 1.9 and later, which the challenge
// screens import for registerReceiver with export flags. Core 1.7 and later can't be linked here:
// their resources need android:lStar, which the framework-res.apk that aapt links against lacks. So
// the build keeps core 1.3.1 and this class adds that one method; every other member is inherited.
package app.util.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ContextCompat extends androidx.core.content.ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = 0x4;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, flags);
        }
        return context.registerReceiver(receiver, filter);
    }
}
