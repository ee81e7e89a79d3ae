/*
 * Runs a timed multiple-choice exam. onCreate parses the exam JSON from the launching intent's
 * "mBundle" into the PlaybackState view model, and a pager shows one QuizFragment per question. A
 * java.util.Timer posts tickRunnable to the main thread each second; the tick counts total elapsed
 * seconds and a 20-second countdown per question, and sends broadcasts that timerReceiver uses to
 * redraw the countdown chart or that report a question timed out. Answers are stored in the view
 * model, and after the last one submitExamResult posts them and opens TestResultActivity on
 * success. Flags in the view model (answered, stopped, timerBlocked, submitting) coordinate the
 * timer, the receivers and the submission.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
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

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.fragments.QuizFragment;
import app.model.Badge2;
import app.model.Exam;
import app.model.Question;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.AppUtils;
import app.viewmodel.PlaybackState;
import milera.ui.base.BaseLanguageActivity;

import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;

import androidx.lifecycle.ViewModelProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;

import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives answers from QuizFragment through AnswerListener and page changes from the pager, which
 * restart the per-question countdown.
 */
public class TestActivity extends BaseLanguageActivity implements QuizFragment.AnswerListener, ViewPager.OnPageChangeListener

{
    public static final String TAG = TestActivity.class.getSimpleName();
    public PrefManager prefManager;

    public ImageView profilePicture;
    public NonSwipeAbleViewPager pager;
    public VerticalProgressBarNoText correctAnswersBar;
    public VerticalProgressBarNoText incorrectAnswersBar;
    public Milera milera;
    public Snackbar snackbar;


    public PercentageChartView chart;
    public TextView scoreText, timerText;
    public TextView profileNameText;

    public TextView questionCountText;
    public RequestQueue requestQueue;

    /**
     * Because the field is static, stopTimer on any instance cancels whichever timer was created
     * last.
     */
    public static Timer timer; // drives the one-second tick of the question timer
    public ExamPagerAdapter pagerAdapter;
    /**
     * Holds all exam progress (parsed exam, answers, running score, elapsed seconds, countdown and
     * flags), which the tick, the receivers and the submit callback read and change.
     */
    public PlaybackState viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        // This shared queue is the one submitExamResult adds its request to.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        milera = Milera.getInstance();
        viewModel = new ViewModelProvider(this).get(PlaybackState.class);
        // The extra must be present and non-null; otherwise the else branch at the end shows an
        // error and finishes.
        if (getIntent().hasExtra("mBundle") && getIntent().getBundleExtra("mBundle") != null)
        {

            Bundle bundle = getIntent().getBundleExtra("mBundle");


            if (bundle == null || !bundle.containsKey("data") || bundle.getString("data") == null)
            {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            String data = bundle.getString("data");
            Objects.requireNonNull(data);
            {
                try
                {
                    // Any JSON parse failure finishes the activity before the views are set up.
                    viewModel.playbackExam = (Exam.parseFull(new JSONObject(data)));
                }
                catch (JSONException e)
                {
                    Milera.getInstance().logException(TestActivity.class, e);
                    Log.e(TAG, "onCreate: " + e.getMessage(), e);
                    Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }

            // Must run before loadProfile, which uses the views this assigns, and before the pager
            // and bars are used below.
            initViews();

            loadProfile();

            // A null exam or question list would break the adapter's getCount and getItem, so the
            // activity quits instead.
            if (viewModel.playbackExam == null || viewModel.playbackExam.getQuestions() == null)
            {
                Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            pagerAdapter = new ExamPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);

            // The limit is twice getTotalQuestion, so pages on either side of the current one stay
            // loaded rather than being destroyed as the user moves on.
            pager.setOffscreenPageLimit(viewModel.playbackExam.getTotalQuestion() * 2);
            // Both bars count up by one per answer, so their maximum is the number of questions.
            correctAnswersBar.setMax(viewModel.playbackExam.getQuestions().size());
            incorrectAnswersBar.setMax(viewModel.playbackExam.getQuestions().size());

            scoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));
            // Shows the position as "1/N"; onAnswerSelected updates it after each page change.
            questionCountText.setText(String.format(Locale.ENGLISH, "%d/%d", pager.getCurrentItem() + 1, pagerAdapter.getCount()));

            // The first page gets no swipe, so after 2 seconds onPageSelected is called by hand to
            // start its countdown, and timerBlocked is cleared so onResume may start the timer
            // later.
            if (pager.getCurrentItem() == 0)
                new Handler().postDelayed(() ->
                {
                    viewModel.timerBlocked = false;
                    onPageSelected(pager.getCurrentItem());
                }, 2000);

        }
        else
        {
            Toast.makeText(milera, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Loads the stored user image with 8dp rounded corners, using the default drawable both while
     * loading and on error, and shows only the first word of the user name.
     */
    public final void loadProfile()
    {
        com.bumptech.glide.request.BaseRequestOptions requestOptions = RequestOptions.bitmapTransform(new com.bumptech.glide.load.resource.bitmap.RoundedCorners((int) AppUtils.dpToPx(this, 8)));

        com.bumptech.glide.Glide.with(this)
                .load(prefManager.getUserImage())
                .apply(((RequestOptions) requestOptions.error(R.drawable.boy)).placeholder(R.drawable.boy))
                .into(profilePicture);

        String fullName = prefManager.getUserName();
        // A name such as "first last" is cut at the first space to "first"; a name without a space
        // is shown whole.
        if (fullName.contains(" "))
            fullName = fullName.substring(0, fullName.indexOf(" "));
        profileNameText.setText(fullName);
        // Tapping the picture opens the same quit confirmation as the back button.
        profilePicture.setOnClickListener(v -> onBackPressed());

    }

    /**
     * Shared by showProgressDialog and hideProgressDialog so the dialog shown during submission
     * can be dismissed from the response callback.
     */
    public ProgressDialog progressDialog;

    /**
     * Dismisses only a dialog that is showing; any exception from dismissing is logged and not
     * rethrown.
     */
    public final void hideProgressDialog()
    {
        try
        {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        catch (Exception x)
        {
            Log.e(TAG, "hideProgressDialog: " + x.getMessage(), x);
        }

    }

    public final void initViews()
    {
        // Created once with empty text and no timeout; each failure path sets the text before
        // showing it, and Retry calls submitExamResult again.
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_INDEFINITE).setAction(R.string.retry, v -> submitExamResult());
        profilePicture = findViewById(R.id.ivProfilePicture);
        profileNameText = findViewById(R.id.tvProfileName);
        questionCountText = findViewById(R.id.tvQuestionCount);
        scoreText = findViewById(R.id.tvScore);
        timerText = findViewById(R.id.tvTimer);
        chart = findViewById(R.id.chart);

        pager = (NonSwipeAbleViewPager) findViewById(R.id.pagerQuestions);
        correctAnswersBar = (VerticalProgressBarNoText) findViewById(R.id.vpbCorrectAnswers);
        incorrectAnswersBar = (VerticalProgressBarNoText) findViewById(R.id.vpbIncorrectAnswers);

        pager.addOnPageChangeListener(this);

        chart.setAnimationInterpolator(new AnticipateOvershootInterpolator());
        // A 50 ms animation keeps the chart close to the one-second tick updates.
        chart.setAnimationDuration(50);
        chart.setGradientColors
                (
                        0,
                        new int[]{getResources().getColor(R.color.incorrect1), getResources().getColor(R.color.blue_1)},
                        new float[]{0f, 70f},
                        90f
                );
        // The colour follows the elapsed share of the countdown: up to 55 blue, up to 75 magenta,
        // above that the incorrect colour. With clipLength 5, the percent is 75 and the text is
        // magenta; with 4 it is 80 and the incorrect colour.
        chart.setOnProgressChangeListener(percent ->
        {
            int color;
            if (percent <= 55)
                color = getResources().getColor(R.color.blue_1);
            else if (percent <= 75)
                color = getResources().getColor(R.color.magenta);
            else
                color = getResources().getColor(R.color.incorrect1);

            timerText.setTextColor(color);
        });

    }

    @Override
    public void onPageScrolled(int i, float v, int i1)
    {
    }

    @Override
    public void onPageSelected(int i)
    {
        // Each new page resets the countdown to 20 seconds and clears the answered flag; the
        // broadcast redraws the timer at once, and startTimer replaces any running timer.
        viewModel.clipLength = 20;
        viewModel.answered = false;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));

        startTimer("onPageSelected");
    }


    @Override
    public void onPageScrollStateChanged(int i)
    {

    }

    /**
     * Builds the submission body from the stored answers: an answer whose isEnabled is true counts
     * as correct and adds its score. For example, three answers with two correct scoring 2 and 1
     * give total_correct 2 and total_score 3.0. A JSONException yields an empty object instead of
     * a partial one.
     */
    public final JSONObject buildExamResultParams()
    {
        JSONObject params;
        try
        {
            int correct = 0;
            double score = 0d;
            params = new JSONObject();

            JSONArray examQuestion = new JSONArray();

            params.put("user_id", prefManager.getUserId());
            params.put("exam_id", viewModel.playbackExam.getId());
            params.put("title", viewModel.playbackExam.getTitle());
            params.put("description", viewModel.playbackExam.getDescription());
            params.put("type", viewModel.playbackExam.getType());
            // playbackPosition counts one per tick, so it covers only time while the timer ran,
            // not time while paused.
            params.put("exam_time", viewModel.playbackPosition); // in sec

            for (Badge2 answer : viewModel.answers)
            {
                if (answer.isEnabled())
                {
                    correct++;
                    score += answer.getScore();
                }

            }

            params.put("total_correct", correct);
            // Answers are added only in onAnswerSelected, so questions that timed out without an
            // answer are left out of this count and of the questions array.
            params.put("total_question", viewModel.answers.size());
            params.put("total_score", score);

            for (Badge2 answer : viewModel.answers)
            {
                JSONObject item = new JSONObject();
                item.put("question_id", answer.getName());
                item.put("user_choice_index", answer.getLevel());
                item.put("score", answer.getScore());
                examQuestion.put(item);
            }

            params.put("questions", examQuestion);

            return params;
        }
        catch (JSONException x)
        {
            params = new JSONObject();
            return params;
        }

    }

    /**
     * Stops the countdown first so no timeout broadcast follows the answer; the broadcast clears
     * the timer text and chart because answered is now true.
     */
    @Override
    public void onAnswerSelected(Question question, int selectedRadioChildIndex, boolean correct)
    {
        viewModel.answered = true;
        viewModel.clipLength = 0;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        stopTimer();

        Log.d(TAG, "onAnswerSelected: QID: " + question.getId());

        if (correct)
        {
            correctAnswersBar.setProgress(correctAnswersBar.getProgress() + 1);
            // playbackSpeed is used as the running score; a question whose score is zero or less
            // adds 1, so a question scored 0 still counts 1.
            viewModel.playbackSpeed += (question.getScore() > 0f) ? question.getScore() : 1.0F;
        }
        else
            incorrectAnswersBar.setProgress(incorrectAnswersBar.getProgress() + 1);

        // Stores the same fallback score, so the score submitted and shown on the result screen
        // agrees with the score shown here.
        viewModel.answers.add(new Badge2(question.getId(), selectedRadioChildIndex, (question.getScore() > 0f) ? question.getScore() : 1.0F, correct));

        scoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(viewModel.playbackSpeed)));

        // After 4 seconds the pager moves to the next question, which fires onPageSelected and
        // restarts the countdown, or, after the last question, the exam is submitted.
        new Handler().postDelayed(() ->
        {
            if (pager.getCurrentItem() < pagerAdapter.getCount() - 1)
            {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
                questionCountText.setText(String.format(Locale.ENGLISH, "%d/%d", pager.getCurrentItem() + 1, pagerAdapter.getCount()));
            }
            else
            {
                submitExamResult();
            }
        }, 4000);

    }

    /**
     * Creates a new non-cancelable dialog only when none is showing, so repeated calls do not
     * stack dialogs.
     */
    public final void showProgressDialog(String message)
    {
        try
        {
            if (progressDialog == null || !progressDialog.isShowing())
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        }
        catch (Exception x)
        {
            Log.e(TAG, "hideProgressDialog: " + x.getMessage(), x);
        }

    }


    /**
     * Calling stopTimer first keeps at most one timer ticking. The task fires at once and then
     * every 1000 ms on the Timer's own thread, so it only posts tickRunnable to the main-thread
     * handler, where the view model and views are changed.
     */
    public void startTimer(String tag)
    {
        stopTimer();

        Log.d(TAG, "startTimer: " + tag);
        timer = new Timer();

        timer.schedule
                (
                        new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                handler.post(tickRunnable);
                            }
                        },
                        0,
                        1000
                );
    }


    /**
     * Created during activity construction on the main thread, so it posts to the main looper.
     */
    public Handler handler = new Handler();
    // Runs every second: counts the exam time and the current question's countdown
    public Runnable tickRunnable = () ->
    {
        // Broadcasts are delivered asynchronously, so timerReceiver reads clipLength after this
        // tick has changed it.
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));

        viewModel.playbackPosition += 1;
        // stopped is set by submitExamResult; the tick that sees it still adds one second, cancels
        // the timer and skips the countdown.
        if (viewModel.stopped)
            stopTimer();

        if (!viewModel.stopped)
        {
            // The countdown stops at zero; after that, each tick sends the timeout broadcast again
            // with the current question's id until the question is answered or the page changes.
            if (viewModel.clipLength > 0)
                viewModel.clipLength -= 1;
            else if (!viewModel.answered)
            {
                Intent intent = new Intent("af.edu.milera.ReceiverQuestionTimeoutReceiver");
                // The pager position indexes the question list directly, matching the adapter's
                // getItem.
                intent.putExtra("qid", viewModel.playbackExam.getQuestions().get(pager.getCurrentItem()).getId());
                sendBroadcast(intent);
            }
        }
    };

    /**
     * removeCallbacks drops a tick already posted but not yet run; clearing the field makes repeat
     * calls do nothing.
     */
    public void stopTimer()
    {
        if (timer != null)
        {
            handler.removeCallbacks(tickRunnable);
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // No ticks while paused, so neither the countdown nor the elapsed exam time advances in
        // the background.
        stopTimer();

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The timer is not restarted after submission began or while the first question's 2-second
        // start delay is pending; the countdown resumes from its paused value.
        if (!viewModel.stopped && !viewModel.timerBlocked)
            startTimer("onResume");
    }

    /**
     * Redraws the countdown: answered or at zero clears the text and chart, otherwise it shows the
     * seconds left and the elapsed percent.
     */
    public BroadcastReceiver timerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (viewModel.answered)
            {
                timerText.setText("");
                chart.setProgress(0, false);
            }
            else if (viewModel.clipLength == 0)
            {
                timerText.setText("");
                chart.setProgress(0, false);
            }
            else
            {
                timerText.setText(String.format(Locale.ENGLISH, "%d", viewModel.clipLength));
                // Integer arithmetic against the 20-second limit set in onPageSelected. With
                // clipLength 15, 15*100/20 = 75, so the chart shows 25; with 7, 700/20 = 35, so it
                // shows 65. The chart fills as time runs out.
                int percent = (int) (100 - (viewModel.clipLength * 100 / 20));
                chart.setProgress(percent, false);
            }

        }
    };
    /**
     * On each connectivity change, passes the check to AppUtils.checkInternetConnection.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onReceive: networkStateChangeReceiver");
            AppUtils.checkInternetConnection(TestActivity.this);

        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so timer broadcasts sent while the activity
        // is stopped are not received.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(timerReceiver, new IntentFilter("af.edu.milera.ReceiverUpdateTimer"));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        unregisterReceiver(networkReceiver);
        unregisterReceiver(timerReceiver);
    }

    /**
     * The submitting flag blocks duplicate requests from Retry or a second call. Setting stopped
     * ends ticking on the next tick and keeps onResume from restarting the timer, even if the
     * request fails.
     */
    public final void submitExamResult()
    {
        if (viewModel.submitting)
            return;

        viewModel.submitting = true;
        viewModel.stopped = true;
        showProgressDialog(getString(R.string.submitting_Result));
        JSONObject params = buildExamResultParams();
        Log.d(TAG, "submitExamResult: params: " + params.toString());

        Request request = RequestFactory.postJsonRequest
                (
                        PrefManager.getInstance(Milera.getInstance()).getApi() + "examResult",
                        params.toString(),
                        new ResponseCallback()
                        {
                            @Override
                            public void deliver(String response, VolleyError error)
                            {
                                // submitting is cleared before the response is examined, so the
                                // snackbar's Retry can send the request again after any outcome.
                                viewModel.submitting = false;
                                hideProgressDialog();
                                if (response != null)
                                {
                                    String resultStr = response.replace("\n", "");

                                    Log.d(TAG, "onResponse: " + resultStr);
                                    String tempResponse;

                                    try
                                    {
                                        JSONObject jsonObjectResult = new JSONObject(resultStr);
                                        // getString throws when "message" is missing, which leads
                                        // to the catch block and the retry snackbar.
                                        tempResponse = "" + jsonObjectResult.getString("message");
                                        // Only an explicit true "success" opens the result screen;
                                        // anything else falls through to the retry snackbar below.
                                        if (jsonObjectResult.has("success") && jsonObjectResult.getBoolean("success"))
                                        {
                                            // The result totals are counted again from the local
                                            // answers, the same way buildExamResultParams counts
                                            // them, not read from the response.
                                            int total = viewModel.answers.size();
                                            int correctCount = 0;
                                            double score = 0d;
                                            for (Badge2 answer : viewModel.answers)
                                            {
                                                if (answer.isEnabled())
                                                {
                                                    correctCount++;
                                                    score += answer.getScore();
                                                }

                                            }

                                            Intent intent = new Intent(TestActivity.this, TestResultActivity.class);
                                            Bundle examResult = new Bundle();
                                            examResult.putInt("totalQuestions", total);
                                            examResult.putInt("correctAnswers", correctCount);
                                            // A null exam title falls back to the generic test
                                            // label.
                                            examResult.putString("title", viewModel.playbackExam.getTitle() == null ? getString(R.string.test) : viewModel.playbackExam.getTitle());
                                            examResult.putDouble("score", score);
                                            // Elapsed seconds from the tick are formatted as
                                            // minutes and seconds for the result screen.
                                            examResult.putString("time", AppUtils.formatMinutesSeconds(viewModel.playbackPosition));
                                            intent.putExtra("mBundle", examResult);
                                            startActivity(intent);
                                            // Finishing removes the completed exam, so back from
                                            // the result screen does not return to it.
                                            finish();
                                            return;
                                        }

                                    }
                                    catch (Exception x)
                                    {

                                        Milera.getInstance().logException(TestActivity.class, x);
                                        Log.e(TAG, "onReceive: " + x.getMessage(), x);
                                        snackbar.setText(R.string.network_problem_try_again);
                                        snackbar.show();
                                        return;
                                    }
                                    snackbar.setText(R.string.network_problem_try_again);
                                    snackbar.show();
                                }
                                else if (error != null)
                                {
                                    // A network or server error shows the retry snackbar; when
                                    // both response and error are null, only the dialog is hidden.
                                    String errorValue = AppUtils.volleyErrorToString(TAG, error);
                                    Milera.getInstance().logError(TestActivity.class, AppUtils.volleyErrorToString(TAG, error));
                                    Log.d(TAG, "onErrorResponse: " + errorValue);
                                    snackbar.setText(R.string.network_problem_try_again);
                                    snackbar.show();

                                }

                            }
                        }
                );

        // Tagging with TAG groups this request in the shared queue under the activity's class
        // name.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    @Override
    public void onBackPressed()
    {
        // Back asks for confirmation; only Yes runs the default back behaviour and leaves the
        // exam.
        new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.quit_exam)
                .setMessage(R.string.quit_exam_details)
                .setPositiveButton(R.string.yes, (dialog, which) -> super.onBackPressed())
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss()).show();

    }

    /**
     * Supplies one QuizFragment per question in list order and reports the question count, which
     * drives the pager, the "n/N" label and the last-question check.
     */
    public class ExamPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter
    {
        public ExamPagerAdapter(androidx.fragment.app.FragmentManager fm)
        {
            // Mode 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
            // visible question's fragment is resumed.
            super(fm, 1);
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position,
            // so each question's fragment is built from the list entry at that index.
            Question question = viewModel.playbackExam.getQuestions().get(position);
            Log.d(TAG, "getItem: QID: " + question.getId());
            return QuizFragment.newInstance(question);
        }

        @Override
        public int getCount()
        {
            return viewModel.playbackExam.getQuestions().size();
        }

    }

}
