/*
 * Keeps the challenger on a waiting screen after a challenge is sent, counting down from 45
 * seconds until the opponent starts the match or the wait runs out. A Timer ticks once a second on
 * the UI thread and reports each tick, and the timeout, as broadcasts limited to this package.
 * This same activity receives those broadcasts to refresh the timer text and to switch into
 * offline-challenge mode. Other receivers handle server messages relayed as broadcasts: a start
 * message aimed at this user launches the match, and a successful action-3 response closes the
 * screen. Receivers live from onStart to onStop, and the countdown runs only between onResume and
 * onPause.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.Exam;
import app.model.ExamNotification;
import app.model.UserProfile2;
import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import milera.ui.base.BaseLanguageActivity;

import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeWaitingForOpponentActivity extends BaseLanguageActivity implements View.OnClickListener {

    private static final String TAG = ChallengeWaitingForOpponentActivity.class.getSimpleName();
    private Button cancelButton;
    private Button acceptOfflineButton;
    private TextView challengerName;
    private TextView descriptionView;
    private TextView titleView;
    private TextView timerView;
    private ImageView challengerImage;
    /**
     * Guards sendChallengeRequest against re-entry; it is cleared before that method returns, and
     * it is saved and restored across recreation.
     */
    private boolean isCancelingRequest;
    /**
     * Set once the next screen is being launched, by either the start broadcast or the offline
     * accept button, so a second trigger cannot launch it twice.
     */
    private boolean isStarting;
    private boolean isOfflineChallenge;
    /**
     * Keeps onResume from restarting the countdown, and makes a pending tick stop the timer once
     * the match has begun.
     */
    private boolean isChallengeStarted;
    /**
     * Records whether the three waiting-mode receivers were registered in onStart.
     * isOfflineChallenge can turn true afterwards, so onStop checks this flag instead, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean waitingReceiversRegistered;
    private PrefManager prefManager;
    private Socket socket;
    private Timer countdownTimer;
    private TimerTask timerTask;
    private Exam exam;
    private UserProfile2 opponent;
    /**
     * Parses the JSON in the rsp extra, which may hold the notification under a data key or at the
     * top level. Only action 3 leads to anything: when success is true the screen closes. Actions
     * 1 and 2 are only logged, and a missing rsp or malformed JSON leaves the screen unchanged.
     */
    private BroadcastReceiver challengeResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            if (rsp != null) {
                try {
                    JSONObject responseData = new JSONObject(rsp);
                    ExamNotification examNotification;
                    if (responseData.has("data")) {
                        examNotification = ExamNotification.fromJson(responseData.getJSONObject("data"));
                    } else {
                        examNotification = ExamNotification.fromJson(responseData);
                    }

                    if (examNotification != null) {
                        switch (examNotification.getAction()) {
                            case 1:
                                AppUtils.logDebug(TAG, "Challenge is CHALLENGE_ACTION_SEND");
                                break;
                            case 2:
                                AppUtils.logDebug(TAG, "Challenge is CHALLENGE_ACTION_ACCEPT");
                                break;
                            case 3:
                                AppUtils.logDebug(TAG, "Challenge is CHALLENGE_ACTION_REJECT");
                                if (responseData.has("success") && responseData.getBoolean("success")) {
                                    finish();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeWaitingForOpponentActivity.class, e);
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Fired by the countdown when the wait runs out. It hides the timer, shows the offline wording
     * and the accept button, and sets isOfflineChallenge, so the cancel button then just closes
     * the screen and onResume no longer restarts the countdown.
     */
    private BroadcastReceiver offlineOptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            titleView.setText(R.string.offline_challenge);
            timerView.setVisibility(View.GONE);
            descriptionView.setText(R.string.continue_with_offline_challenge);
            acceptOfflineButton.setVisibility(View.VISIBLE);
            isOfflineChallenge = true;
        }
    };

    /**
     * Starts the match only when success is true, a data object is present and its to_user_id
     * equals the stored user id, so start messages for other users are ignored. A missing
     * from_user_id or to_user_id throws JSONException, which is logged, and nothing starts.
     */
    BroadcastReceiver startChallengeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            Log.d(TAG, "start-challenge: onReceive: response: " + rsp);
            if (rsp != null) {
                try {
                    JSONObject responseData = new JSONObject(rsp);
                    if (responseData.has("success") && responseData.getBoolean("success")) {
                        if (responseData.has("data")) {
                            JSONObject data = responseData.getJSONObject("data");
                            String fromUserId = data.getString("from_user_id");
                            String toUserId = data.getString("to_user_id");
                            Log.d(TAG, "start-challenge: onReceive: fromUserId: " + fromUserId);
                            Log.d(TAG, "start-challenge: onReceive: toUserId: + " + toUserId);
                            Log.d(TAG, "start-challenge: onReceive: getUserId: + " + prefManager.getUserId());

                            if (toUserId.equals(prefManager.getUserId())) {
                                if (!isStarting) {
                                    isStarting = true;
                                    isChallengeStarted = true;
                                    // Stopping the countdown before leaving means no further ticks
                                    // broadcast wait-time or offline events.
                                    stopCountdown();
                                    Milera.getInstance().broadcastStartMusic(R.raw.start_challenge);
                                    startChallengeScreen();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeWaitingForOpponentActivity.class, e);
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Seconds left in the wait. It starts at 45, drops by one per tick, and is kept across pause
     * and resume and, through onSaveInstanceState, across recreation.
     */
    private int remainingSeconds = 45;
    /**
     * Reads the remainingSeconds field, not an intent extra, so it shows whatever value the
     * sending tick left behind.
     */
    private BroadcastReceiver waitTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            timerView.setText(remainingSeconds + "");
        }
    };

    /**
     * Emits a challenge-request socket event built from the exam, the stored user profile and the
     * opponent, with action 3. That is the same action the response receiver treats as the signal
     * to close the screen once the server reports success. The event needs the service's socket;
     * without the socket, or without both opponent and exam, a toast is shown and nothing is sent.
     */
    private void sendChallengeRequest() {
        if (!isCancelingRequest) {
            isCancelingRequest = true;
            if (opponent != null && exam != null) {
                Log.d(TAG, "onClick: toUserId: " + opponent.getId());
                if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
                    socket = MileraService.getInstance().getSocket();
                    try {
                        Log.d(TAG, "Emitting...");
                        JSONObject params = new JSONObject();
                        params.put("exam_id", exam.getId());
                        params.put("title", exam.getTitle());
                        params.put("from_user_id", prefManager.getUserId());
                        params.put("from_user_display_name", prefManager.getUserDisplayName());
                        // A null profile image is sent as an empty string, so the key is always
                        // present in the payload.
                        params.put("from_user_thumburl", prefManager.getUserImage() == null ? "" : prefManager.getUserImage());
                        params.put("from_user_education", "");
                        params.put("to_user_id", opponent.getId());
                        params.put("to_user_display_name", opponent.getDisplayName());
                        params.put("action", 3);
                        params.put("language", prefManager.getLanguageName());
                        Log.d(TAG, String.format("%s: before emit params: %s", "challenge-request", params.toString()));
                        socket.emit("challenge-request", params);
                        socket.connect();
                    } catch (JSONException e) {
                        Milera.getInstance().logException(ChallengeWaitingForOpponentActivity.class, e);
                        Log.e(TAG, "onClick: " + e.getMessage(), e);
                    }
                } else {
                    Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(Milera.getInstance(), R.string.wait, Toast.LENGTH_SHORT).show();
            }
            // Reached on every path through this branch, including a JSONException, so a later tap
            // can send again.
            isCancelingRequest = false;
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_wait_a_request_is_already_sent, Toast.LENGTH_SHORT).show();
        }
    }

    private void showChallengerInfo() {
        if (opponent != null && exam != null) {
            // Glide loads the opponent's thumbnail cropped to a circle.
            Glide.with(this).load(opponent.getThumbUrl()).apply(RequestOptions.circleCropTransform()).into(challengerImage);
            challengerName.setText(opponent.getDisplayName());

            // Repeats the offline layout changes because the activity can be created already in
            // offline mode, from the launching bundle or from restored state, without the offline
            // broadcast ever firing.
            if (isOfflineChallenge) {
                titleView.setText(R.string.offline_challenge);
                timerView.setVisibility(View.GONE);
                descriptionView.setText(R.string.continue_with_offline_challenge);
                acceptOfflineButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Passes the exam, its questions and the opponent under mBundle to the match screen. In
     * offline mode it picks the offline screen and adds isFirstUser as true. Then it finishes this
     * activity so back navigation skips the waiting screen. exam must be non-null here, since its
     * questions are read.
     */
    private void startChallengeScreen() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("exam", exam);
        bundle.putParcelableArrayList("questions", exam.getQuestions());
        bundle.putParcelable("user", opponent);

        Intent intent;

        if (isOfflineChallenge) {
            intent = new Intent(this, OfflineChallengeActivity.class);
            bundle.putBoolean("isFirstUser", true);
        } else {
            intent = new Intent(this, ChallengeActivity.class);
        }

        intent.putExtra("mBundle", bundle);
        startActivity(intent);
        finish();
    }

    /**
     * Schedules a new Timer that fires at once and then every second; a new one is needed each
     * time because a cancelled Timer cannot be rescheduled. Each tick hops to the UI thread. Trace
     * from 45: the first tick at 0 s makes it 44, and after 44 ticks it reaches 1. The 45th tick,
     * about 44 s in, sees 1, stops the timer and broadcasts the offline option.
     */
    public void startCountdown() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (remainingSeconds > 1) {
                        remainingSeconds--;
                        if (isChallengeStarted) {
                            stopCountdown();
                        }
                    } else {
                        stopCountdown();
                        // setPackage limits delivery to this app's own receivers.
                        sendBroadcast(new Intent("SHOW_OFFLINE_CHALLENGE_OPTION").setPackage(getPackageName()));
                    }
                    // Sent on every tick, including the last, so the timer text is refreshed each
                    // second.
                    sendBroadcast(new Intent("CHALLENGE_WAIT_TIME_RECEIVER").setPackage(getPackageName()));
                });
            }
        };
        countdownTimer = new Timer();
        countdownTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * Registers on the Milera instance, the same object onStop unregisters from. On API 33 and
     * later the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps out.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Milera.getInstance().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            Milera.getInstance().registerReceiver(receiver, filter);
        }
    }

    /**
     * Can be called repeatedly or before any countdown has started: a null timer is skipped, and
     * cancel on an already cancelled Timer has no effect. purge drops the cancelled task from the
     * queue.
     */
    public void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancelChallenge:
                // In offline mode the cancel button just closes the screen; otherwise it sends the
                // challenge-request event.
                if (isOfflineChallenge) {
                    finish();
                } else {
                    sendChallengeRequest();
                }
                break;
            case R.id.btnAcceptOfflineChallenge:
                // Shares the isStarting guard with the start broadcast, so only one path launches
                // the match.
                if (!isStarting) {
                    isStarting = true;
                    isChallengeStarted = true;
                    Milera.getInstance().broadcastStartMusic(R.raw.start_challenge);
                    startChallengeScreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_waiting_for_opponent);
        // Needs the mBundle extra. The key check finishes the screen only when exam and user are
        // both absent.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle bundle = getIntent().getBundleExtra("mBundle");
            isOfflineChallenge = bundle.getBoolean("isOfflineChallenge", false);
            if (!bundle.containsKey("exam") && !bundle.containsKey("user")) {
                Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Restored state overrides the bundle's offline flag and restores the countdown, so a
            // recreated screen resumes where it stopped.
            if (savedInstanceState != null) {
                isCancelingRequest = savedInstanceState.getBoolean("isCancelingChallengeRequest");
                isOfflineChallenge = savedInstanceState.getBoolean("isOfflineChallenge");
                remainingSeconds = savedInstanceState.getInt("seconds");
            }

            opponent = bundle.getParcelable("user");
            exam = bundle.getParcelable("exam");
            prefManager = PrefManager.getInstance(this);

            cancelButton = (Button) findViewById(R.id.btnCancelChallenge);
            challengerImage = (ImageView) findViewById(R.id.ivChallengerImage);
            challengerName = (TextView) findViewById(R.id.tvChallengerName);
            descriptionView = (TextView) findViewById(R.id.tvCWFODescription);
            titleView = (TextView) findViewById(R.id.tvTitle);
            timerView = (TextView) findViewById(R.id.tvTimer);
            acceptOfflineButton = (Button) findViewById(R.id.btnAcceptOfflineChallenge);

            cancelButton.setOnClickListener(this);
            acceptOfflineButton.setOnClickListener(this);
            showChallengerInfo();
        } else {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In offline mode the timer has already been stopped, so there is nothing to pause.
        if (!isOfflineChallenge) {
            stopCountdown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting here continues from the current remainingSeconds, not from 45, since the
        // field keeps its value across pause.
        if (!isChallengeStarted && !isOfflineChallenge) {
            startCountdown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putBoolean("isCancelingChallengeRequest", isCancelingRequest);
        outState.putBoolean("isOfflineChallenge", isOfflineChallenge);
        outState.putInt("seconds", remainingSeconds);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The start receiver is registered in both modes, so a start message for this user is
        // still handled after the screen has switched to offline.
        registerAppReceiver(startChallengeReceiver, "af.edu.milera.ReceiverStartChallenge");
        if (!isOfflineChallenge) {
            registerAppReceiver(challengeResponseReceiver, "af.edu.milera.ReceiverChallengeRequest");
            registerAppReceiver(offlineOptionReceiver, "SHOW_OFFLINE_CHALLENGE_OPTION");
            registerAppReceiver(waitTimeReceiver, "CHALLENGE_WAIT_TIME_RECEIVER");
            waitingReceiversRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Milera.getInstance().unregisterReceiver(startChallengeReceiver);
        // the challenge may have switched to offline mode while these were registered
        if (waitingReceiversRegistered) {
            Milera.getInstance().unregisterReceiver(challengeResponseReceiver);
            Milera.getInstance().unregisterReceiver(offlineOptionReceiver);
            Milera.getInstance().unregisterReceiver(waitTimeReceiver);
            waitingReceiversRegistered = false;
        }
    }

}
