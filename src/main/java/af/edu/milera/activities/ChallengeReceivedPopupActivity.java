/*
 * Shows an incoming challenge from another user and lets this user accept or reject it. The popup
 * also closes itself on a rejection notice, a hide broadcast or a timeout. onCreate reads the
 * ExamNotification from the "mBundle" extra, fills in the sender's picture, name and title, and
 * wires the two buttons. Rejecting emits a "challenge-request" socket event with action 3 and
 * closes the popup. Accepting posts to getExamQuestions, keeps the parsed Exam in the SlotState
 * view model, then posts to startChallenge and opens ChallengeActivity when the reply names this
 * user. The view model's waitingForResponse flag blocks repeated accepts across both requests, and
 * its slotIndex counter drives the timeout; receivers live between onStart and onStop, the timer
 * between onResume and onPause.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import milera.ui.base.BaseLanguageActivity;
import app.model.Exam;
import app.model.ExamNotification;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.SlotState;

import androidx.lifecycle.ViewModelProvider;

import java.util.Timer;
import java.util.TimerTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.client.Socket;

/*
 * Popup shown when a challenge is received; the user can accept or reject it.
 */
public class ChallengeReceivedPopupActivity extends BaseLanguageActivity implements View.OnClickListener {
    /**
     * Besides logging, TAG labels every Volley request queued here, so onDestroy can cancel them
     * all with one cancelAll call.
     */
    public static final String TAG = ChallengeReceivedPopupActivity.class.getSimpleName();
    public ImageView challengedImage;
    public TextView challengedName;
    public TextView titleView;

    /**
     * Read in onCreate from the "challenge" bundle entry. bindChallengeViews, the reject path and
     * fetchExamQuestions check it for null, while startChallengeActivity and sendStartChallenge
     * use it directly.
     */
    public ExamNotification challenge;
    public PrefManager prefManager;

    /**
     * Obtained through ViewModelProvider, so waitingForResponse, exam and slotIndex survive a
     * configuration change; the timeout count resumes instead of restarting.
     */
    public SlotState viewModel;

    /**
     * Shared queue taken from ImageCache; both API calls are added to it.
     */
    public RequestQueue requestQueue;

    /**
     * A new Timer is created on every resume and cancelled on every pause.
     */
    public Timer timer;
    public TimerTask timerTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_received_popup);

        // Without a non-null "mBundle" extra, or without a "challenge" key inside it, the popup
        // shows a network-problem toast and finishes before any field is set. Because finish()
        // runs inside onCreate, Android skips onStart and onResume, so the receivers and the timer
        // never start.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Intent intent = getIntent();
            Bundle mBundle = intent.getBundleExtra("mBundle");

            assert mBundle != null;
            if (!mBundle.containsKey("challenge")) {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }

            challenge = (ExamNotification) mBundle.getParcelable("challenge");

            prefManager = PrefManager.getInstance(this);
            requestQueue = ImageCache.getInstance().getRequestQueue();
            viewModel = new ViewModelProvider(this).get(SlotState.class);
            // The reject path later reads its socket from MileraService.getInstance(), so the
            // service is started here.
            Milera.getInstance().startMileraService();

            Button acceptBtn = findViewById(R.id.btnAcceptChallenge);
            Button cancelButton = findViewById(R.id.btnCancelChallenge);
            challengedImage = findViewById(R.id.ivChallengedImage);
            challengedName = findViewById(R.id.tvChallengedName);
            titleView = findViewById(R.id.tvTitle);

            acceptBtn.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // Views must be looked up before binding, since bindChallengeViews writes into them.
            bindChallengeViews();
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both receivers are registered on the application context, so onStop must unregister them
        // from that same context. The hide action matches the broadcast the timer sends.
        Milera.getInstance().registerReceiver(challengeResponseReceiver,
                new IntentFilter("af.edu.milera.ReceiverChallengeRequest"));
        Milera.getInstance().registerReceiver(challengeHideReceiver, new IntentFilter("HIDE_CHALLENGE_POP_UP"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Milera.getInstance().unregisterReceiver(challengeResponseReceiver);
        Milera.getInstance().unregisterReceiver(challengeHideReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On recreation, pending exam and start requests are dropped with this instance; the flag
        // is cleared so the recreated popup can accept again.
        if (isChangingConfigurations()) {
            if (requestQueue != null) {
                requestQueue.cancelAll(TAG);
            }
            if (viewModel != null) {
                viewModel.waitingForResponse = false;
            }
        }
    }

    /**
     * Loads the sender's thumbnail cropped to a circle; Glide.with(this) ties the load to this
     * activity's lifecycle. It then sets the sender's name and the challenge title.
     */
    public final void bindChallengeViews() {
        if (challenge != null) {
            Glide.with(this)
                    .load(challenge.getFromUser().getThumbUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(challengedImage);
            challengedName.setText(challenge.getFromUser().getDisplayName());
            titleView.setText(challenge.getTitle());
        }
    }

    @Override
    public void onClick(View view) {
        // The reject case always returns after finishing. The accept case is last, so it needs no
        // break.
        switch (view.getId()) {
            case R.id.btnCancelChallenge:
                if (challenge != null) {
                    Log.d(TAG, "onClick: toUserId: " + challenge.getFromUser().getId());

                    // The rejection is emitted only when both the service and its socket exist;
                    // otherwise the popup just closes and no notice is sent.
                    if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
                        Socket socket = MileraService.getInstance().getSocket();
                        try {
                            Log.d(TAG, "Emitting...");
                            // The payload copies the notification's exam and sender fields and
                            // adds this user as the to-user; action 3 marks a rejection, per the
                            // code list below.
                            JSONObject params = new JSONObject();
                            params.put("exam_id", challenge.getExamId());
                            params.put("title", challenge.getTitle());

                            params.put("from_user_id", challenge.getFromUser().getId());
                            params.put("from_user_display_name", challenge.getFromUser().getDisplayName());
                            params.put("from_user_thumburl", challenge.getFromUser().getThumbUrl());
                            params.put("from_user_education", challenge.getFromUser().getEducation());

                            params.put("to_user_id", prefManager.getUserId());
                            params.put("to_user_display_name", prefManager.getUserDisplayName());
                            params.put("action", 3);
                            /*
                            1: challenge request sent
                            2: challenge accepted
                            3: challenge rejected
                             */
                            params.put("language", prefManager.getLanguageName());
                            Log.d(TAG, String.format("%s: before emit params: %s",
                                    "challenge-request", params.toString()));
                            socket.emit("challenge-request", params);
                            socket.connect();
                        } catch (JSONException e) {
                            Milera.getInstance().logException(ChallengeReceivedPopupActivity.class, e);
                            Log.e(TAG, "onClick: " + e.getMessage(), e);
                        }
                    }
                }

                // Reached even when the emit was skipped or JSON building failed, so a reject tap
                // always closes the popup.
                this.finish();
                return;
            case R.id.btnAcceptChallenge:
                fetchExamQuestions();
        }
    }

    /**
     * Starts the accept chain. The flag is set before the request and cleared on every failed
     * reply of this request; on success it stays set until sendStartChallenge gets its reply.
     * Example: a double tap sets the flag on the first tap, so the second tap sees true and only
     * shows the "wait" toast. A null challenge gives the same toast.
     */
    public final void fetchExamQuestions() {
        if (challenge != null && !viewModel.waitingForResponse) {
            viewModel.waitingForResponse = true;
            Log.d(TAG, "onClick: toUserId: " + challenge.getFromUser().getId());
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("exam_id", challenge.getExamId());
                // user_id is the notification's to-user id, whereas sendStartChallenge takes this
                // user's id from prefManager.
                jObj.put("user_id", challenge.getToUserId());

                String Api = PrefManager.getInstance(Milera.getInstance()).getApi();
                String END_POINT = "getExamQuestions";
                // The stored API base and the endpoint name are joined with no separator added.
                Request request = RequestFactory.postJsonRequest(Api + END_POINT, jObj.toString(),
                        (response, error) -> {
                            if (response != null) {
                                Log.d(TAG, "onResponse: " + response);
                                // org.json rejects raw line breaks inside string values, so they
                                // are stripped before parsing.
                                String fixedResponse = response.replace("\n", "");
                                try {
                                    JSONObject parser = new JSONObject(fixedResponse);
                                    if (parser.has("success") &&
                                            parser.getBoolean("success") &&
                                            parser.has("data")) {
                                        JSONObject data = parser.getJSONObject("data");
                                        // The exam is kept in the view model because
                                        // startChallengeActivity reads it from there. A
                                        // JSONException thrown while sendStartChallenge builds its
                                        // payload lands in the catch below and clears the flag.
                                        viewModel.exam = Exam.parseFull(data);
                                        sendStartChallenge(challenge);
                                    } else {
                                        viewModel.waitingForResponse = false;
                                    }
                                } catch (JSONException e) {
                                    viewModel.waitingForResponse = false;
                                    Milera.getInstance().logException(ChallengeReceivedPopupActivity.class, e);
                                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                                }
                            } else if (error != null) {
                                Milera.getInstance().logError(ChallengeReceivedPopupActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
                                viewModel.waitingForResponse = false;
                            }
                        });
                request.setTag(TAG);
                requestQueue.add(request);
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeReceivedPopupActivity.class, e);
                Log.e(TAG, "onClick: " + e.getMessage(), e);
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.wait, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Packs the exam, its questions and the sender into an "mBundle" extra for ChallengeActivity.
     * It then finishes so Back does not return to the popup. It needs viewModel.exam to be set,
     * which only the successful getExamQuestions reply does.
     */
    public final void startChallengeActivity() {
        Intent intent = new Intent(this, ChallengeActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putParcelable("exam", viewModel.exam);
        mBundle.putParcelableArrayList("questions", viewModel.exam.getQuestions());
        mBundle.putParcelable("user", challenge.getFromUser());
        intent.putExtra("mBundle", mBundle);
        startActivity(intent);
        finish();
    }

    /**
     * Parses the "rsp" string extra. Only action 3 closes the popup, and it does so without
     * comparing the notice's exam or users to this challenge. Actions 1 and 2 are only logged, and
     * other values are ignored.
     */
    public BroadcastReceiver challengeResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("rsp");
            Log.d(TAG, "onReceive: " + msg);
            if (msg != null) {
                try {
                    JSONObject parser = new JSONObject(msg);
                    if (parser.has("success") && parser.getBoolean("success")) {
                        if (parser.has("data")) {
                            JSONObject data = parser.getJSONObject("data");
                            ExamNotification examNotification = ExamNotification.fromJson(data);
                            if (examNotification != null) {
                                switch (examNotification.getAction()) {
                                    case 1:
                                        AppUtils.logDebug(TAG, "Challenge sent, Why I receive this? ");
                                        break;
                                    case 2:
                                        AppUtils.logDebug(TAG, "Challenge is accepted");
                                        break;
                                    case 3:
                                        finish();
                                        AppUtils.logDebug(TAG, "Challenge is rejected");
                                        break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeReceivedPopupActivity.class, e);
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Any "HIDE_CHALLENGE_POP_UP" broadcast closes the popup, including the one the timer sends on
     * timeout.
     */
    public BroadcastReceiver challengeHideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Reports the accepted challenge, with this user as from_user_id and the original sender as
     * to_user_id. The flag is cleared as soon as any reply or error arrives. An error is only
     * logged, so the user can tap accept again.
     */
    public final void sendStartChallenge(ExamNotification examNotification) throws JSONException {
        JSONObject parameters = new JSONObject();
        parameters.put("exam_id", examNotification.getExamId());
        parameters.put("from_user_id", prefManager.getUserId());
        parameters.put("to_user_id", examNotification.getFromUser().getId());

        String Api = PrefManager.getInstance(Milera.getInstance()).getApi();
        String END_POINT = "startChallenge";
        Request request = RequestFactory.postJsonRequest(Api + END_POINT,
                parameters.toString(),
                (response, error) -> {
                    viewModel.waitingForResponse = false;
                    if (response != null) {
                        Log.d(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("success") &&
                                    jsonResponse.getBoolean("success") &&
                                    jsonResponse.has("data")) {
                                JSONObject data = jsonResponse.getJSONObject("data");
                                // The challenge screen opens only when the returned from_user_id
                                // equals this user's id. A missing key throws JSONException, which
                                // is caught below, and the popup stays open.
                                if (data.getString("from_user_id").equals(prefManager.getUserId())) {
                                    Milera.getInstance().broadcastStartMusic(R.raw.start_challenge);
                                    startChallengeActivity();
                                }
                            }
                        } catch (JSONException e) {
                            Milera.getInstance().logException(ChallengeReceivedPopupActivity.class, e);
                            Log.e(TAG, "onReceive: " + e.getMessage(), e);
                        }
                    } else if (error != null) {
                        String message = AppUtils.volleyErrorToString(TAG, error);
                        Log.d(TAG, "startChallengeApi: " + message);
                    }
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    // Ticks once per second; after more than 30 ticks the popup is hidden.
    public void startTimer() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the counter update and the
                // broadcast are posted to the UI thread.
                runOnUiThread(() -> {
                    // With period 1000 and no initial delay, a slotIndex starting at 0 rises on
                    // ticks at 0 through 30 s to reach 31. The tick at 31 s then takes the else
                    // branch and hides the popup.
                    if (viewModel.slotIndex <= 30) {
                        viewModel.slotIndex++;
                    } else {
                        stopTimer();
                        // Sent from the activity, and received by challengeHideReceiver, which is
                        // registered during onStart–onStop; that window encloses the resume–pause
                        // window when the timer runs.
                        sendBroadcast(new Intent("HIDE_CHALLENGE_POP_UP"));
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(timerTask, 0, 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            // cancel stops future ticks and purge drops the cancelled task. A tick already posted
            // to the UI thread can still run once.
            timer.cancel();
            timer.purge();
        }
    }
}
