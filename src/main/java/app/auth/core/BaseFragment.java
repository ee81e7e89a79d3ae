package app.auth.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the auth fragments: hands a result back to the host activity and holds a progress dialog.
 */
public abstract class BaseFragment extends Fragment {
    private ProgressHolder progressHolder;

    /**
     * Sets the host activity's result and closes it.
     */
    public void finish(int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * The progress dialog of this fragment, created on first use.
     */
    public ProgressHolder getDialogHolder() {
        if (progressHolder == null) {
            progressHolder = new ProgressHolder(this);
        }
        return progressHolder;
    }

    /**
     * Shows a message with a spinner.
     */
    public static class ProgressHolder {
        private final Fragment fragment;
        private ProgressDialog dialog;

        public ProgressHolder(Fragment fragment) {
            this.fragment = fragment;
        }

        public void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        public boolean isProgressDialogShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void showLoadingDialog(int message) {
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
            }
            dialog.setMessage(context.getString(message));
            dialog.show();
        }
    }
}
