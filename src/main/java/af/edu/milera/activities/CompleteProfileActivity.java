/*
 * Collects a first name, last name and gender, merges them with the phone and password passed in
 * the launching intent, and posts the result as JSON to the server's register endpoint. The Volley
 * callback in sendRegisterRequest does not touch the UI directly. It re-sends the outcome as a
 * package-restricted broadcast, which responseReceiver picks up to either save the sign-in data or
 * show a snackbar. Receivers are registered in onStart and removed in onStop, where pending
 * requests tagged with TAG are also cancelled. The isSavingNewInstitution flag keeps more than one
 * register request from being in flight at a time.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.activities.auth.WelcomePageActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import app.fragments.ImagePickerDialog;
import app.model.FileAttachment2;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;
import app.util.ImageFileBody;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteProfileActivity extends BaseLanguageActivity implements View.OnClickListener, ImagePickerDialog.ImagePickedListener, ImageFileBody.ImageProgressListener {
    public static final String TAG = CompleteProfileActivity.class.getSimpleName();
    public RequestQueue requestQueue;
    public PrefManager prefManager;

    /**
     * Registered in onStart for connectivity broadcasts; each change only asks AppUtils to check
     * and report the connection state.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(CompleteProfileActivity.this);
        }
    };

    public ImageView profileImage;
    public EditText firstNameInput, lastNameInput;
    public Spinner genderSpinner;
    /**
     * Filled only from the launching intent in onCreate and sent unchanged in the register
     * payload.
     */
    public String phone, password;
    /**
     * isSavingNewInstitution is the in-flight guard for sendRegisterRequest; both flags survive
     * recreation through onSaveInstanceState.
     */
    public boolean savingChanges, isSavingNewInstitution;
    /**
     * Set only by onActivityResult after a captured image is processed; the register payload built
     * in onClick does not include it.
     */
    public FileAttachment2 pickedImage;
    public Snackbar snackbar;
    public FirebaseAuth firebaseAuth;

    /**
     * Must run after prefManager is assigned in onCreate, because the name prefill reads from it.
     */
    public final void setupViews() {
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        Button completeProfileButton = (Button) findViewById(R.id.btnSave);

        profileImage = findViewById(R.id.ivProfilePicture);
        firstNameInput = (EditText) findViewById(R.id.etFirstName);
        lastNameInput = (EditText) findViewById(R.id.etLastName);
        genderSpinner = (Spinner) findViewById(R.id.spGender);

        // Stored names are skipped when blank or when they hold the literal text "null", so such
        // values never appear in the field.
        if (prefManager.getUserName() != null && !prefManager.getUserName().trim().isEmpty() && !prefManager.getUserName().trim().equalsIgnoreCase("null")) {
            firstNameInput.setText(prefManager.getUserName());
        }
        if (prefManager.getUserLastName() != null && !prefManager.getUserLastName().trim().isEmpty() && !prefManager.getUserLastName().trim().equalsIgnoreCase("null")) {
            lastNameInput.setText(prefManager.getUserLastName());
        }

        completeProfileButton.setOnClickListener(this);
        profileImage.setOnClickListener(this);
    }

    /**
     * Carries a network result from the Volley callback to responseReceiver. The result goes under
     * the extra named by key ("response" or "error"), and requestType goes under "type".
     * setPackage limits delivery to this app, matching the not-exported registration in onStart.
     */
    public final void broadcastResponse(String key, String response, int requestType) {
        Intent broadcastIntent = new Intent("af.edu.milera.ResponseReceiverWelcomePage");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(key, response);
        broadcastIntent.putExtra("type", requestType);
        sendBroadcast(broadcastIntent);
    }


    /**
     * Only type 1 (register) responses are acted on. An "error" extra takes priority over
     * "response", and a missing "type" reads as 0, which is ignored. A JSON body without "success"
     * or "message" throws and is only logged. If "success" is false, a snackbar is shown.
     */
    public BroadcastReceiver responseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String err = intent.getStringExtra("error");
            int type = intent.getIntExtra("type", 0);
            if (err != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.show();
            } else if (response != null) {
                try {
                    JSONObject responseObj = new JSONObject(response);

                    boolean isAccountCreated = responseObj.getBoolean("success");
                    String message = responseObj.getString("message");

                    if (type == 1) {
                        if (isAccountCreated) {
                            JSONObject userData = responseObj.getJSONObject("data");
                            // On success the whole response object is handed to AppUtils together
                            // with prefManager, which persists the signed-in user.
                            AppUtils.saveSignInData(CompleteProfileActivity.this, prefManager, responseObj, false);
                        } else {
                            snackbar.setText(R.string.network_problem_try_again);
                            snackbar.show();
                        }
                    }

                } catch (JSONException e) {
                    Milera.getInstance().logException(CompleteProfileActivity.class, e);
                    Log.d(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };


    /**
     * Returns without sending anything while a previous register request is still pending. This
     * keeps repeated Save taps from creating duplicate accounts.
     */
    public final void sendRegisterRequest(JSONObject params) {
        if (!isSavingNewInstitution) {
            Log.d(TAG, "Sending register request");
            isSavingNewInstitution = true;
            Request request = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "register", params.toString(), new ResponseCallback() {
                @Override
                public void deliver(String response, VolleyError error) {
                    // The guard is cleared before the result is dispatched, so the user can retry
                    // after an error.
                    isSavingNewInstitution = false;
                    if (response != null) {
                        Log.d(TAG, response);
                        broadcastResponse("response", response, 1);
                    } else if (error != null) {
                        String err = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(CompleteProfileActivity.class, AppUtils.volleyErrorToString(TAG, error));
                        Log.d(TAG, "onErrorResponse: " + err);
                        broadcastResponse("error", err, 1);
                    }
                }
            });
            // The tag lets onStop cancel this request with requestQueue.cancelAll(TAG).
            request.setTag(TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Runs the first-name check and then the last-name check. Because of && short-circuiting, the
     * last name is not validated when the first name fails.
     */
    public boolean validateInputs() {
        String fn = firstNameInput.getText().toString().trim();
        String ln = lastNameInput.getText().toString().trim();
        return AppUtils.validateName(fn, firstNameInput) && AppUtils.validateLastName(ln, lastNameInput);
    }

    /**
     * Path of the camera output file that the result for request code 321 reads. It is cleared
     * once the image has been processed.
     */
    public String imagePath = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        // Only request code 321 is handled. The captured image is loaded with its EXIF data,
        // scaled, cropped to a square, saved to a new file, and shown circle-cropped in
        // profileImage.
        if (requestCode == 321) {
            if (resultCode == RESULT_OK) {
                if (imagePath != null) {
                    try {
                        Bitmap bitmap = Milera.loadBitmapWithExif(imagePath);
                        File file = null;
                        if (bitmap != null) {
                            file = Milera.saveImageToFiles(Milera.cropToSquare(Milera.scaleBitmapTo728(bitmap)));
                        }
                        if (file != null) {
                            pickedImage = new FileAttachment2(Uri.fromFile(file), file.getAbsolutePath(), file.getName());
                            imagePath = null;
                            com.bumptech.glide.Glide.with(this).load(pickedImage.getUri()).apply(RequestOptions.circleCropTransform()).into(profileImage);
                        } else {
                            Toast.makeText(Milera.getInstance(), R.string.no_file_found, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException | NullPointerException e) {
                        Milera.getInstance().logException(CompleteProfileActivity.class, e);
                        Log.e(TAG, e.getMessage(), e);
                    }
                } else {
                    Toast.makeText(this, R.string.error_while_capturing_image, Toast.LENGTH_LONG).show();
                }

            } else {
                // A cancelled or failed capture deletes the temporary file at imagePath if it
                // exists.
                File temp = new File(imagePath);
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Save button is handled here. profileImage is also registered with this
        // listener, but its id matches no case, so taps on it do nothing.
        switch (v.getId()) {
            case R.id.btnSave:
                if (validateInputs()) {
                    String firstName = firstNameInput.getText().toString().trim();
                    String lastName = lastNameInput.getText().toString().trim();
                    // Spinner position 0 maps to "Male" and every other position to "Female". With
                    // two entries, index 1 therefore gives "Female".
                    String gender = genderSpinner.getSelectedItemPosition() == 0 ? "Male" : "Female";
                    try {
                        JSONObject params = new JSONObject();
                        params.put("name", firstName);
                        params.put("last_name", lastName);
                        // For example, first name "Ali" and last name "Khan" give the display name
                        // "Ali Khan".
                        params.put("display_name", (firstName + " " + lastName));
                        params.put("gender", gender);
                        params.put("phone", phone);
                        params.put("password", password);
                        // register_method is sent as the string "3", while platform is sent as the
                        // number 1.
                        params.put("register_method", "3");
                        params.put("platform", 1);
                        params.put("ip_address", Milera.getInstance().getLocalIpAddress());
                        params.put("device_id", Milera.getInstance().getMacAddress());

                        sendRegisterRequest(params);
                    } catch (JSONException e) {
                        Milera.getInstance().logException(CompleteProfileActivity.class, e);
                        Log.e(TAG, "onClick: " + e.getMessage(), e);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complete_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Milera.getInstance();
        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        firebaseAuth = FirebaseAuth.getInstance();

        // Both extras must be present and non-null. Otherwise the user is sent back to the welcome
        // page, and the early return skips setupViews.
        if (getIntent().hasExtra("phone") && getIntent().getStringExtra("phone") != null &&
                getIntent().hasExtra("password") && getIntent().getStringExtra("password") != null) {
            phone = getIntent().getStringExtra("phone");
            password = getIntent().getStringExtra("password");

        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, WelcomePageActivity.class));
            finish();
            return;
        }

        // Restored flags are read before onStart runs, and onStart then resets
        // isSavingNewInstitution to false.
        if (savedInstanceState != null) {
            savingChanges = savedInstanceState.getBoolean("savingChanges");
            isSavingNewInstitution = savedInstanceState.getBoolean("isSavingNewInstitution");
        }
        setupViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("savingChanges", savingChanges);
        outState.putBoolean("isSavingNewInstitution", isSavingNewInstitution);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop cancels any pending register request, and a cancelled Volley request delivers no
        // callback. Without this reset the guard could stay true and block every later Save.
        isSavingNewInstitution = false;
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverWelcomePage"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(responseReceiver, new IntentFilter("af.edu.milera.ResponseReceiverWelcomePage"));
        }
        registerReceiver(networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Any Firebase session is signed out each time the screen starts, so registration here
        // starts from a signed-out state.
        firebaseAuth.signOut();
    }

    @Override
    public void onImagePicked(FileAttachment2 file) {
    }


    @Override
    public void onProgress(int percent) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling first means no callback for this screen can broadcast after the receivers
        // below are unregistered.
        requestQueue.cancelAll(TAG);
        unregisterReceiver(responseReceiver);
        unregisterReceiver(networkReceiver);
    }

}
