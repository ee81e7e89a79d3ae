/*
 * Looks up results for a typed keyword of at least three characters by posting it to a configured
 * API endpoint, then shows progress, an error message or a results screen. The button and the
 * keyboard done action both lead through searchAction to searchKankor, which queues a Volley POST.
 * Both the success and the error callback broadcast a package-scoped intent, and resultReceiver
 * handles it on the main thread. The searching flag stops requests from overlapping, and
 * pendingSearch keeps the keyword until a callback runs. onStop cancels the tagged requests, and
 * onStart registers the receiver again before it resends any pending search, so the answer has
 * somewhere to arrive.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;

import milera.ui.base.BaseLanguageActivity;
import app.model.StudentRecord;
import app.network.RequestFactory;
import app.network.ImageCache;
import app.util.AppUtils;

import java.util.ArrayList;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class KankorActivity extends BaseLanguageActivity {

    /**
     * Used both as the log tag and as the Volley request tag that onStop cancels by.
     */
    public static final String TAG = KankorActivity.class.getSimpleName();

    // Network request queue
    public RequestQueue requestQueue;
    // variable to hold search state
    public boolean searching = false;
    // keyword of the search in progress, kept so a search cancelled in onStop can run again
    private String pendingSearch;

    // views
    public Button searchButton;
    public EditText searchInput;
    public TextView searchLabel;
    public LottieAnimationView progressAnimation;
    public LottieAnimationView errorAnimation;
    public TextView errorText;
    public AdView adView;

    /**
     * A broadcast with no error and a non-null response is parsed; anything else shows the network
     * problem message. Valid JSON without a "data" key shows the no-result message instead.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressAnimation.setVisibility(View.GONE);
            String response = intent.getStringExtra("response");
            String searchText = intent.getStringExtra("searchText");
            String error = intent.getStringExtra("error");

            JSONObject jsonObject;
            if (error == null && response != null) {
                try {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("data")) {
                        errorAnimation.setVisibility(View.GONE);
                        errorText.setVisibility(View.GONE);

                        ArrayList<StudentRecord> studentList;
                        // getJSONArray throws JSONException when "data" is not an array, so that
                        // case ends in the catch below with the network problem message.
                        studentList = StudentRecord.fromJsonArray(jsonObject.getJSONArray("data"));
                        // The list travels as a Parcelable array list inside a bundle under
                        // "mBundle", so the results screen has to read these same keys.
                        Intent intent1 = new Intent(KankorActivity.this, KankorResultsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("kankorResults", studentList);
                        bundle.putString("searchText", searchText);
                        intent1.putExtra("mBundle", bundle);
                        startActivity(intent1);
                    } else {
                        errorAnimation.setVisibility(View.VISIBLE);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.no_result_found);
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(KankorActivity.class, e);

                    // Rewinds the error animation to its first frame before showing it.
                    errorAnimation.setProgress(0);
                    errorAnimation.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(R.string.network_problem_try_again);
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                }
            } else {
                // A failed request is reported as a network problem.
                errorAnimation.setProgress(0);
                errorAnimation.setVisibility(View.VISIBLE);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.network_problem_try_again);
                Log.d(TAG, "onReceive: error: " + error);
            }
        }
    };

    /**
     * Hide the on screen keyboard projected by the device
     */
    public final void hideSoftKeyboard() {
        InputMethodManager inputMethodManager;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the hide call only runs when a manager exists.
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(searchButton.getWindowToken(), 0);
    }

    public final void searchAction() {
        try{
            // A failure while hiding the keyboard is only logged, and validation and search still
            // go ahead.
            hideSoftKeyboard();
            Log.d(TAG, "searchAction: hideSoftKeyboard");
        }catch (Exception e){
            Log.e(TAG, "searchAction: " + e.getMessage(), e);
        }

        String search = searchInput.getText().toString().trim();
        // The length check alone decides; for example "  abc " trims to "abc" and is searched,
        // while "ab" sets the hint as an error on the field.
        if (!search.isEmpty() && search.length() >= 3)
            searchKankor(search);
        else
            searchInput.setError(getString(R.string.search_hint_kankor));
    }

    public final void searchKankor(final String value) {
        Log.d(TAG, "searchKankor: " + value);
        // While a request is in flight, further searches are dropped rather than queued.
        if (searching) return;
        searching = true;
        pendingSearch = value;

        progressAnimation.setVisibility(View.VISIBLE);
        progressAnimation.setProgress(0);
        errorAnimation.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        // The body is, for example, {"keyword":"abc","page":"1"}, and only the first page is ever
        // requested.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("keyword", value);
            jsonBody.put("page", "1");
        } catch (JSONException e) {
            Log.e(TAG, "searchKankor: " + e.getMessage(), e);
        }

        // The endpoint name is appended with no separator, so the stored base URL has to supply
        // any trailing slash.
        String url = PrefManager.getInstance(Milera.getInstance()).getApi() + "getKankorResult";

        StringRequest stringRequest;
        stringRequest = RequestFactory.postRequest(url, response -> {
            // Both callbacks clear searching and pendingSearch before broadcasting, so a finished
            // search is not sent again by the next onStart.
            searching = false;
            pendingSearch = null;
            Log.d(TAG, "searchKankor: response: " + response);
            // send response to broadcast receiver
            Intent intent = new Intent("kankor_search_reasult_response_receiver");
            // Restricting the intent to this package keeps the result inside the app.
            intent.setPackage(getPackageName());
            intent.putExtra("response", response);
            intent.putExtra("searchText", value);
            sendBroadcast(intent);
        }, volleyError -> {
            searching = false;
            pendingSearch = null;
            // The error is converted to a string twice, once for the app-wide error log and once
            // for the broadcast.
            Milera.getInstance().logError(KankorActivity.class, AppUtils.volleyErrorToString(TAG, volleyError));
            String error = AppUtils.volleyErrorToString(TAG, volleyError);
            Log.d(TAG, "onErrorResponse: " + error);
            // send the error to receiver
            Intent intent = new Intent("kankor_search_reasult_response_receiver");
            intent.setPackage(getPackageName());
            intent.putExtra("error", error);
            sendBroadcast(intent);
        }, jsonBody.toString());

        // The tag lets onStop cancel only this activity's requests through cancelAll(TAG).
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kankor);

        // obtain the shared request queue
        requestQueue = ImageCache.getInstance().getRequestQueue();

        // reference views to instance variable
        searchInput = findViewById(R.id.etSearch);
        searchLabel = findViewById(R.id.tvSearch);
        searchButton = findViewById(R.id.btnSearch);
        progressAnimation = findViewById(R.id.pbProgress);
        errorAnimation = findViewById(R.id.ivError);
        errorText = findViewById(R.id.tvError);

        // The button and the keyboard done action share searchAction, so both get the same
        // keyboard hiding and length check.
        searchButton.setOnClickListener(v -> searchAction());

        // register handler for the keyboard done action
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            // Only the done action is consumed; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                searchAction();
                Log.d(TAG, "onCreate: handeled: true");
                return true;
            }
            Log.d(TAG, "onCreate: handeled: false");
            return false;
        });

        // Initialize ads
        adView = findViewById(R.id.adView);
        // The same request object is reused to retry whenever loading fails.
        final AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad view is made visible only after an ad has loaded.
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // reload ad
                adView.loadAd(adRequest);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        //register receiver for broadcast
        IntentFilter resultFilter = new IntentFilter("kankor_search_reasult_response_receiver");
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps from delivering to this
        // receiver, while older versions use the two-argument registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, resultFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, resultFilter);
        }
        // run again a search that was cancelled in onStop
        if (pendingSearch != null) {
            searchKankor(pendingSearch);
        }
    }

    /**
     * Paired with the registration in onStart. A pending search is cancelled here and run again
     * in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // cancel pending requests tagged with this activity's tag
        requestQueue.cancelAll(TAG);
        // A cancelled Volley request runs neither callback, so the flag is cleared here; otherwise
        // the guard in searchKankor would block the resend in onStart.
        searching = false;
        // unregister receivers
        unregisterReceiver(resultReceiver);
    }

}
