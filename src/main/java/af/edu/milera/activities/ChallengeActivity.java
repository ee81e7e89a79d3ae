/*
 * Runs a timed two-player quiz challenge. Questions from the launching intent's bundle are sorted
 * and shown one per page in a pager that cannot be swiped, and each page starts a 20-second
 * countdown. A java.util.Timer posts timerTask to the main-thread Handler once a second. timerTask
 * broadcasts an update that timerReceiver draws, and at zero it sends either a local timeout
 * broadcast or a socket "challenge-question-check" with choice -1. When the question fragment
 * reports both choices through onAnswerSelected, scores are recomputed and the pager moves on, or
 * submitExamResult posts the results. Shared state lives in the QuizSettingsState view model, and
 * the receivers registered in onStart react to the other player leaving, going offline or losing
 * the network.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import milera.ui.base.BaseLanguageActivity;
import app.fragments.ChallengeFragment2;
import app.util.AppUtils;
import app.model.Badge2;
import app.model.Question;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;
import app.viewmodel.QuizSettingsState;
import af.edu.milera.views.NonSwipeAbleViewPager;
import af.edu.milera.views.VerticalProgressBarNoText;
import af.edu.milera.views.percentagechartview.PercentageChartView;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import androidx.lifecycle.ViewModelProvider;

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

public class ChallengeActivity extends BaseLanguageActivity implements ChallengeFragment2.OnAnswerSelectedListener, ViewPager.OnPageChangeListener {

    /**
     * Used as the log tag and also as the Volley request tag in submitExamResult.
     */
    public static final String TAG = ChallengeActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity; startTimer always cancels
     * whatever is stored here before scheduling a new one.
     */
    public static Timer timer;
    public RequestQueue requestQueue;
    public io.socket.client.Socket socket;
    public PrefManager prefManager;
    public ProgressDialog progressDialog;
    /**
     * Holds all challenge state (exam, the "user" from the launch bundle in section, both answer
     * lists, countdown and flags); being a ViewModel it outlives configuration changes, which
     * onCreate relies on when it keeps an existing exam.
     */
    public QuizSettingsState viewModel;
    /**
     * Replaced in initViews by options with rounded corners and no caching.
     */
    public RequestOptions requestOptions = new RequestOptions();
    public Snackbar snackbar;
    public ImageView challengerImageView;
    public TextView challengerNameView;
    public TextView challengerScoreView;
    public ImageView challengedImageView;
    public TextView challengedNameView;
    public TextView challengedScoreView;
    public QuestionsPagerAdapter questionsAdapter;
    public Milera mileraApp;
    public TextView questionCountView;
    public TextView timerView;
    public PercentageChartView chart;
    public NonSwipeAbleViewPager questionPager;

    /**
     * Draws the countdown from viewModel.secondsLeft; the chart shows the elapsed share of 20
     * seconds, e.g. secondsLeft 15 gives progress 5 and 5 * 100 / 20 = 25 percent, while 0 clears
     * the text and resets the chart to 0 rather than 100.
     */
    public BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (viewModel.secondsLeft == 0) {
                timerView.setText("");
                chart.setProgress(0, false);
            } else {
                timerView.setText(String.format(Locale.ENGLISH, "%d", viewModel.secondsLeft));
                // The 20 must match the value onPageSelected puts into secondsLeft, or the
                // percentage would leave the 0..100 range.
                int progress = (int) (20 - viewModel.secondsLeft);
                chart.setProgress(progress * 100 / 20, false);
            }
        }
    };

    public VerticalProgressBarNoText challengerProgressBar;
    public VerticalProgressBarNoText challengedProgressBar;


    /**
     * Acts only when the "rsp" JSON has success true, data.to_user_id equals the current user's id
     * and data.user_id equals the id of viewModel.section; then it marks the opponent as gone,
     * shows an alert and re-broadcasts the flag.
     */
    public BroadcastReceiver challengeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            Log.d(TAG, "challengeFinishedReceiver: onReceive: " + rsp);
            try {
                JSONObject objReceived = new JSONObject(rsp);
                if (objReceived.has("success") && objReceived.getBoolean("success")) {
                    if (objReceived.has("data")) {
                        JSONObject objData = objReceived.getJSONObject("data");
                        if (objData.has("to_user_id") && objData.getString("to_user_id").equals(prefManager.getUserId())) {
                            if (viewModel.section != null && viewModel.section.getId().equals(objData.get("user_id"))) {
                                viewModel.oppLeftChallenge = true;
                                de.keyboardsurfer.android.widget.crouton.Crouton.makeText(ChallengeActivity.this,
                                        getString(R.string.opp_left_challenge),
                                        de.keyboardsurfer.android.widget.crouton.Style.ALERT)
                                        .show();
                                // Re-announces the flag as an extra on a separate action so other
                                // receivers of that action learn the opponent has left.
                                Intent i = new Intent("af.edu.milera.ReceiverOppLeftChallenge");
                                i.putExtra("oppLeftChallenge", viewModel.oppLeftChallenge);
                                sendBroadcast(i);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivity.class, e);
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }
        }
    };

    /**
     * Watches presence events for viewModel.section; updates are applied only while oppOnline is
     * true, so here the flag can go from true to false but is never set back to true.
     */
    public BroadcastReceiver userStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            Log.d(TAG, "onReceive: " + rsp);
            // A missing extra ends handling before parsing.
            if (rsp == null) return;
            try {
                JSONObject objReceived = new JSONObject(rsp);
                if (objReceived.has("user_id") && viewModel.section.getId().equals(objReceived.getString("user_id"))) {
                    if (viewModel.oppOnline) {
                        Log.d(TAG, "onReceive: " + objReceived.getString("user_id") + " status has changed: " + objReceived.getBoolean("online"));
                        viewModel.oppOnline = objReceived.getBoolean("online");
                        // Alert and broadcast happen only on the transition to offline, once per
                        // challenge given the gate above.
                        if (!viewModel.oppOnline) {
                            de.keyboardsurfer.android.widget.crouton.Crouton.makeText(ChallengeActivity.this,
                                    getString(R.string.opp_gone_offline),
                                    de.keyboardsurfer.android.widget.crouton.Style.ALERT)
                                    .show();
                            sendBroadcast(new Intent("af.edu.milera.ReceiverOpponentOffline"));
                        }
                    }
                }
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivity.class, e);
                Log.e(TAG, "onReceive: " + e.getMessage(), e);
            }
        }
    };

    /**
     * On losing connectivity it stops the countdown and shows a dialog that cannot be cancelled;
     * its button closes the activity without submitting any result.
     */
    public BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(ChallengeActivity.this);
            if (!Milera.getInstance().isNetworkConnected()) {
                // networkLost is set here and never cleared in this class, so repeated
                // connectivity broadcasts show the dialog at most once.
                if (!viewModel.networkLost) {
                    viewModel.networkLost = true;
                    stopTimer();
                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ChallengeActivity.this);
                    builder
                            .setTitle(R.string.net_problem)
                            .setMessage(R.string.connectivity_problem_challenge_cancel)
                            .setPositiveButton(R.string.close, (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            })
                            .setCancelable(false)
                            .show();
                }
            }
        }
    };

    /**
     * Sends "finish-challenge" over the service socket; to_user_id (the id of viewModel.section)
     * is included only when the user quit, so the other side's challengeFinishedReceiver can match
     * it. Without a service or socket, nothing is sent and a toast asks for a restart.
     */
    public final void emitFinishChallenge(boolean leftChallenge) {
        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
            socket = MileraService.getInstance().getSocket();
            try {
                JSONObject objFinishChallenge = new JSONObject();
                objFinishChallenge.put("user_id", prefManager.getUserId());
                if (leftChallenge) {
                    objFinishChallenge.put("to_user_id", viewModel.section.getId());
                }
                objFinishChallenge.put("language", prefManager.getLanguageName());
                Log.d(TAG, "finish-challenge: call: " + objFinishChallenge.toString());
                socket.emit("finish-challenge", objFinishChallenge);
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivity.class, e);
                Log.e(TAG, "emitWelcome: " + e.getMessage(), e);
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Exceptions from dismissing are swallowed, so a network callback that arrives after the
     * window is gone cannot crash the screen.
     */
    public final void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Created on the thread that builds the activity (the main thread), so timerTask runs on the
     * UI thread even though java.util.Timer fires on its own thread.
     */
    public Handler handler = new Handler();
    /**
     * One tick: broadcast first so the display shows the value before it is decremented, then
     * count. Starting at 20, tick 1 shows 20 and leaves 19, tick 20 shows 1 and leaves 0, and tick
     * 21 (about 20 s after start) shows blank and handles the timeout.
     */
    public Runnable timerTask = () -> {
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        // Pausing is applied lazily: the next tick cancels the Timer and returns without counting
        // elapsed time.
        if (viewModel.timerPaused) {
            stopTimer();
        }
        if (viewModel.timerPaused) return;
        // elapsedTime grows on every unpaused tick, including ticks after a page has timed out; it
        // becomes exam_time and the displayed time in submitExamResult.
        viewModel.elapsedTime++;
        if (viewModel.secondsLeft > 0) {
            viewModel.secondsLeft -= 1;
        } else {
            // timeoutHandled makes the timeout branch run once per page; onPageSelected resets it
            // to false.
            if (viewModel.exam != null &&
                    viewModel.exam.getQuestions() != null && questionPager != null &&
                    viewModel.section != null && prefManager != null && !viewModel.timeoutHandled) {
                viewModel.timeoutHandled = true;
                // If the page is already marked timed out, only a local broadcast with the current
                // question's id is sent and nothing goes over the socket.
                if (viewModel.questionTimedOut) {
                    Intent intent = new Intent("af.edu.milera.ReceiverTimeOut");
                    intent.putExtra("timeout", true);
                    intent.putExtra("question_id", viewModel.exam.getQuestions()
                            .get(questionPager.getCurrentItem()).getId());
                    sendBroadcast(intent);
                    return;
                }
                // If the socket is unavailable, nothing is sent and, because timeoutHandled is
                // already true, there is no retry on this page.
                if (MileraService.getInstance() == null || MileraService.getInstance().getSocket() == null)
                    return;
                socket = MileraService.getInstance().getSocket();
                try {
                    JSONObject objAnswerSubmitted = new JSONObject();
                    objAnswerSubmitted.put("to_user_id", viewModel.section.getId());
                    objAnswerSubmitted.put("question_id", viewModel.exam.getQuestions().get(questionPager.getCurrentItem()).getId());
                    objAnswerSubmitted.put("from_user_id", prefManager.getUserId());
                    objAnswerSubmitted.put("exam_id", viewModel.exam.getId());
                    // A choice index of -1 reports that no answer was picked before time ran out.
                    objAnswerSubmitted.put("user_choice_index", -1);
                    objAnswerSubmitted.put("oppLeftChallenge", viewModel.oppLeftChallenge);
                    objAnswerSubmitted.put("language", prefManager.getLanguageName());
                    Log.d(TAG, "challenge-question-check: onAnswerSelected: beforeEmitting: ");
                    // Set before emitting, so any later timeout on this page takes the
                    // local-broadcast branch above.
                    viewModel.questionTimedOut = true;
                    socket.emit("challenge-question-check", objAnswerSubmitted);
                    socket.connect();
                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeActivity.class, e);
                    Log.e(TAG, "run: " + e.getMessage(), e);
                }
            }
        }
    };

    /**
     * Called by the question fragment with both players' choices. It stops the countdown, shows 0
     * at once, and records one badge per player, using score 1 when the question's score is 0 or
     * below. answers gets the first choice and wrongAnswers the second.
     */
    @Override
    public void onAnswerSelected(Question question, int challengerAnswer, int challengedAnswer) {
        stopTimer();
        viewModel.questionTimedOut = true;
        viewModel.secondsLeft = 0;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        viewModel.answers.add(new Badge2(question.getId(), challengerAnswer, question.getScore() > 0 ? question.getScore() : 1, question.getCorrectChoiceIndex() == challengerAnswer));
        viewModel.wrongAnswers.add(new Badge2(question.getId(), challengedAnswer, question.getScore() > 0 ? question.getScore() : 1, question.getCorrectChoiceIndex() == challengedAnswer));

        // Totals are rebuilt from scratch on every answer by summing getScore of badges whose
        // isEnabled is true. Each score is cast to int before it is added, so 1.5 contributes 1.
        // Example: two enabled badges scoring 2 and 1 give 3.
        viewModel.challengerScore = 0;
        viewModel.challengedScore = 0;
        for (Badge2 answer : viewModel.answers) {
            if (answer.isEnabled())
                viewModel.challengerScore += (int) answer.getScore();
        }
        for (Badge2 answer : viewModel.wrongAnswers) {
            if (answer.isEnabled())
                viewModel.challengedScore += (int) answer.getScore();
        }
        // Each bar moves up by one for a correct choice; its maximum was set to the question count
        // in onCreate.
        if (challengerAnswer == question.getCorrectChoiceIndex()) {
            challengerProgressBar.setProgress(challengerProgressBar.getProgress() + 1);
        }
        if (challengedAnswer == question.getCorrectChoiceIndex()) {
            challengedProgressBar.setProgress(challengedProgressBar.getProgress() + 1);
        }
        challengerScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(viewModel.challengerScore)));
        challengedScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(viewModel.challengedScore)));
        // After 3000 ms the pager moves to the next question, and that selection restarts the
        // countdown through onPageSelected. On the last question the results are submitted as a
        // normal finish (leftChallenge false).
        new Handler().postDelayed(() -> {
            if (questionPager.getCurrentItem() < questionsAdapter.getCount() - 1) {
                questionPager.setCurrentItem(questionPager.getCurrentItem() + 1);
                questionCountView.setText(String.format(Locale.ENGLISH, "%d/%d", questionPager.getCurrentItem() + 1, questionsAdapter.getCount()));
            } else {
                submitExamResult(false);
            }
        }, 3000);
    }

    /**
     * "Yes" submits with leftChallenge true, which ends the challenge for both sides; reached from
     * the back button and from tapping the user's own avatar.
     */
    public final void showQuitDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ChallengeActivity.this);
        builder
                .setTitle(getString(R.string.quite_challenge))
                .setMessage(getString(R.string.cancel_challenge))
                .setPositiveButton(R.string.yes, (dialog, which) -> submitExamResult(true))
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Must run after setContentView and before anything touches these views; onCreate calls it
     * before its own data checks, so the views exist even on paths that end early.
     */
    public final void initViews() {
        // Avatars get 8 dp rounded corners and skip both memory and disk cache, so every load
        // fetches the image again, with a placeholder shown meanwhile.
        requestOptions = RequestOptions
                .bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(this, 8)))
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.boy);
        // Snackbar duration -1 is Snackbar.LENGTH_SHORT; submitExamResult later changes the text,
        // duration and action before showing it.
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", -1);
        questionCountView = (TextView) findViewById(R.id.tvQuestionCount);
        challengerImageView = (ImageView) findViewById(R.id.ivImageChallenger);
        challengerNameView = (TextView) findViewById(R.id.tvNameChallenger);
        challengerScoreView = (TextView) findViewById(R.id.tvScoreChallenger);
        challengedImageView = (ImageView) findViewById(R.id.ivImageChallenged);
        challengedNameView = (TextView) findViewById(R.id.tvNameChallenged);
        challengedScoreView = (TextView) findViewById(R.id.tvScoreChallenged);
        timerView = (TextView) findViewById(R.id.tvTimer);
        chart = (PercentageChartView) findViewById(R.id.chart);
        questionPager = (NonSwipeAbleViewPager) findViewById(R.id.pagerQuestions);
        challengerProgressBar = (VerticalProgressBarNoText) findViewById(R.id.vpbChallenger);
        challengedProgressBar = (VerticalProgressBarNoText) findViewById(R.id.vpbChallenged);
        setupChart();
    }

    /**
     * The listener colours the timer text by chart progress: up to 55 blue, up to 75 magenta,
     * above that the "incorrect" colour. For example, secondsLeft 6 gives 70 (magenta) and
     * secondsLeft 4 gives 80 (incorrect colour).
     */
    public final void setupChart() {
        chart.setAnimationInterpolator(new LinearInterpolator());
        chart.setGradientColors(
                0,
                new int[]{
                        getResources().getColor(R.color.incorrect1),
                        getResources().getColor(R.color.blue_1)},
                new float[]{
                        0f,
                        70f
                },
                90f);
        chart.setOnProgressChangeListener(
                progress -> {
                    int color;
                    if (progress <= 55) {
                        color = getResources().getColor(R.color.blue_1);
                    } else if (progress <= 75) {
                        color = getResources().getColor(R.color.magenta);
                    } else {
                        color = getResources().getColor(R.color.incorrect1);
                    }
                    timerView.setTextColor(color);
                });

    }

    /**
     * Builds a new dialog only when none is showing, so repeated calls leave one dialog;
     * exceptions are swallowed like in dismissProgressDialog.
     */
    public final void showProgressDialog(String message) {
        try {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Calling stopTimer first keeps at most one Timer running. The first tick fires immediately
     * and then every 1000 ms. The TimerTask only posts timerTask to the handler, so view-model
     * fields and views are touched on the main thread; caller is used only for logging.
     */
    public void startTimer(final String caller) {
        stopTimer();
        Log.d(TAG, "startTimer: " + caller);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(timerTask);
            }
        }, 0, 1000);
    }

    /**
     * Removing queued callbacks stops a tick that was already posted but not yet run from firing
     * after the stop; when timer is null the whole method does nothing.
     */
    public void stopTimer() {
        if (timer != null) {
            handler.removeCallbacks(timerTask);
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Back never closes directly; it always goes through the quit confirmation.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * Finishes with a toast if the bundle or any of "exam", "user" or "questions" is missing.
     * After checking that exam, its questions and section are non-null, it wires the pager, fills
     * both player panels and sets bar maxima. It then starts the first countdown after a delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        mileraApp = Milera.getInstance();
        viewModel = new ViewModelProvider(this).get(QuizSettingsState.class);
        if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle") == null) {
            Toast.makeText(mileraApp, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Bundle bundle = getIntent().getBundleExtra("mBundle");
        if (bundle == null || !bundle.containsKey("exam") || !bundle.containsKey("user") || !bundle.containsKey("questions")) {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // An exam already held by the view model is kept, but its questions are replaced from the
        // bundle and sorted by descending id on every creation; pager positions index this sorted
        // list.
        if (viewModel.exam == null)
            viewModel.exam = bundle.getParcelable("exam");
        if (viewModel.exam != null) {
            viewModel.exam.setQuestions(bundle.getParcelableArrayList("questions"));
            if (viewModel.exam.getQuestions() != null) {
                Collections.sort(viewModel.exam.getQuestions(), Question.BY_ID_DESCENDING);
            }
        }
        // section is always overwritten from the bundle, unlike exam.
        viewModel.section = bundle.getParcelable("user");
        initViews();
        if (viewModel.exam == null || viewModel.exam.getQuestions() == null || viewModel.section == null) {
            Toast.makeText(mileraApp, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String personFirstName;
        String opponentFirstName;
        questionsAdapter = new QuestionsPagerAdapter(getSupportFragmentManager());
        questionPager.setAdapter(questionsAdapter);
        // ViewPager treats limits below 1 as 1, so the neighbouring page is still created.
        questionPager.setOffscreenPageLimit(0);
        questionPager.addOnPageChangeListener(this);
        // Decides which side shows whom. If section's id equals the current user's id, the user's
        // own picture and first name go into the "challenged" views and section's into the
        // "challenger" views; otherwise the sides swap. The quit-on-tap listener always goes on
        // the view showing the user's own picture.
        if (viewModel.section.getId().equals(prefManager.getUserId())) {
            String personFullName = prefManager.getUserDisplayName();
            // The first name is the text before the first space, so a two-word name keeps only its
            // first word; a name with no space is used whole.
            personFirstName = personFullName.contains(" ") ? personFullName.substring(0, personFullName.indexOf(" ")) : personFullName;
            String opponentFullName = viewModel.section.getDisplayName();
            opponentFirstName = opponentFullName.contains(" ") ? opponentFullName.substring(0, opponentFullName.indexOf(" ")) : opponentFullName;
            com.bumptech.glide.Glide.with(this).load(prefManager.getUserImage()).apply(requestOptions).into(challengedImageView);
            com.bumptech.glide.Glide.with(this).load(viewModel.section.getThumbUrl()).apply(requestOptions).into(challengerImageView);
            challengedNameView.setText(personFirstName);
            challengedScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0d)));
            challengerNameView.setText(opponentFirstName);
            challengerScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0d)));
            challengedImageView.setOnClickListener(v -> showQuitDialog());
        } else {
            String opponentFullName = viewModel.section.getDisplayName();
            opponentFirstName = opponentFullName.contains(" ") ? opponentFullName.substring(0, opponentFullName.indexOf(" ")) : opponentFullName;
            String personFullName = prefManager.getUserDisplayName();
            personFirstName = personFullName.contains(" ") ? personFullName.substring(0, personFullName.indexOf(" ")) : personFullName;
            com.bumptech.glide.Glide.with(this).load(prefManager.getUserImage()).apply(requestOptions).into(challengerImageView);
            com.bumptech.glide.Glide.with(this).load(viewModel.section.getThumbUrl()).apply(requestOptions).into(challengedImageView);
            challengerNameView.setText(personFirstName);
            challengerScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0d)));
            challengedNameView.setText(opponentFirstName);
            challengedScoreView.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0d)));
            challengerImageView.setOnClickListener(v -> showQuitDialog());
        }
        challengerProgressBar.setMax(viewModel.exam.getQuestions().size());
        challengedProgressBar.setMax(viewModel.exam.getQuestions().size());
        questionCountView.setText(String.format(Locale.ENGLISH, "%d/%d", questionPager.getCurrentItem() + 1, questionsAdapter.getCount()));
        // The page listener was added after setAdapter, so it never fired for the first page.
        // After 2000 ms this clears started and calls onPageSelected directly to begin the first
        // countdown. Because started is cleared, any later onResume shows the cancellation dialog.
        if (questionPager.getCurrentItem() == 0) {
            new Handler().postDelayed(() -> {
                viewModel.started = false;
                onPageSelected(questionPager.getCurrentItem());
            }, 2000);
        }
    }

    /**
     * When started is false, the countdown stops and a dialog that cannot be cancelled ends the
     * challenge. With a network it submits as a quit (leftChallenge true); without one it just
     * closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!viewModel.started) {
            stopTimer();
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ChallengeActivity.this);
            builder
                    .setTitle(R.string.challenge_cancelled_title)
                    .setMessage(R.string.challenge_cancelled)
                    .setPositiveButton(R.string.close, (dialog, which) -> {
                        dialog.dismiss();
                        if (Milera.getInstance().isNetworkConnected()) {
                            submitExamResult(true);
                        } else {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Registers the four receivers that onStop unregisters; while stopped, even this activity's
     * own timer-update broadcasts are not drawn.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerReceiver(challengeFinishedReceiver, new IntentFilter("af.edu.milera.ReceiverFinishChallenge"));
        registerReceiver(timerReceiver, new IntentFilter("af.edu.milera.ReceiverUpdateTimer"));
        registerReceiver(networkStateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(userStatusReceiver, new IntentFilter("af.edu.milera.ReceiverUserStatusChanged"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the reference means a later dismissProgressDialog does nothing and the next
        // showProgressDialog builds a fresh dialog.
        progressDialog = null;
        unregisterReceiver(challengeFinishedReceiver);
        unregisterReceiver(timerReceiver);
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(userStatusReceiver);
    }

    /*
     * when leftChallenge is true, it means that user is submitting results by his own will and want to quite challenge
     */
    public final void submitExamResult(boolean leftChallenge) {
        Log.d(TAG, "submitExamResult: leftChallenge: " + leftChallenge);
        if (viewModel.submitting) {
            if (leftChallenge) {
                viewModel.timerPaused = true;
                emitFinishChallenge(true);
                finish();
            }
            return;
        }
        viewModel.submitting = true;
        // Only marks the pause; the next timer tick sees it and cancels the Timer.
        viewModel.timerPaused = true;
        if (ChallengeActivity.this.getResources() != null) {
            showProgressDialog(getString(R.string.submitting_Result));
        }
        JSONObject params = new JSONObject();
        try {
            int myCorrectAnswers = 0;
            double myScore = 0;
            params.put("user_id", prefManager.getUserId());
            params.put("exam_id", viewModel.exam.getId());
            params.put("type", viewModel.exam.getType());
            params.put("offline", 0);
            params.put("left_challenge", leftChallenge ? 1 : 0);
            JSONArray questionsArray = new JSONArray();

            // Totals count enabled badges only, while the questions array below includes every
            // recorded badge. Example: 5 questions, 3 answered, 2 enabled with scores 1 and 2 give
            // total_correct 2, total_score 3.0, total_question 5 and 3 array entries.
            for (Badge2 badge : viewModel.answers) {
                if (badge.isEnabled()) {
                    myCorrectAnswers++;
                    myScore += badge.getScore();
                }
            }

            for (Badge2 badge : viewModel.answers) {
                Log.d(TAG, "submitExamResult: QID: " + badge.getName());
                // Each entry maps badge name to question_id and level to the chosen index,
                // matching the values given to the Badge2 constructor in onAnswerSelected.
                JSONObject objESQ = new JSONObject()
                        .put("question_id", badge.getName())
                        .put("user_choice_index", badge.getLevel())
                        .put("score", badge.getScore());
                Log.d(TAG, "submitExamResult: objESQ: " + objESQ.toString());
                questionsArray.put(objESQ);
            }
            params.put("total_correct", myCorrectAnswers);
            params.put("total_question", viewModel.exam.getQuestions().size());
            params.put("total_score", myScore);
            params.put("exam_time", viewModel.elapsedTime);
            params.put("questions", questionsArray);
        } catch (JSONException e) {
            Milera.getInstance().logException(ChallengeActivity.class, e);
            Log.e(TAG, "submitExamResult: " + e.getMessage(), e);
        }
        Log.d(TAG, "submitExamResult: params: " + params.toString());
        // POSTs to the configured API base plus "examResult". The callback clears submitting first
        // so a retry can run. On success it either closes as a quit or builds both players' totals
        // and opens ChallengeResultActivity. Any failure shows a retry snackbar that repeats the
        // call with the same leftChallenge.
        Request submitExamResult = RequestFactory.postJsonRequest(PrefManager.getInstance(Milera.getInstance()).getApi() + "examResult", params.toString(), new ResponseCallback() {
            @Override
            public void deliver(String rsp, VolleyError error) {
                viewModel.submitting = false;
                dismissProgressDialog();
                if (rsp != null) {
                    Log.d(TAG, "onResponse: " + rsp);
                    try {
                        JSONObject objResult = new JSONObject(rsp);
                        if (objResult.has("success") && objResult.getBoolean("success")) {
                            // A quit skips the result screen; the finish is emitted with
                            // to_user_id so the other side is told this user left.
                            if (leftChallenge) {
                                emitFinishChallenge(true);
                                finish();
                                return;
                            }
                            int totalQuestion = viewModel.exam.getQuestions().size();
                            int myCorrect = 0;
                            double myScore = 0;
                            // Both players are measured against the same question count.
                            int totalOppQuestion = viewModel.exam.getQuestions().size();
                            int oppCorrect = 0;
                            double oppScore = 0;

                            for (Badge2 badge : viewModel.answers) {
                                if (badge.isEnabled()) {
                                    myCorrect++;
                                    myScore += badge.getScore();
                                }
                            }

                            // The second player's totals come from wrongAnswers, the list filled
                            // with the second choice in onAnswerSelected.
                            for (Badge2 badge : viewModel.wrongAnswers) {
                                if (badge.isEnabled()) {
                                    oppCorrect++;
                                    oppScore += badge.getScore();
                                }
                            }
                            Intent intent = new Intent(ChallengeActivity.this, ChallengeResultActivity.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putParcelable("user", viewModel.section);
                            mBundle.putBoolean("isOpponentOnline", viewModel.oppOnline);
                            mBundle.putInt("myTotalQuestions", totalQuestion);
                            mBundle.putInt("myCorrectAnswers", myCorrect);
                            mBundle.putDouble("myScore", myScore);
                            mBundle.putInt("oppTotalQuestions", totalOppQuestion);
                            mBundle.putBoolean("isOfflineChallenge", false);
                            mBundle.putInt("oppCorrectAnswers", oppCorrect);
                            mBundle.putDouble("oppScore", oppScore);
                            // Falls back to the generic challenge title when the exam has none.
                            mBundle.putString("title", viewModel.exam.getTitle() == null ? getString(R.string.challenge) : viewModel.exam.getTitle());
                            // elapsedTime is a count of seconds, formatted here as minutes and
                            // seconds.
                            mBundle.putString("time", AppUtils.formatMinutesSeconds(viewModel.elapsedTime));
                            intent.putExtra("mBundle", mBundle);
                            ChallengeActivity.this.startActivity(intent);
                            // The result screen is launched before the finish is emitted;
                            // leftChallenge is false, so no to_user_id is sent.
                            emitFinishChallenge(false);
                            finish();
                        } else {
                            snackbar.setText(R.string.network_problem_try_again);
                            // -2 is Snackbar.LENGTH_INDEFINITE, so the retry action stays until it
                            // is used.
                            snackbar.setDuration(-2);
                            snackbar.setAction(R.string.retry, (v) -> submitExamResult(leftChallenge));
                            snackbar.show();
                        }
                    } catch (Exception e) {
                        Milera.getInstance().logException(ChallengeActivity.class, e);
                        Log.e(TAG, "onReceive: " + e.getMessage(), e);
                        snackbar.setText(R.string.network_problem_try_again);
                        snackbar.setDuration(-2);
                        snackbar.setAction(R.string.retry, (v) -> submitExamResult(leftChallenge));
                        snackbar.show();
                    }
                } else if (error != null) {
                    dismissProgressDialog();
                    AppUtils.volleyErrorToString(TAG, error);
                    Milera.getInstance().logError(ChallengeActivity.class, AppUtils.volleyErrorToString(TAG, error));
                    snackbar.setText(R.string.network_problem_try_again);
                    snackbar.setDuration(-2);
                    snackbar.setAction(R.string.retry, (v) -> submitExamResult(leftChallenge));
                    snackbar.show();

                }
            }
        });
        // Tagging with TAG groups this request in the shared queue so it can be cancelled together
        // with others from this screen.
        submitExamResult.setTag(TAG);
        requestQueue.add(submitExamResult);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    /**
     * Resets the per-question state (timeout flags cleared, 20 seconds) and refreshes the display
     * at once, then restarts the Timer. Stopping first keeps a queued tick from acting on the
     * previous page's values; timerPaused is not reset here.
     */
    @Override
    public void onPageSelected(int i) {
        stopTimer();
        viewModel.timeoutHandled = false;
        viewModel.secondsLeft = 20;
        viewModel.questionTimedOut = false;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        startTimer("onPageSelected");
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Behavior 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible question fragment
     * is resumed.
     */
    public class QuestionsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public QuestionsPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public int getCount() {
            // Reads the view model's question list on every call, so the count follows the sorted
            // list set in onCreate.
            return viewModel.exam.getQuestions().size();
        }

        @Override
        public Fragment getItem(int position) {
            // Positions index the same sorted list that timerTask uses to read the current
            // question's id, so both always refer to the same question.
            Question question = viewModel.exam.getQuestions().get(position);
            Log.d(TAG, "getItem: QID: " + question.getId());
            return ChallengeFragment2.newInstance(question, viewModel.section, viewModel.exam.getId());
        }
    }
}
