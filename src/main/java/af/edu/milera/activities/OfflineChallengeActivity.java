/*
 * Runs a timed, question-by-question challenge against a recorded opponent. Questions come from
 * the launching intent's bundle, are sorted, and are shown one per page in a pager the user cannot
 * swipe, with a 20-second countdown per page. A java.util.Timer posts timerRunnable to the
 * main-thread handler every second; the runnable sends a tick broadcast that challengerReceiver
 * turns into countdown text and chart progress, and at zero it asks the current fragment to time
 * out. Each answer callback records both answer indexes in the shared ProgressState, updates
 * scores and bars, then after four seconds either advances the page or submits. Submission posts
 * JSON through Volley and rebroadcasts the outcome to resultReceiver, which opens the result
 * screen or offers a retry, then emits a finish event on the service socket.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;
import af.edu.milera.views.NonSwipeAbleViewPager;
import af.edu.milera.views.VerticalProgressBarNoText;
import af.edu.milera.views.percentagechartview.PercentageChartView;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.compat.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.fragments.ChallengeFragment;
import app.model.Badge2;
import app.model.Question;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.util.AppUtils;
import app.viewmodel.ProgressState;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for both fragment answer callbacks and pager page changes, so these two
 * events are what drive the countdown.
 */
public class OfflineChallengeActivity extends BaseLanguageActivity implements ChallengeFragment.OnAnswerSelectedListener, ViewPager.OnPageChangeListener {

    public static final String TAG = OfflineChallengeActivity.class.getSimpleName();
    /**
     * Holds the state every callback shares: the countdown, the answered, finished, submitting and
     * waiting flags, the recorded answers, and the exam data. It comes from ViewModelProvider, so
     * it survives configuration changes while the views are rebuilt.
     */
    public ProgressState viewModel;
    public NonSwipeAbleViewPager viewPager;
    public TextView challengerNameText, challengerScoreText, challengedNameText, challengedScoreText, timerText,
            questionCountText;
    public ImageView challengerImage, challengedImage;
    public QuestionPagerAdapter pagerAdapter;
    public VerticalProgressBarNoText challengerProgress, challengedProgress;

    public PercentageChartView chart;
    public PrefManager prefManager;

    /**
     * Assigned only in emitFinishChallenge, from the service's socket.
     */
    public io.socket.client.Socket socket;

    public ProgressDialog progressDialog;

    /**
     * Timer for countdown of seconds for each question.
     */
    public static Timer timer;

    public Snackbar snackbar;

    public RequestQueue requestQueue;
    public Milera app;
    /**
     * Replaced in onCreate with rounded-corner, non-caching options before any image is loaded.
     */
    public RequestOptions requestOptions = new RequestOptions();

    /**
     * Broadcaster for showing on a-circular-progress the seconds elapsing, and counting down on-screen number every second.
     */
    public Handler handler = new Handler();
    /**
     * Runs once per tick. The broadcast goes out before the decrement, so the screen shows the
     * value for the second about to pass: after onPageSelected sets 20, the first tick shows 20
     * and then stores 19. Twenty ticks later the tick shows a blank and the timeout branch runs.
     */
    public Runnable timerRunnable = () -> {

        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));

        // Once submission has begun, the next tick stops the timer, and examTime no longer grows.
        if (viewModel.isFinished) {
            stopTimer();
        }
        if (!viewModel.isFinished) {
            // examTime counts whole seconds across all pages and is later sent as exam_time and
            // shown on the result screen.
            viewModel.examTime++;

            if (viewModel.timeLeft > 0) {
                viewModel.timeLeft--;
            } else {
                // The answered check keeps a timeout from firing once onAnswerSelected has
                // recorded an answer for this page. The other checks skip ticks that arrive before
                // onCreate has filled in the data.
                if (viewModel.exam != null && viewModel.exam.getQuestions() != null && viewPager != null && pagerAdapter != null &&
                        viewModel.sourceExam != null && prefManager != null && !viewModel.answered) {
                    // The fragment on screen, which has the listener; getItem would build a new one.
                    ChallengeFragment challengeFragment = (ChallengeFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                    // The actual timeout handling belongs to the fragment; this activity only
                    // triggers it.
                    challengeFragment.onAnswerTimeout();
                }
            }
        }

    };

    /**
     * Receiver for timer ticks, updating the countdown text and chart.
     */
    public BroadcastReceiver challengerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An answered question and an expired countdown both clear the text and reset the
            // chart to 0.
            if (viewModel.answered) {
                timerText.setText("");
                chart.setProgress(0F, false);
            } else if (viewModel.timeLeft == 0) {
                timerText.setText("");
                chart.setProgress(0F, false);
            } else {
                timerText.setText(String.format(Locale.ENGLISH, "%d", viewModel.timeLeft));
                // Maps the 20-second window to elapsed percent: timeLeft 15 gives (20-15)*100/20 =
                // 25, and timeLeft 4 gives 80, which the listener from setupChart paints in the
                // incorrect colour because it is above 75.
                int percent = (int) ((20 - viewModel.timeLeft) * 100 / 20);
                chart.setProgress(percent, false);
            }
        }
    };

    /**
     * Re-runs the app's connection check on every connectivity broadcast while the activity is
     * started.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(OfflineChallengeActivity.this);
            Milera.getInstance().isNetworkConnected();
        }
    };

    /**
     * Receiver for network response of submitting challenge result.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("response");
            String error = intent.getStringExtra("error");
            boolean leftChallenge = intent.getBooleanExtra("leftChallenge", false);

            // The retry action calls submitExamResult with the same flag. That works because both
            // Volley listeners reset isSubmitting before broadcasting.
            if (error != null) {
                snackbar.setText(R.string.network_problem_try_again);
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, view -> submitExamResult(leftChallenge));
                snackbar.show();

            } else if (response != null) {
                try {

                    JSONObject jsonRoot = new JSONObject(response);
                    // getString throws if "message" is absent, which drops into the catch below
                    // and shows the retry snackbar, just as a false or missing "success" does.
                    String message = jsonRoot.getString("message");

                    if (jsonRoot.has("success") && jsonRoot.getBoolean("success")) {

                        int myTotalQuestions = viewModel.exam.getQuestions().size();
                        int oppTotalQuestions = viewModel.exam.getQuestions().size();

                        // A quit via the dialog skips the result screen and only tells the socket
                        // the challenge is over.
                        if (leftChallenge) {
                            emitFinishChallenge();
                        } else {

                            // Recounts from the recorded lists. An answer counts only when
                            // isEnabled, which onAnswerSelected sets to whether the chosen index
                            // matched the correct one; e.g. two correct answers worth 2 and 1 give
                            // 2 correct and a score of 3.
                            int myCorrectAnswers = 0, oppCorrectAnswers = 0;
                            double myScore = 0.0, oppScore = 0.0;
                            for (Badge2 myAnswer : viewModel.myAnswers) {
                                if (myAnswer.isEnabled()) {
                                    myScore += myAnswer.getScore();
                                    myCorrectAnswers++;
                                }
                            }
                            for (Badge2 oppAnswer : viewModel.opponentAnswers) {
                                if (oppAnswer.isEnabled()) {
                                    oppScore += oppAnswer.getScore();
                                    oppCorrectAnswers++;
                                }
                            }

                            Intent intentActivity = new Intent(OfflineChallengeActivity.this, ChallengeResultActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putParcelable("user", viewModel.sourceExam);
                            mBundle.putBoolean("isOpponentOnline", false);
                            mBundle.putInt("myTotalQuestions", myTotalQuestions);
                            mBundle.putInt("myCorrectAnswers", myCorrectAnswers);
                            mBundle.putDouble("myScore", myScore);
                            mBundle.putInt("oppTotalQuestions", oppTotalQuestions);
                            mBundle.putInt("oppCorrectAnswers", oppCorrectAnswers);
                            mBundle.putDouble("oppScore", oppScore);
                            // The isOfflineChallenge key carries the isFirstUser flag.
                            mBundle.putBoolean("isOfflineChallenge", viewModel.isFirstUser);
                            mBundle.putString("title", viewModel.exam.getTitle() == null ? getString(R.string.challenge) : viewModel.exam.getTitle());
                            // examTime is in seconds counted by timerRunnable; AppUtils formats it
                            // for display.
                            mBundle.putString("time", AppUtils.formatMinutesSeconds(viewModel.examTime));

                            intentActivity.putExtra("mBundle", mBundle);
                            startActivity(intentActivity);

                            emitFinishChallenge();
                        }

                        // Both success paths close this screen; the finish override also stops the
                        // countdown.
                        OfflineChallengeActivity.this.finish();
                        return;
                    } else {
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.retry, view -> submitExamResult(leftChallenge));
                        snackbar.show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onReceive: " + e.getMessage(), e);
                    snackbar.setText(R.string.network_problem_try_again);
                    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.retry, view -> submitExamResult(leftChallenge));
                    snackbar.show();
                }
            }

        }
    };

    /**
     * Sends "finish-challenge" with the user id and language over the service's socket. If the
     * service or its socket is missing, it shows a toast asking to restart the app instead.
     */
    public final void emitFinishChallenge() {
        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
            socket = MileraService.getInstance().getSocket();
            try {
                JSONObject json = new JSONObject();
                json.put("user_id", prefManager.getUserId());
                json.put("language", prefManager.getLanguageName());
                Log.d(TAG, "finish-challenge: call: " + json.toString());
                socket.emit("finish-challenge", json);
            } catch (JSONException e) {
                Milera.getInstance().logException(OfflineChallengeActivity.class, e);
                Log.e(TAG, "emitWelcome: " + e.getMessage(), e);
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any exception from dismissing is caught and dropped, so the Volley callbacks continue
     * regardless of the dialog's state.
     */
    public final void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Resets the countdown for the newly selected question.
     */
    @Override
    public void onPageSelected(int position) {
        // Every page gets a fresh 20 seconds. Clearing answered re-arms the timeout path in
        // timerRunnable, and the broadcast shows 20 before the first tick arrives.
        viewModel.timeLeft = 20;
        viewModel.answered = false;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        // Restarts the ticking with zero delay, replacing any timer left from the previous page.
        startTimer("onPageSelected");
    }

    @Override
    public void finish() {
        // Stops the countdown whenever the activity finishes, including onCreate's early exits,
        // where timer may still be null and stopTimer does nothing.
        super.finish();
        stopTimer();
    }

    /**
     * A callback for error/correct answer-selections from viewPager fragments.
     * Records selected answers, scrolls viewPager to next page.
     *
     * @param selectedAnswerIndex Index of given answer in regards to alertChoices/options[].
     */
    @Override
    public void onAnswerSelected(Question question, int selectedAnswerIndex, int opponentAnswerIndex) {

        // Stopped first, so no tick can fire a timeout while this answer is recorded and the next
        // page is pending.
        stopTimer();

        viewModel.answered = true;
        // answered plus timeLeft 0 make challengerReceiver clear the countdown text and chart.
        viewModel.timeLeft = 0;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));

        float myScore = 0f;
        float oppScore = 0f;
        // A question whose score is not positive counts as 1; e.g. a correct answer to a question
        // scored 0 adds 1 to the total. The last argument records correctness, which all totals
        // later read through isEnabled.
        viewModel.myAnswers.add(new Badge2(question.getId(), selectedAnswerIndex, question.getScore() > 0f ? question.getScore() : 1 , question.getCorrectChoiceIndex() == selectedAnswerIndex));
        viewModel.opponentAnswers.add(new Badge2(question.getId(), opponentAnswerIndex, question.getScore() > 0f ? question.getScore() : 1, question.getCorrectChoiceIndex() == opponentAnswerIndex));

        // Totals are rebuilt from the full lists on every answer rather than kept as running sums.
        for (Badge2 answer: viewModel.myAnswers) {
            if (answer.isEnabled()) {
                myScore += answer.getScore();
            }
        }
        for (Badge2 answer: viewModel.opponentAnswers) {
            if (answer.isEnabled()) {
                oppScore += answer.getScore();
            }
        }

        // The bars count correct answers; onCreate set their maximum to the question count.
        if (selectedAnswerIndex == question.getCorrectChoiceIndex())
            challengerProgress.setProgress(challengerProgress.getProgress() + 1);

        if (opponentAnswerIndex == question.getCorrectChoiceIndex())
            challengedProgress.setProgress(challengedProgress.getProgress() + 1);

        challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(myScore)));
        challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(oppScore)));

        // Keeps the answered page on screen for four seconds. With 5 questions, an answer on index
        // 3 moves to index 4 and shows "5/5", while an answer on index 4 fails 4 < 4 and submits.
        new Handler().postDelayed(() -> {
            if (viewPager.getCurrentItem() < pagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                questionCountText.setText(String.format(Locale.ENGLISH, "%d/%d", viewPager.getCurrentItem() + 1, pagerAdapter.getCount()));
            } else {
                submitExamResult(false);
            }
        }, 4000);

    }


    /**
     * "Yes" submits with leftChallenge true, so on success the result screen is skipped. "No" only
     * closes the dialog and leaves the countdown running.
     */
    public final void showQuitDialog() {
        final com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.quite_challenge))
                .setMessage(getString(R.string.cancel_challenge))
                .setPositiveButton(R.string.yes, (dialog, id) -> {
                    submitExamResult(true);
                })
                .setNegativeButton(R.string.no, (dialog, id) -> {
                    dialog.dismiss();
                });
        builder.show();
    }

    /**
     * Gives the chart a short animation and a two-colour gradient. Its listener recolours the
     * countdown text from the animated percent: up to 55 blue, up to 75 magenta, and above that
     * the incorrect colour.
     */
    public final void setupChart() {
        chart.setAnimationInterpolator(new AnticipateOvershootInterpolator());
        chart.setAnimationDuration(50);
        chart.setGradientColors(0, new int[]{
                getResources().getColor(R.color.incorrect1),
                getResources().getColor(R.color.blue_1),
        }, new float[]{0f, 70f}, 90);
        chart.setOnProgressChangeListener(animatedValue -> {

            int paint;

            if (animatedValue <= 55) {
                paint = getResources().getColor(R.color.blue_1);
            } else if (animatedValue <= 75) {
                paint = getResources().getColor(R.color.magenta);
            } else {
                paint = getResources().getColor(R.color.incorrect1);
            }

            timerText.setTextColor(paint);
        });
    }

    /**
     * Shows a non-cancellable progress dialog unless one is already showing.
     *
     * @param message Text message in progressBar.
     */
    public final void showProgress(String message) {
        // A dialog that is already showing is kept as it is, message included.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Starts new timer for timing of each question.
     */
    public void startTimer(String from) {
        // Cancelling first keeps at most one Timer ticking. TimerTask runs on the timer's own
        // background thread, so it only posts timerRunnable to the main-thread handler.
        stopTimer();
        Log.d(TAG, "startTimer: " + from);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(timerRunnable);
            }
        }, 0, 1000);
    }

    public void stopTimer() {

        if (timer != null) {
            // Drops a tick already queued on the handler, so nothing runs after the stop; nulling
            // the field lets the next stop call skip this block.
            handler.removeCallbacks(timerRunnable);
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Posts the exam result to the server and broadcasts the response.
     */
    public final void submitExamResult(boolean leftChallenge) {

        Log.d(TAG, "submitExamResult: leftChallenge: " + leftChallenge);

        // The isSubmitting guard blocks a second request while one is in flight, e.g. a quit
        // confirmed while the last answer is submitting. isFinished makes the next tick stop the
        // timer and keeps onResume from restarting it.
        if (!viewModel.isSubmitting) {
            viewModel.isSubmitting = true;
            viewModel.isFinished = true;

            // show progressBar only if app resources are loaded
            if (getResources() != null) {
                showProgress(getString(R.string.submitting_Result));
            }

            try {

                JSONObject params = new JSONObject();

                params.put("user_id", prefManager.getUserId());
                params.put("exam_id", viewModel.exam.getId());
                params.put("type", viewModel.exam.getType());
                // Marks the submission as an offline challenge for the server.
                params.put("offline", 1);

                JSONArray ja = new JSONArray();

                int correct = 0;
                double score = 0;

                // Totals include only correct answers; the next loop sends every recorded answer,
                // correct or not.
                for (Badge2 bElement : viewModel.myAnswers) {
                    if (bElement.isEnabled()) {
                        correct++;
                        score += bElement.getScore();
                    }
                }

                for (Badge2 bElement : viewModel.myAnswers) {

                    Log.d(TAG, "submitExamResult: QID: " + bElement.getName());

                    JSONObject objESQ = new JSONObject()
                            .put("question_id", bElement.getName())
                            .put("user_choice_index", bElement.getLevel())
                            .put("score", bElement.getScore());
                    Log.d(TAG, "submitExamResult: objESQ: " + objESQ.toString());

                    ja.put(objESQ);
                }
                params.put("total_correct", correct);
                // Uses the full question count, which exceeds the number of recorded answers when
                // the user quits early.
                params.put("total_question", viewModel.exam.getQuestions().size());
                params.put("total_score", score);
                params.put("exam_time", viewModel.examTime);
                params.put("questions", ja);

                Log.d(TAG, "submitExamResult: params: " + params.toString());

                // Both listeners reset isSubmitting and dismiss the dialog, then relay the outcome
                // in a broadcast limited to this package to resultReceiver, which decides what the
                // screen does next.
                final Request req1 = RequestFactory.postRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "examResult",
                        response -> {
                            viewModel.isSubmitting = false;
                            dismissProgress();
                            Log.d(TAG, "onResponse: " + response);

                            Intent intentReceiver = new Intent("af.edu.milera.ResponseReceiverExamResult");
                            intentReceiver.setPackage(getPackageName());
                            intentReceiver.putExtra("response", response);
                            intentReceiver.putExtra("leftChallenge", leftChallenge);
                            sendBroadcast(intentReceiver);

                        },
                        error -> {
                            viewModel.isSubmitting = false;
                            dismissProgress();

                            String errorSummary = AppUtils.volleyErrorToString(TAG, error);

                            Milera.getInstance().logError(OfflineChallengeActivity.class, AppUtils.volleyErrorToString(TAG, error));

                            Intent intentReceiver = new Intent("af.edu.milera.ResponseReceiverExamResult");
                            intentReceiver.setPackage(getPackageName());
                            intentReceiver.putExtra("error", errorSummary);
                            intentReceiver.putExtra("leftChallenge", leftChallenge);
                            sendBroadcast(intentReceiver);

                        }, params.toString());

                // Tagging lets the shared queue cancel this screen's requests as a group.
                req1.setTag(TAG);
                requestQueue.add(req1);

            } catch (JSONException e) {
                Milera.getInstance().logException(OfflineChallengeActivity.class, e);
                Log.e(TAG, "submitExamResult: " + e.getMessage(), e);
            }

        }
    }

    /**
     * Back never leaves directly; the user must confirm quitting, which submits the result first.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_challenge);

        viewModel = new ViewModelProvider(this).get(ProgressState.class);

        // Uses the request queue held by ImageCache instead of creating one for this screen.
        requestQueue = ImageCache.getInstance().getRequestQueue();

        prefManager = PrefManager.getInstance(this);
        app = Milera.getInstance();

        // Rounded 8 dp corners with disk and memory caching off, so avatars are fetched fresh on
        // every load.
        requestOptions = RequestOptions.bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(this, 8f))).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true);

        // The bundle must carry exam, user, questions and isFirstUser; otherwise the screen shows
        // a toast and closes.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null) {
            Bundle mBundle = getIntent().getBundleExtra("mBundle");
            if (mBundle.containsKey("exam") && mBundle.containsKey("user") &&
                    mBundle.containsKey("questions") && mBundle.containsKey("isFirstUser")) {

                viewModel.isFirstUser = mBundle.getBoolean("isFirstUser");

                // check if opponent data also exists in case of second user.
                if (!viewModel.isFirstUser) {
                    if (!mBundle.containsKey("examUser1") || !mBundle.containsKey("questionsUser1")) {
                        Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }

                    viewModel.examUser1 = mBundle.getParcelable("examUser1");
                    if (viewModel.examUser1 != null) {

                        viewModel.examUser1.setQuestions(mBundle.getParcelableArrayList("questionsUser1"));

                        if (viewModel.examUser1.getQuestions() != null) {
                            // Both question lists use the same descending id order, so position i
                            // in exam lines up with position i in examUser1. getItem relies on
                            // that pairing.
                            Collections.sort(viewModel.examUser1.getQuestions(), Question.BY_ID_DESCENDING);
                        }
                        if (viewModel.examUser1.getQuestions() != null)
                            for (Question q: viewModel.examUser1.getQuestions()) {
                                Log.d(TAG, String.format("Questions: id: %s, uIndex: %s", q.getId(), q.getUserChoiceIndex()));
                            }

                    }

                }

                viewModel.exam = mBundle.getParcelable("exam");
                if (viewModel.exam != null) {

                    viewModel.exam.setQuestions(mBundle.getParcelableArrayList("questions"));

                    if (viewModel.exam.getQuestions() != null) {
                        Collections.sort(viewModel.exam.getQuestions(), Question.BY_ID_DESCENDING);
                    }

                }

                // The "user" parcel decides in the layout code below which side shows the current
                // app user.
                viewModel.sourceExam = mBundle.getParcelable("user");

            } else {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        } else {
            Toast.makeText(app, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);
        questionCountText = findViewById(R.id.tvQuestionCount);
        challengerImage = findViewById(R.id.ivImageChallenger);
        challengerNameText = findViewById(R.id.tvNameChallenger);
        challengerScoreText = findViewById(R.id.tvScoreChallenger);
        challengedImage = findViewById(R.id.ivImageChallenged);
        challengedNameText = findViewById(R.id.tvNameChallenged);
        challengedScoreText = findViewById(R.id.tvScoreChallenged);
        timerText = findViewById(R.id.tvTimer);
        chart = findViewById(R.id.chart);
        viewPager = findViewById(R.id.pagerQuestions);
        challengerProgress = findViewById(R.id.vpbChallenger);
        challengedProgress = findViewById(R.id.vpbChallenged);

        setupChart();

        // the first user needs only the exam; the second user also needs the first user's exam and questions.
        if (viewModel.isFirstUser && viewModel.exam != null && viewModel.exam.getQuestions() != null && viewModel.sourceExam != null) {
            // valid first user data
        } else if (viewModel.isFirstUser || viewModel.exam == null || viewModel.exam.getQuestions() == null || viewModel.examUser1 == null ||
                viewModel.examUser1.getQuestions() == null || viewModel.sourceExam == null) {
            // Data is incomplete for this user's role, so the screen closes before the pager is
            // built.
            Toast.makeText(app, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With a limit of twice the page count, every page stays within the offscreen range, so no
        // question fragment is torn down as the pager advances.
        viewPager.setOffscreenPageLimit(viewModel.exam.getQuestions().size() * 2);
        viewPager.addOnPageChangeListener(this);

        // the user passed in the bundle is the current app user
        if (viewModel.sourceExam.getId().equals(prefManager.getUserId())) {

            // Keeps only the first word of a display name; e.g. "Ana Maria" becomes "Ana".
            String myName = prefManager.getUserDisplayName();
            myName = myName.contains(" ") ? myName.substring(0, myName.indexOf(" ")) : myName;

            String challengeName = viewModel.sourceExam.getDisplayName();
            challengeName = challengeName.contains(" ") ? challengeName.substring(0, challengeName.indexOf(" ")) : challengeName;

            com.bumptech.glide.Glide.with(this).load(prefManager.getUserImage()).apply(requestOptions).into(challengedImage);
            com.bumptech.glide.Glide.with(this).load(viewModel.sourceExam.getThumbUrl()).apply(requestOptions).into(challengerImage);

            challengedNameText.setText(myName);
            challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));

            challengerNameText.setText(challengeName);
            // The other participant's side is dimmed to half alpha, and the app user's own avatar
            // opens the quit dialog when tapped.
            challengerNameText.setAlpha(0.5f);
            challengerImage.setAlpha(0.5f);
            challengerScoreText.setAlpha(0.5f);
            challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));

            challengedImage.setOnClickListener(view -> showQuitDialog());

        } else {

            String challengeName = viewModel.sourceExam.getDisplayName();
            challengeName = challengeName.contains(" ") ? challengeName.substring(0, challengeName.indexOf(" ")) : challengeName;

            String myName = prefManager.getUserDisplayName();
            myName = myName.contains(" ") ? myName.substring(0, myName.indexOf(" ")) : myName;

            com.bumptech.glide.Glide.with(this).load(prefManager.getUserImage()).apply(requestOptions).into(challengerImage);
            com.bumptech.glide.Glide.with(this).load(viewModel.sourceExam.getThumbUrl()).apply(requestOptions).into(challengedImage);

            challengerNameText.setText(myName);
            challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));

            challengedNameText.setText(challengeName);
            challengedNameText.setAlpha(0.5f);
            challengedImage.setAlpha(0.5f);
            challengedScoreText.setAlpha(0.5f);
            challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));

            challengerImage.setOnClickListener(view -> showQuitDialog());

        }

        // Both bars fill by one per correct answer, up to the number of questions.
        challengerProgress.setMax(viewModel.exam.getQuestions().size());
        challengedProgress.setMax(viewModel.exam.getQuestions().size());
        questionCountText.setText(String.format(Locale.ENGLISH, "%d/%d", viewPager.getCurrentItem() + 1, pagerAdapter.getCount()));

        // Starts the first page after a two-second pause. While isWaiting is set, onResume does
        // not start the timer. If the screen is not resumed when the delay ends, only the state is
        // reset, and onResume starts the countdown because isWaiting is now false.
        if (viewPager.getCurrentItem() == 0) {
            new Handler().postDelayed(() -> {
                viewModel.isWaiting = false;
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    onPageSelected(viewPager.getCurrentItem());
                } else {
                    viewModel.timeLeft = 20;
                    viewModel.answered = false;
                }
            }, 2000);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown pauses while the screen is hidden. timeLeft stays in the view model, so
        // onResume continues from the same second.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // No restart once submission has begun, or before the initial two-second wait has ended.
        if (!viewModel.isFinished && !viewModel.isWaiting) {
            startTimer("onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The result and tick receivers are not exported, so only broadcasts from inside the app
        // reach them; all three receivers are unregistered in onStop.
        ContextCompat.registerReceiver(this, resultReceiver, new IntentFilter("af.edu.milera.ResponseReceiverExamResult"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, challengerReceiver, new IntentFilter("af.edu.milera.ReceiverUpdateTimer"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the reference so the next showProgress builds a new dialog.
        progressDialog = null;
        unregisterReceiver(resultReceiver);
        unregisterReceiver(challengerReceiver);
        unregisterReceiver(networkReceiver);
    }

    /**
     * Builds one ChallengeFragment per question, in the sorted order of the exam's questions.
     */
    public class QuestionPagerAdapter extends FragmentPagerAdapter {

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            // page behavior flag
            super(fragmentManager, 1);
        }

        @Override
        public int getCount() {
            // One page per question in the current user's exam.
            return viewModel.exam.getQuestions().size();
        }

        @Override
        public Fragment getItem(int position) {
            Question questionObj = viewModel.exam.getQuestions().get(position);

            Log.d(TAG, "getItem: QID: " + questionObj.getId());
            Log.d(TAG, "getItem: isFirstUser: " + viewModel.isFirstUser);

            // The first user gets no opponent question. The second user gets the first user's
            // question at the same position, which matches only because both lists were sorted the
            // same way in onCreate.
            return viewModel.isFirstUser ? ChallengeFragment.newInstance(questionObj, viewModel.sourceExam, viewModel.exam.getId(), null) :
                    ChallengeFragment.newInstance(questionObj, viewModel.sourceExam, viewModel.exam.getId(), viewModel.examUser1.getQuestions().get(position));
        }

    }

}
