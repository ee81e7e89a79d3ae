/*
 * Shows a rating dialog for the institution passed in the launching intent and posts the chosen
 * star rating to the API's addInstituteCommentOrReview endpoint. onCreate reads the institution
 * and wires the two buttons. The save button passes the rating bar value to submitComment, which
 * builds the JSON body, shows a non-cancelable progress dialog and queues a Volley request on the
 * shared queue. The callback hides the dialog, clears the saving flag and closes the screen only
 * on a success reply. onDestroy cancels requests tagged with this class name, so a pending reply
 * is not delivered after the screen is gone.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;
import af.edu.milera.views.ratingbar.BaseRatingBar;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import milera.ui.base.BaseLanguageActivity;
import app.model.Institute;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class RateInstitutionActivity extends BaseLanguageActivity implements View.OnClickListener {
    public static final String TAG = RateInstitutionActivity.class.getSimpleName();
    public Institute institution;

    public BaseRatingBar ratingBar;

    public PrefManager prefManager;
    public RequestQueue requestQueue;

    public ProgressDialog progressDialog;

    /**
     * Guards against double submission. It is set when a request is queued and cleared in that
     * request's callback, so taps on save while a request is in flight are ignored.
     */
    public boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_institution);

        institution = this.getIntent().getParcelableExtra("institution");

        // Without the extra there is nothing to rate, so the screen closes before any other field
        // is set. onDestroy still runs afterwards, which is why it checks requestQueue for null.
        if (institution == null) {
            finish();
            return;
        }

        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();

        ratingBar = findViewById(R.id.rbInstitutionRating);

        // set title to rate institution dialog
        TextView tvDialogTitle = findViewById(R.id.tvInstitutionTitle);
        // String.format with %s renders a null title as the text "null" instead of throwing.
        tvDialogTitle.setText(String.format("%s", institution.getTitle()));

        TextView btnNoThanks = findViewById(R.id.btnNoThanks);
        Button btnSaveCommentToInstitution = findViewById(R.id.btnSaveCommentOnInstitution);

        btnNoThanks.setOnClickListener(this);
        btnSaveCommentToInstitution.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNoThanks:
                finish();
                break;
            case R.id.btnSaveCommentOnInstitution:
                submitComment(ratingBar.getRating());
                break;
        }
    }

    public final void submitComment(float rating) {
        if (!saving) {
            saving = true;

            showProgress(getString(R.string.saving_comment));

            JSONObject jsonPost = new JSONObject();
            try {
                jsonPost.put("institute_id", institution.getId());
                jsonPost.put("user_id", prefManager.getUserId());
                // The rating bar value is sent unchanged as a float, for example 4.0 for four
                // stars.
                jsonPost.put("rating_number", rating);
                jsonPost.put("type", 2);
            } catch (JSONException e) {
                Milera.getInstance().logException(RateInstitutionActivity.class, e);
                Log.e(TAG, "commentOnPost: " + e.getMessage(), e);
            }

            Request postRequest = RequestFactory
                    .postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "addInstituteCommentOrReview",
                            jsonPost.toString(),
                            (response, error) -> {
                                // The dialog and the saving flag are reset before the reply is
                                // examined, so a failed or unparsable reply still lets the user
                                // tap save again.
                                dismissProgress();
                                saving = false;
                                if (response != null) {
                                    Log.d(TAG, response);

                                    try {
                                        JSONObject jo = new JSONObject(response);
                                        // The screen closes only when success is present and true.
                                        // A reply with success false, or with no success key,
                                        // leaves it open and shows no message.
                                        if (jo.has("success")) {
                                            boolean success = jo.getBoolean("success");
                                            if (success) {
                                                Toast.makeText(RateInstitutionActivity.this, R.string.thanks_for_rating, Toast.LENGTH_SHORT).show();
                                                finish();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "commentOnInstitution: " + e.getMessage(), e);
                                    }
                                } else if (error != null){
                                    String errorMessage = AppUtils.volleyErrorToString(TAG, error);
                                    Milera.getInstance().logError(RateInstitutionActivity.class, errorMessage);
                                    Log.d(TAG, "onErrorResponse: " + errorMessage);
                                    Toast.makeText(RateInstitutionActivity.this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                                }
                            });

            postRequest.setTag(TAG);
            requestQueue.add(postRequest);
        }
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls do not stack dialogs and
     * a dialog that is already showing keeps its first message. It is not cancelable, so the user
     * cannot dismiss it while the save is pending.
     */
    public final void showProgress(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // cancelAll removes every request on the shared queue that carries this class's tag,
            // including requests queued by other instances, and Volley does not deliver responses
            // for cancelled requests.
            requestQueue.cancelAll(TAG);
        }
        dismissProgress();
        super.onDestroy();
    }
}
