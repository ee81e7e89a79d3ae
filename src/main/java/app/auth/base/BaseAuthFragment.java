package app.auth.base;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import app.auth.core.BaseFragment;

/**
 * Base fragment that defers results until an activity is available and restores pending progress.
 */
public abstract class BaseAuthFragment extends BaseFragment implements com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener {
    public com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    public boolean isProgressPending;
    /**
     * Holds a result that came in while getActivity() was null. onStart() hands it on.
     */
    public Pair<Integer, Intent> pendingResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // googleApiClient may never be set, so it is checked before use.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A pending result takes priority. In that case isProgressPending stays as it was and no
        // progress is restored.
        if (pendingResult != null) {
            finish(pendingResult.first, pendingResult.second);
        } else if (isProgressPending) {
            getDialogHolder().showLoadingDialog(R.string.fui_progress_dialog_loading);

            // Cleared so that progress is restored once per pause.
            isProgressPending = false;
        }
    }

    @Override
    public void onConnectionSuspended(int requestCode) {

    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult error) {
        // Every error shows the same generic toast, and the details in error are not shown.
        Toast.makeText(Milera.getInstance(), R.string.fui_general_error, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void finish(int statusCode, Intent o) {
        // Without an activity, keep the values and deliver them in onStart()
        if (getActivity() == null) {
            pendingResult = new Pair<>(statusCode, o);
        } else {
            super.finish(statusCode, o);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Read before dismissDialog() so the earlier state is kept for onStart().
        isProgressPending = getDialogHolder().isProgressDialogShowing();
        getDialogHolder().dismissDialog();
    }

}
