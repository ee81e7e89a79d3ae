/*
 * Lets the user write a comment about an institution passed in the launching intent and posts it
 * to the API with Volley. The save button checks the text, saveComment builds the JSON body and
 * shows a progress dialog that cannot be cancelled, and the response callback dismisses it. On
 * success the screen finishes with a thanks toast; on a network error a toast asks the user to try
 * again. Requests carry the class tag so onDestroy can cancel any still pending.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Institute;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import milera.ui.base.BaseLanguageActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentOnInstitutionActivity extends BaseLanguageActivity implements View.OnClickListener {

    private static final String TAG = CommentOnInstitutionActivity.class.getSimpleName();
    private Institute institution;
    private EditText commentInput;
    private PrefManager prefManager;
    private ProgressDialog progressDialog;
    private RequestQueue requestQueue;
    /**
     * Blocks a second submission while a request is in flight; the response callback clears it on
     * every outcome.
     */
    private boolean isSaving;

    /**
     * save comment about institution
     */
    private void saveComment(String comment) {
        if (!isSaving) {
            isSaving = true;
            showProgressDialog(getString(R.string.saving_comment));
            // A JSONException while filling the body is only logged, and the request is still sent
            // with whatever fields were set.
            JSONObject params = new JSONObject();
            try {
                params.put("institute_id", institution.getId());
                params.put("user_id", prefManager.getUserId());
                params.put("comment", comment);
                params.put("type", 1);
            } catch (JSONException e) {
                Milera.getInstance().logException(CommentOnInstitutionActivity.class, e);
                Log.e(TAG, "commentOnPost: " + e.getMessage(), e);
            }

            // The endpoint is the API base from PrefManager followed by
            // addInstituteCommentOrReview. The callback receives either a response string or an
            // error. A response whose success is false or missing leaves the screen open, with the
            // dialog already dismissed.
            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "addInstituteCommentOrReview", params.toString(), (response, error) -> {
                dismissProgressDialog();
                isSaving = false;
                if (response != null) {
                    Log.d(TAG, response);
                    try {
                        JSONObject respObj = new JSONObject(response);
                        if (respObj.has("success") && respObj.getBoolean("success")) {
                            Toast.makeText(CommentOnInstitutionActivity.this, R.string.thanks_for_your_feedback, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "commentOnInstitution: " + e.getMessage(), e);
                    }
                } else if (error != null) {
                    String errorMsg = AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(CommentOnInstitutionActivity.class, errorMsg);
                    Log.d(TAG, "onErrorResponse: " + errorMsg);
                    Toast.makeText(CommentOnInstitutionActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                }
            });
            // The tag links this request to the cancelAll call in onDestroy.
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * dismiss saving messages
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * show saving messages
     */
    private void showProgressDialog(String message) {
        // Builds a new dialog only when none is showing, so a second call does not stack dialogs;
        // setCancelable(false) stops the back button from dismissing it mid-save.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNoThanks:
                finish();
                break;
            case R.id.btnSaveCommentOnInstitution:
                // The trimmed text must be non-empty; whitespace-only input gets a field error
                // instead of a request.
                String comment = commentInput.getText().toString().trim();
                if (!comment.isEmpty()) {
                    saveComment(comment);
                } else {
                    commentInput.setError(getString(R.string.please_fill_this_field));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_on_institution);
        institution = getIntent().getParcelableExtra("institution");
        // Without an institution there is nothing to comment on, so the screen closes before any
        // view setup.
        if (institution == null) {
            finish();
            return;
        }

        prefManager = PrefManager.getInstance(this);
        // Uses the shared request queue from ImageCache instead of creating one.
        requestQueue = ImageCache.getInstance().getRequestQueue();

        commentInput = (EditText) findViewById(R.id.etCommentOnInstitution);
        TextView inst = (TextView) findViewById(R.id.tvInstitutionTitle);
        inst.setText(String.format("%s", institution.getTitle()));
        TextView noCommentBtn = (TextView) findViewById(R.id.btnNoThanks);
        Button saveCommentBtn = (Button) findViewById(R.id.btnSaveCommentOnInstitution);
        noCommentBtn.setOnClickListener(this);
        saveCommentBtn.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag drops pending responses, so no callback touches this activity after it
        // is destroyed. The dialog is dismissed here because it belongs to this activity's window.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        dismissProgressDialog();
        super.onDestroy();
    }
}
