package app.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Lazily holds the Play services availability checker.
 */
public class PlayServicesHelper {

    /**
     * Created on first use by getAvailability() and reused after that.
     */
    public static GoogleApiAvailability availability;

    public static GoogleApiAvailability getAvailability() {
        if (availability == null) {
            availability = GoogleApiAvailability.getInstance();
        }
        return availability;
    }

    /**
     * Shows the Play services error dialog if one is needed.
     *
     * @param activity The activity to use to resolve Play Services errors
     * @param requestCode The requestCode to send back to the activity's onActivityResult
     * @param listener The listener to call when a cancellation event occurs
     * @return true if no dialog was needed, false if a dialog was shown.
     */
    public static boolean showErrorDialogIfNeeded(Activity activity,
                                                  int requestCode,
                                                  DialogInterface.OnCancelListener listener) {
        final GoogleApiAvailability availability = PlayServicesHelper.getAvailability();

        final int resultCode = availability.isGooglePlayServicesAvailable(activity);
        // The resultCode from the check is passed on unchanged, so the dialog matches that result.
        final Dialog dialog = availability.getErrorDialog(activity, resultCode, requestCode, listener);

        // A null dialog means nothing needs resolving, and the caller may go on.
        if (dialog == null) {
            return true;
        }

        // The dialog is shown here, so callers act only on the false result. Its outcome comes
        // back through requestCode.
        dialog.show();
        return false;
    }

}
