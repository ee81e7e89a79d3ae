/*
 * Lets the user change first and last name and saves them with a PUT to the "userUpdate" endpoint
 * for the stored user id. onCreate fills the fields from PrefManager, and onClick checks the
 * trimmed values before calling updateProfile. updateProfile builds the JSON body and queues the
 * request. Its callback clears the busy flag and hides the progress bar. Only when the server
 * reports "success" does it write the names back to PrefManager, return RESULT_OK and finish. The
 * isUpdating flag and the request tag tie a single in-flight request to this screen, and onDestroy
 * cancels it.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import milera.ui.base.BaseLanguageActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile form ProfileActivity's edit button opens: first and last name, filled from the
 * stored session, saved with the same "userUpdate/{userId}" PUT request ProfileActivity uses for
 * the picture. On success the stored names are updated and the screen closes.
 */
public class EditProfileActivity extends BaseLanguageActivity implements View.OnClickListener {
    public static final String TAG = EditProfileActivity.class.getSimpleName();
    public EditText firstNameEdit, lastNameEdit;
    public Button saveButton;
    public ProgressBar progressBar;
    public PrefManager prefManager;
    public RequestQueue requestQueue;
    /**
     * True from just before the request is queued until its callback starts, so repeated taps on
     * save send one request.
     */
    public boolean isUpdating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();

        firstNameEdit = findViewById(R.id.etFirstName);
        lastNameEdit = findViewById(R.id.etLastName);
        saveButton = findViewById(R.id.btnSaveProfile);
        progressBar = findViewById(R.id.pbSaveProfile);

        firstNameEdit.setText(prefManager.getUserName());
        lastNameEdit.setText(prefManager.getUserLastName());
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSaveProfile) {
            String firstName = firstNameEdit.getText().toString().trim();
            String lastName = lastNameEdit.getText().toString().trim();
            // Both names are required; input of only spaces counts as empty because of the trim
            // above.
            if (firstName.isEmpty() || lastName.isEmpty()) {
                Toast.makeText(this, R.string.please_fill_the_fields, Toast.LENGTH_SHORT).show();
            } else {
                updateProfile(firstName, lastName);
            }
        }
    }

    public final void updateProfile(String firstName, String lastName) {
        if (isUpdating) return;
        JSONObject params = new JSONObject();
        try {
            params.put("name", firstName);
            params.put("last_name", lastName);
            // The display name is derived from the two parts, e.g. "Sam" and "Lee" give "Sam Lee";
            // the same string is stored locally on success.
            params.put("display_name", firstName + " " + lastName);
        } catch (JSONException e) {
            Milera.getInstance().logException(EditProfileActivity.class, e);
            // Returns before the flag or progress bar change, so the screen stays usable.
            return;
        }
        isUpdating = true;
        progressBar.setVisibility(View.VISIBLE);
        String url = prefManager.getBaseUrl() + "userUpdate" + "/" + prefManager.getUserId();
        Request request = RequestFactory.putRequest(url, params.toString(), (response, error) -> {
            // Reset first so that every outcome, including a network error or an unparsable body,
            // lets the user try again.
            isUpdating = false;
            progressBar.setVisibility(View.GONE);
            boolean saved = false;
            if (response != null) {
                try {
                    // A body that parses but has no "success" field reads as false and is treated
                    // as a failure.
                    saved = new JSONObject(response).optBoolean("success");
                } catch (JSONException e) {
                    Log.d(TAG, "updateProfile: " + e.getMessage(), e);
                }
            } else if (error != null) {
                Log.d(TAG, "updateProfile: " + AppUtils.volleyErrorToString(TAG, error));
            }
            // The local session changes only after the server confirms; on failure the typed
            // values stay on screen with a retry message.
            if (saved) {
                prefManager.setUserName(firstName);
                prefManager.setUserLastName(lastName);
                prefManager.setUserDisplayName(firstName + " " + lastName);
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            }
        });
        // The tag lets onDestroy's cancelAll(TAG) drop this request when the screen goes away.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requestQueue.cancelAll(TAG);
    }
}
