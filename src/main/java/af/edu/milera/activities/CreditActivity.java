/*
 * Shows the user's credit balance and lets them open the ad-video screen, open the credit-request
 * screen, or collect a daily reward. onCreate first shows the balance stored in PrefManager and
 * then asks the server for a fresh one. Each onStart registers a connectivity receiver and asks
 * the server whether today's reward was already taken, which decides whether the collect button
 * shows. A successful collect refreshes the balance from the server and hides the button. Every
 * request is tagged with TAG, so onStop can cancel all of them, and the collectingReward flag
 * keeps to one collect request at a time.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;

import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import milera.ui.base.BaseLanguageActivity;
import app.util.AppUtils;

import java.util.Locale;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditActivity extends BaseLanguageActivity {
    /**
     * Serves as the log tag and as the request tag that onStop passes to cancelAll.
     */
    public static final String TAG = CreditActivity.class.getSimpleName();
    public Button creditRequestButton, showVideoButton, collectRewardsButton;
    public TextView currentCreditText;
    public PrefManager prefManager;
    public RequestQueue requestQueue;
    public boolean collectingReward;
    /**
     * Only registered between onStart and onStop, and it hands each connectivity change to
     * AppUtils.handleNetworkChange with this activity.
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.handleNetworkChange(CreditActivity.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        prefManager = PrefManager.getInstance(this);
        // The queue comes from a shared singleton, so tagging requests with TAG lets this screen
        // cancel only its own requests in it.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        currentCreditText = findViewById(R.id.tvCurrentCredit);
        collectRewardsButton = findViewById(R.id.btnCollectTodayRewards);
        creditRequestButton = findViewById(R.id.btnCreditRequest);
        showVideoButton = findViewById(R.id.btnShowVideo);

        showVideoButton.setOnClickListener(v -> {
            Intent intent = new Intent(CreditActivity.this, AdVideosActivity.class);
            startActivity(intent);
        });

        creditRequestButton.setOnClickListener(v -> {
            Intent intent = new Intent(CreditActivity.this, RequestCreditActivity.class);
            startActivity(intent);
        });

        collectRewardsButton.setOnClickListener(v -> collectReward());

        // Shows the stored balance at once, formatted through its toString by "%s", so the screen
        // is not blank while the server call below is pending.
        currentCreditText.setText(String.format(Locale.ENGLISH, "%s", prefManager.getUserBalance()));
        updateUserBalance();
    }

    public final void collectReward() {
        // One collect request at a time. The flag is set only once the body is built and is
        // cleared in deliver or when onStop cancels the request, so repeated taps while a request
        // is pending send nothing.
        if (collectingReward) return;
        try {
            JSONObject jsonObject = new JSONObject();
            // The body sends the current user id with fixed reward and type values.
            jsonObject.put("user_id", prefManager.getUserId());
            jsonObject.put("reward", 1);
            jsonObject.put("type", 1);
            Log.d(TAG, "collectReward: " + jsonObject.toString());
            collectingReward = true;
            // The endpoint is the base address from getApi() with "collectReward" appended.
            Request postJsonRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "collectReward", jsonObject.toString(),
                    new ResponseCallback() {
                        @Override
                        public void deliver(String response, VolleyError error) {
                            // Cleared before any parsing, so a failed, unparsable or unsuccessful
                            // reply still lets the next tap send a new request.
                            collectingReward = false;
                            if (response != null) {
                                AppUtils.logDebug(TAG, response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only an explicit true "success" counts. A reply such as
                                    // {"success":false}, or one with no "success" key, changes
                                    // nothing and leaves the button visible.
                                    if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                        // The new balance is fetched from the server rather than
                                        // added locally, so the shown value is whatever the server
                                        // reports.
                                        updateUserBalance();
                                        collectRewardsButton.startAnimation(AnimationUtils.loadAnimation(CreditActivity.this, R.anim.fade_out));
                                        // INVISIBLE hides the button but keeps its space in the
                                        // layout, so the views around it do not shift.
                                        collectRewardsButton.setVisibility(View.INVISIBLE);
                                        Toast.makeText(CreditActivity.this, R.string.reward_collected, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Milera.getInstance().logException(CreditActivity.class, e);
                                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                                }
                            } else if (error != null) {
                                final String message = AppUtils.volleyErrorToString(TAG, error);
                                Milera.getInstance().logError(CreditActivity.class, message);
                                Log.d(TAG, "onErrorResponse: " + message);
                            }
                        }
                    });
            postJsonRequest.setTag(TAG);
            requestQueue.add(postJsonRequest);
        } catch (JSONException e) {
            Milera.getInstance().logException(CreditActivity.class, e);
            Log.e(TAG, "collectReward: " + e.getMessage(), e);
        }

    }

    public final void checkRewardCollectedToday() {
        // The user id is appended to the URL as the last path segment instead of being sent in a
        // body.
        Request request = RequestFactory.getRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "isRewardCollectedToday/" + PrefManager.getInstance(Milera.getInstance()).getUserId(),
                (response, error) -> {
                    if (response != null) {
                        AppUtils.logDebug(TAG, response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The button is hidden only when "success" is true and "data" is
                            // present. For example, {"success":true} with no "data" takes the else
                            // branch and shows the button with the pop animation.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                // Throws if "data" is not a JSON object, and then the catch runs
                                // and the button's visibility is left as it was.
                                jsonObject.getJSONObject("data");
                                collectRewardsButton.setVisibility(View.INVISIBLE);
                            } else {
                                collectRewardsButton.setVisibility(View.VISIBLE);
                                collectRewardsButton.startAnimation(AnimationUtils.loadAnimation(CreditActivity.this, R.anim.pop_animation));
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(CreditActivity.class, e);
                            Log.e(TAG, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        final String message = AppUtils.volleyErrorToString(TAG, error);
                        Milera.getInstance().logError(CreditActivity.class, message);
                        Log.d(TAG, "onErrorResponse: " + message);
                    }
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Posts the user id to "getBalance" and, on a valid reply, stores the new balance and shows
     * it.
     */
    public final void updateUserBalance() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", prefManager.getUserId());
            Log.d(TAG, "updateUserBalance: " + jsonObject.toString());
            Request postJsonRequest = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "getBalance", jsonObject.toString(),
                    (response, error) -> {
                        if (response != null) {
                            AppUtils.logDebug(TAG, response);
                            try {
                                JSONObject jsonObject1 = new JSONObject(response);
                                if (jsonObject1.has("success") && jsonObject1.getBoolean("success") && jsonObject1.has("data")) {
                                    JSONObject dataObj = jsonObject1.getJSONObject("data");
                                    // The balance is applied only when the reply's user_id equals
                                    // the stored user id. A reply for any other id is dropped
                                    // without changing the stored or shown balance.
                                    if (dataObj.getString("user_id").equals(prefManager.getUserId())) {
                                        // Stored first, so onResume and later screens read the
                                        // same value. The text is then set from the stored value
                                        // and not from the reply.
                                        prefManager.setUserBalance(dataObj.getDouble("balance"));
                                        // The null check keeps the stored balance updated even
                                        // when the text view is not available.
                                        if (currentCreditText != null) currentCreditText
                                                .setText(String.format(Locale.ENGLISH, "%s", prefManager.getUserBalance()));
                                    }
                                }
                            } catch (JSONException e) {
                                Milera.getInstance().logException(CreditActivity.class, e);
                                Log.e(TAG, "onResponse: " + e.getMessage(), e);
                            }
                        } else if (error != null) {
                            final String message = AppUtils.volleyErrorToString(TAG, error);
                            Milera.getInstance().logError(CreditActivity.class, message);
                            Log.d(TAG, "onErrorResponse: " + message);
                        }
                    });
            postJsonRequest.setTag(TAG);
            requestQueue.add(postJsonRequest);
        } catch (JSONException e) {
            Milera.getInstance().logException(CreditActivity.class, e);
            Log.e(TAG, "updateUserBalance: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back key, and the item is still passed to the
        // superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored balance each time the screen resumes, so a balance stored while
        // another screen was in front shows up here.
        if (currentCreditText != null) currentCreditText
                .setText(String.format(Locale.ENGLISH, "%s", prefManager.getUserBalance()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so each visible period holds exactly one
        // registration for connectivity-change broadcasts.
        registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Runs on every start, so the collect button's visibility is decided again each time the
        // screen comes back into view.
        checkRewardCollectedToday();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(networkStateReceiver);
        // The same TAG is passed to setTag on every request this screen builds.
        requestQueue.cancelAll(TAG);
        // Volley does not deliver a cancelled request, so deliver never runs for it. Without this
        // reset, a collect cancelled here would leave the flag set and block every later tap.
        collectingReward = false;
    }

    // These receivers are created but never registered
    {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // Reads a response string from an intent extra and branches on the "type" extra in the
        // same way as the two reward callbacks above.
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String response = intent.getStringExtra("response");
                // Defaults to -1 when the extra is missing, which matches neither branch, so
                // nothing happens.
                final int rewardType = intent.getIntExtra("type", -1);
                Log.d(TAG, "onReceive: " + response);
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Type 1 uses the same rule as checkRewardCollectedToday for showing or
                        // hiding the button.
                        if (rewardType == 1) { // check reward collected
                            if (jsonObject.has("success") && jsonObject.getBoolean("success") && jsonObject.has("data")) {
                                jsonObject.getJSONObject("data");
                                collectRewardsButton.setVisibility(View.INVISIBLE);
                            } else {
                                collectRewardsButton.setVisibility(View.VISIBLE);
                                collectRewardsButton.startAnimation(AnimationUtils.loadAnimation(CreditActivity.this, R.anim.pop_animation));
                            }
                        } else if (rewardType == 2) { // collect reward
                            // Type 2 repeats the success handling of collectReward, but it does
                            // not touch the collectingReward flag.
                            if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
                                updateUserBalance();
                                collectRewardsButton.startAnimation(AnimationUtils.loadAnimation(CreditActivity.this, R.anim.fade_out));
                                collectRewardsButton.setVisibility(View.INVISIBLE);
                                Toast.makeText(CreditActivity.this, R.string.reward_collected, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        Milera.getInstance().logException(CreditActivity.class, e);
                        Log.e(TAG, "onReceive: " + e.getMessage(), e);
                    }
                }
            }
        };
    }

}
