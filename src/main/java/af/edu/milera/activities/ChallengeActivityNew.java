/*
 * Runs a timed four-choice quiz duel between the local user and one opponent, one question at a
 * time, using a socket and in-app broadcasts. A once-per-second tick counts each question down
 * from 20 and sends a no-choice answer on timeout. Answers leave through emitAnswer and return as
 * question-check broadcasts. A question ends once our answer is confirmed and the opponent has
 * answered, left or gone offline, or the clock ran out; its answers and scores then go into the
 * shared QuizSessionState and the next question follows three seconds later. When the questions
 * run out or the user quits, results are posted to the examResult endpoint, and on success the
 * opponent is notified and, after a normal finish, the result screen opens.
 */
package af.edu.milera.activities;

import af.edu.milera.R;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;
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
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import app.util.compat.ContextCompat;
import androidx.transition.AutoTransition;

import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;

import milera.ui.base.BaseLanguageActivity;
import app.fragments.ChallengeFragment2;
import app.model.Badge2;
import app.model.Question;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.AppUtils;
import app.viewmodel.QuizSessionState;

import androidx.transition.TransitionManager;
import androidx.lifecycle.ViewModelProvider;

import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import com.android.volley.RequestQueue;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeActivityNew extends BaseLanguageActivity implements View.OnClickListener {

    /**
     * Used as the tag of every log line and of the result request, so queued result requests can
     * be found by it.
     */
    public static final String logTag = ChallengeActivityNew.class.getSimpleName();
    /**
     * Static, so one reference is shared by every instance of this activity; startTimer overwrites
     * it and stopTimer cancels and clears it.
     */
    public static Timer timer;
    public TextView questionText, answerText1, answerText2, answerText3,
            answerText4, challengerNameText, challengedNameText,
            challengerScoreText, challengedScoreText, timerText, questionCountText;
    /**
     * Replaced in initViews with rounded-corner options before any avatar is loaded.
     */
    public RequestOptions imageOptions = new RequestOptions();
    public ImageView challengedImage;
    public ImageView challengerImage;
    public VerticalProgressBarNoText challengerProgressBar, challengedProgressBar;
    public ImageView myAnswerMark1, myAnswerMark2, myAnswerMark3, myAnswerMark4;
    public ImageView oppAnswerMark1, oppAnswerMark2, oppAnswerMark3, oppAnswerMark4;
    /**
     * Taken from ImageCache in onCreate; submitExamResult adds the result request to it.
     */
    public RequestQueue requestQueue;
    /**
     * Reassigned from MileraService right before each emit, so it holds the service's socket as it
     * is at send time.
     */
    public io.socket.client.Socket socket;
    public ProgressDialog progressDialog;
    public Snackbar snackbar;
    public PrefManager prefManager;
    public Milera milera;
    public ConstraintLayout questionPager;
    /**
     * Holds the per-question and per-match state (index, time left, answer flags, choices, answer
     * lists, scores, guards), so a recreated activity finds the match where it was.
     */
    public QuizSessionState viewModel;
    public PercentageChartView timerChart;
    public BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // At zero the text is blanked and the ring reset rather than shown full;
            // highlightCorrectAndEndQuestion sets zero and broadcasts exactly to clear the ring
            // when a question ends.
            if (viewModel.questionTimeLeft == 0) {
                timerText.setText("");
                timerChart.setProgress(0, false);
            } else {
                timerText.setText(String.format(Locale.ENGLISH, "%d", viewModel.questionTimeLeft));
                // Progress is the spent share of the 20-second budget: with 8 seconds left, value
                // is 12 and the ring shows 12 * 100 / 20 = 60 percent, which the listener from
                // setupTimerRing colours magenta.
                int value = (int) (20 - viewModel.questionTimeLeft);
                timerChart.setProgress(value * 100 / 20, false);
            }
        }
    };

    /**
     * Turns a relayed finish-challenge notice into the opponent-left flag, but only for a notice
     * addressed to us and sent by the current opponent.
     */
    public BroadcastReceiver challengeFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rsp = intent.getStringExtra("rsp");
            Log.d(logTag, "challengeFinishedReceiver: onReceive: " + rsp);
            try {
                JSONObject mObj = new JSONObject(rsp);
                if (mObj.has("success") && mObj.getBoolean("success")) {
                    if (mObj.has("data")) {
                        JSONObject obj = mObj.getJSONObject("data");
                        // Notices addressed to any other user are dropped without changing state.
                        if (obj.has("to_user_id")
                                && obj.getString("to_user_id").equals(prefManager.getUserId())) {
                            if (viewModel.section != null) {
                                // The sender must match the opponent record; a finish notice from
                                // anyone else leaves this match alone.
                                if (viewModel.section.getId().equals(obj.get("user_id"))) {
                                    viewModel.oppLeft = true;
                                    de.keyboardsurfer.android.widget.crouton.Crouton.makeText(ChallengeActivityNew.this,
                                            getString(R.string.opp_left_challenge),
                                            de.keyboardsurfer.android.widget.crouton.Style.ALERT).show();
                                    // Rebroadcasts the flag so oppLeftReceiver can end the current
                                    // question if our answer is already in.
                                    Intent in = new Intent("af.edu.milera.ReceiverOppLeftChallenge");
                                    in.putExtra("oppLeftChallenge", viewModel.oppLeft);
                                    sendBroadcast(in);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed payload is logged and otherwise ignored; no state changes.
                Milera.getInstance().logException(ChallengeActivityNew.class, e);
                Log.e(logTag, "onReceive: " + e.getMessage(), e);
            }
        }
    };

    /**
     * Tracks the opponent's presence from status-change broadcasts.
     */
    public BroadcastReceiver userStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject jsonObject;
            String rsp = intent.getStringExtra("rsp");
            Log.d(logTag, "onReceive: userStatusChangedReceiver: " + rsp);
            // A broadcast without a payload is ignored.
            if (rsp == null) return;

            try {
                jsonObject = new JSONObject(rsp);

                // Only the opponent's own status counts, and only while oppOnline is still true,
                // so once offline is recorded a later online event is not applied here.
                if (jsonObject.has("user_id")
                        && viewModel.section.getId().equals(jsonObject.getString("user_id"))
                        && viewModel.oppOnline)
                {
                    Log.d(logTag, "onReceive: " + jsonObject.getString("user_id")
                            + " status has changed: " + jsonObject.getBoolean("online"));
                    viewModel.oppOnline = jsonObject.getBoolean("online");
                    if (!viewModel.oppOnline) {
                        de.keyboardsurfer.android.widget.crouton.Crouton.makeText(ChallengeActivityNew.this,
                                getString(R.string.opp_gone_offline),
                                de.keyboardsurfer.android.widget.crouton.Style.ALERT).show();
                        // Lets oppOfflineReceiver end the question at once if we have already
                        // answered.
                        sendBroadcast(new Intent("af.edu.milera.ReceiverOpponentOffline"));
                    }
                }
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivityNew.class, e);
                Log.e(logTag, "onReceive: " + e.getMessage(), e);
            }
        }
    };
    /**
     * Built while the activity is constructed on the main thread, so everything posted to it runs
     * there, next to the view updates.
     */
    public Handler handler = new Handler();
    // Runs once per second on the main thread while the timer is active
    public Runnable timerTask = () -> {
        // The broadcast goes out before the countdown changes, so the ring shows the value at the
        // start of this tick; the first tick, fired at once by startTimer, shows the full 20.
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        // After submitExamResult sets timerStopped, the next tick cancels the timer instead of
        // counting.
        if (viewModel.timerStopped) {
            stopTimer();
        }
        if (!viewModel.timerStopped) {
            // elapsedTime counts every running tick across all questions; it is sent as exam_time
            // and shown on the result screen.
            viewModel.elapsedTime++;

            // Starting from 20, ticks one to twenty bring the value to zero and the timeout fires
            // on tick twenty-one, about 20 seconds after the first tick.
            if (viewModel.questionTimeLeft > 0) {
                viewModel.questionTimeLeft--;
            } else {
                // questionTimedOut makes the timeout act once per question; updateUIWithQuestion
                // clears it for the next one.
                if (viewModel.getCurrentQuestion() != null && viewModel.section != null
                        && prefManager != null && !viewModel.questionTimedOut) {
                    viewModel.questionTimedOut = true;
                    // With our answer already confirmed the question can end now; otherwise a -1
                    // answer is sent, and questionCheckReceiver ends the question when that answer
                    // is echoed back, since questionTimedOut is already true.
                    if (viewModel.myAnswered) {
                        Log.d(logTag, "questionTimeout with answered question: " + viewModel.getCurrentQuestion().getId());
                        updateSubmitAnswers();
                    } else {
                        Log.d(logTag, "questionTimeout not answered question: " + viewModel.getCurrentQuestion().getId());
                        emitAnswer(-1);
                    }
                }
            }
        }
    };

    /**
     * Applies the opponent-left flag relayed by challengeFinishedReceiver.
     */
    public BroadcastReceiver oppLeftReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            viewModel.oppLeft = intent.getBooleanExtra("oppLeftChallenge", false);
            Log.d(logTag, logTag + ": onReceive: oppLeftChallenge: " + viewModel.oppLeft);
            // Without our own confirmed answer nothing happens yet; questionCheckReceiver checks
            // oppLeft when our answer arrives later.
            if (viewModel.myAnswered && viewModel.oppLeft) {
                updateSubmitAnswers();
            }
        }
    };
    /**
     * Reacts to the offline notice from userStatusReceiver.
     */
    public BroadcastReceiver oppOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive: oppOfflineReceiver");
            // oppOnline was set false by userStatusReceiver before it sent this broadcast.
            if (viewModel.myAnswered && !viewModel.oppOnline) {
                updateSubmitAnswers();
            }
        }
    };

    /**
     * Ends the current question: shows the opponent's pick, animates the correct choice after 750
     * ms, then records and scores the round. It can be reached from the timer tick and from
     * several receivers.
     */
    public void updateSubmitAnswers() {
        Log.d(logTag, "updateSubmitAnswers: ");
        // goToNextQuestion sets nextQuestionScheduled, so a second trigger for the same question,
        // such as the opponent's answer arriving after a timeout ended it, does nothing until
        // updateUIWithQuestion clears the flag.
        if (viewModel.nextQuestionScheduled) return;
        // While oppChoiceIndex is still -1, because the opponent never answered, no opponent mark
        // appears.
        updateSelectAnswer(false, viewModel.oppChoiceIndex);
        animateCorrectQuestion(viewModel.getCurrentQuestion().getCorrectIndex(), 750);
        highlightCorrectAndEndQuestion();
    }

    /**
     * Receives the server's check of an answer, ours or the opponent's, and ends the question once
     * ours is in and the opponent has answered or can no longer answer.
     */
    public BroadcastReceiver questionCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject obj;
            String rsp = intent.getStringExtra("rsp");
            if (rsp == null) return;
            try {
                obj = new JSONObject(rsp);
                if (obj.has("success") && obj.getBoolean("success")) {
                    if (obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");

                        Log.d(logTag, logTag + ": onReceive: data: " + data.toString());
                        Question currentQuestion = viewModel.getCurrentQuestion();
                        if (currentQuestion != null) {
                            // Checks for any other question id are ignored, so late replies about
                            // an earlier question cannot change the current one.
                            if (data.has("question_id") && currentQuestion.getId().equals(data.getString("question_id"))) {
                                // The sender id decides whose answer it is; every sender other
                                // than the local user is treated as the opponent.
                                if (data.getString("from_user_id").equals(prefManager.getUserId())) {
                                    viewModel.myChoiceIndex = data.getInt("user_choice_index");
                                    viewModel.myAnswered = true;

                                } else {
                                    viewModel.oppChoiceIndex = data.getInt("user_choice_index");
                                    viewModel.oppAnswered = true;
                                }
                                // The question closes as soon as our answer is confirmed and the
                                // opponent answered, left or went offline, or time ran out. If the
                                // opponent's answer comes first, nothing happens until our own
                                // check arrives.
                                if (viewModel.myAnswered
                                        && (viewModel.oppAnswered
                                        || viewModel.oppLeft
                                        || !viewModel.oppOnline
                                        || viewModel.questionTimedOut))
                                    updateSubmitAnswers();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivityNew.class, e);
                Log.e(logTag, logTag + ": onReceive: " + e.getMessage(), e);
            }
        }
    };
    /**
     * Watches connectivity changes and ends the match when the network is lost.
     */
    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "onReceive: networkStateChangeReceiver");
            // checkInternetConnection runs before the availability check.
            AppUtils.checkInternetConnection(ChallengeActivityNew.this);
            if (!Milera.getInstance().isNetworkAvailable()) {
                // networkErrorShown stays set, so repeated connectivity broadcasts show the dialog
                // only once.
                if (!viewModel.networkErrorShown) {
                    viewModel.networkErrorShown = true;
                    // Stopping the timer keeps the timeout from emitting an answer while offline.
                    stopTimer();

                    com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ChallengeActivityNew.this);
                    builder.setTitle(R.string.net_problem);
                    builder.setMessage(R.string.connectivity_problem_challenge_cancel);
                    builder.setPositiveButton(R.string.close, (dialog, which) -> {
                        dialog.dismiss();
                        ChallengeActivityNew.this.finish();
                    });
                    // The dialog cannot be dismissed except through Close, which finishes the
                    // activity.
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }
    };

    /**
     * Shows question index and resets all per-question state; it is the only place the countdown
     * returns to 20 and the answer flags are cleared.
     */
    public final void updateUIWithQuestion(int index) {
        Log.d(logTag, "updateUIWithQuestion: ");
        viewModel.questionIndex = index;
        viewModel.questionTimedOut = false;
        viewModel.oppChoiceIndex = -1;
        viewModel.myChoiceIndex = -1;
        viewModel.questionTimeLeft = 20;
        viewModel.myAnswered = false;
        viewModel.oppAnswered = false;
        viewModel.nextQuestionScheduled = false;
        // Stops any running timer before startTimer below, so only one schedule keeps posting
        // ticks.
        stopTimer();
        hideAllAnswerMarks();
        setChoicesDefaultBackground();
        Question question = viewModel.getCurrentQuestion();
        // The counter is one-based: index 0 of 10 questions shows "1/10".
        questionCountText.setText(String.format(Locale.ENGLISH, "%d/%d", index + 1, viewModel.exam.getQuestions().size()));
        if (question != null) {
            // Question 0 was already bound in onCreate, so it is not bound again here.
            if (index != 0) bindQuestion(question);
            startTimer("updateUIWithQuestion");
            enableChoices();
        } else {
            // When getCurrentQuestion gives null the match is over, and the result is submitted as
            // a normal finish.
            submitExamResult(false);
        }
    }

    /**
     * Marks the correct choice after delay ms with the correct background, sound and a bounce;
     * indexes outside 0 to 3 do nothing.
     */
    public final void animateCorrectQuestion(int correctIndex, int delay) {
        Log.d(logTag, "animateCorrectQuestion: ");
        // A fresh Handler bound to the calling thread; every caller in this class runs on the main
        // thread.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (correctIndex == 0) {
                answerText1.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn).duration(750).playOn(answerText1);
            } else if (correctIndex == 1) {
                answerText2.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn).duration(750).playOn(answerText2);
            } else if (correctIndex == 2) {
                answerText3.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn).duration(750).playOn(answerText3);
            } else if (correctIndex == 3) {
                answerText4.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn).duration(750).playOn(answerText4);
            }
        }, delay);
    }

    /**
     * Blocks taps on all four choices; called after an answer is sent, when a question ends and on
     * submission.
     */
    public final void disableChoices() {
        Log.d(logTag, "disableUserInteractionOnChoices: ");
        answerText1.setEnabled(false);
        answerText2.setEnabled(false);
        answerText3.setEnabled(false);
        answerText4.setEnabled(false);
    }

    /**
     * Sends choiceIndex for the current question to the opponent, 0 to 3 for a tap or -1 on
     * timeout, then shows our mark and blocks more taps.
     */
    public final void emitAnswer(int choiceIndex) {
        Log.d(logTag, "emitAnswer: ");
        // The sound plays only for a real tap, not for the -1 timeout answer.
        if (choiceIndex != -1) Milera.getInstance().playSound(R.raw.intuition);
        // Without the service, its socket or a current question, nothing is sent, the choices stay
        // enabled and a toast asks the user to restart the app.
        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null
                && viewModel.getCurrentQuestion() != null) {
            socket = MileraService.getInstance().getSocket();
            try {
                JSONObject obj = new JSONObject();
                obj.put("to_user_id", viewModel.section.getId());
                obj.put("question_id", viewModel.getCurrentQuestion().getId());
                obj.put("from_user_id", prefManager.getUserId());
                obj.put("exam_id", viewModel.exam.getId());
                obj.put("user_choice_index", choiceIndex);
                obj.put("timeout", false);
                obj.put("language", prefManager.getLanguage());

                Log.d(logTag, "challenge-question-check: onAnswerSelected: beforeEmitting: " + obj.toString());

                socket.emit("challenge-question-check", obj);
                socket.connect();
                // Our mark shows at once, but myAnswered stays false until questionCheckReceiver
                // gets the server's check; a -1 choice shows no mark.
                updateSelectAnswer(true, choiceIndex);
                disableChoices();
            } catch (JSONException e) {
                // On a JSON error neither the mark nor the disabling happens, so the user can tap
                // again.
                Milera.getInstance().logException(ChallengeActivityNew.class, e);
                Log.e(logTag, "emitAnswer: " + e.getMessage(), e);
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Re-allows taps; only updateUIWithQuestion calls it, when a question goes live.
     */
    public final void enableChoices() {
        answerText1.setEnabled(true);
        answerText2.setEnabled(true);
        answerText3.setEnabled(true);
        answerText4.setEnabled(true);
    }

    /**
     * Strips line breaks and &nbsp; entities from the question and each choice, trims them, and
     * stores the cleaned text back in the Question. It expects at least four choices, and get(3)
     * throws on fewer.
     */
    public final void bindQuestion(Question question) {
        // Animates the text changes below inside the question pager.
        TransitionManager.beginDelayedTransition(questionPager, new AutoTransition());
        question.setText(AppUtils.normalizeText(question.getText()
                .replaceAll("\n", "")
                .replaceAll("&nbsp;", "")
                .trim()));
        question.getChoices().set(0, AppUtils.normalizeText(question.getChoices().get(0)
                .replaceAll("\n", "")
                .replaceAll("&nbsp;", "")
                .trim()));
        question.getChoices().set(1, AppUtils.normalizeText(question.getChoices().get(1)
                .replaceAll("\n", "")
                .replaceAll("&nbsp;", "")
                .trim()));
        question.getChoices().set(2, AppUtils.normalizeText(question.getChoices().get(2)
                .replaceAll("\n", "")
                .replaceAll("&nbsp;", "")
                .trim()));
        question.getChoices().set(3, AppUtils.normalizeText(question.getChoices().get(3)
                .replaceAll("\n", "")
                .replaceAll("&nbsp;", "")
                .trim()));
        Log.d(logTag, logTag + ": " + question.getText());
        questionText.setText(question.getText());
        answerText1.setText(question.getChoices().get(0));
        answerText2.setText(question.getChoices().get(1));
        answerText3.setText(question.getChoices().get(2));
        answerText4.setText(question.getChoices().get(3));
        // Auto-sizing keeps long text inside fixed-size views: the question scales from 12 to 22
        // sp and each choice from 12 to 18 sp, in 1 sp steps.
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(questionText, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answerText1, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answerText2, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answerText3, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        androidx.core.widget.TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answerText4, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Tells the server over the socket that this user has finished the challenge.
     */
    public final void emitFinishChallenge(boolean toOpponent) {
        if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {
            socket = MileraService.getInstance().getSocket();
            try {
                JSONObject obj = new JSONObject();
                obj.put("user_id", prefManager.getUserId());
                // Only the quit path in submitExamResult passes true, so only then is the opponent
                // named as the recipient.
                if (toOpponent) obj.put("to_user_id", viewModel.section.getId());
                obj.put("language", prefManager.getLanguage());
                Log.d(logTag, "finish-challenge: call: " + obj.toString());
                socket.emit("finish-challenge", obj);
            } catch (JSONException e) {
                Milera.getInstance().logException(ChallengeActivityNew.class, e);
                Log.e(logTag, "emitWelcome: " + e.getMessage(), e);
            }
        } else {
            Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Schedules the next question 3 seconds after the current one ends, leaving room for the 750
     * ms correct-answer animation.
     */
    public final void goToNextQuestion() {
        // Repeated calls for one question schedule only once; updateUIWithQuestion clears the flag
        // when the next question is shown.
        if (!viewModel.nextQuestionScheduled) {
            viewModel.nextQuestionScheduled = true;
            Log.d(logTag, "goToNextQuestion: ");
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                Log.d(logTag, "goToNextQuestion: Handler.postDelayed");
                updateUIWithQuestion(viewModel.questionIndex + 1);
            }, 3000);

        }
    }

    /**
     * Clears both sides' marks on all four choices before a new question.
     */
    public void hideAllAnswerMarks() {
        Log.d(logTag, "hideAllAnswerMarks: ");
        oppAnswerMark1.setVisibility(View.GONE);
        oppAnswerMark2.setVisibility(View.GONE);
        oppAnswerMark3.setVisibility(View.GONE);
        oppAnswerMark4.setVisibility(View.GONE);
        myAnswerMark1.setVisibility(View.GONE);
        myAnswerMark2.setVisibility(View.GONE);
        myAnswerMark3.setVisibility(View.GONE);
        myAnswerMark4.setVisibility(View.GONE);
    }

    /**
     * Does nothing when there is no dialog or it is already hidden.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Closes the round: stops and blanks the timer, records both answers, recomputes scores and
     * bars, and then schedules the next question or submits.
     */
    public final void highlightCorrectAndEndQuestion() {
        Log.d(logTag, "highlightCorrectAndEndQuestion: ");
        stopTimer();
        disableChoices();
        // Zero plus this broadcast makes timerReceiver clear the timer text and reset the ring.
        viewModel.questionTimeLeft = 0;
        sendBroadcast(new Intent("af.edu.milera.ReceiverUpdateTimer"));
        // With the index past the last question nothing is recorded and the result is submitted
        // instead.
        if (viewModel.questionIndex < viewModel.exam.getQuestions().size()) {
            Question question1 = viewModel.getCurrentQuestion();
            // Fallback worth of a correct answer when the question carries no positive score. Our
            // entry goes into answers and the opponent's into wrongAnswers, one each per question,
            // with a -1 choice when a side never answered.
            float score = 1f;
            // me
            viewModel.answers.add(new Badge2(
                    question1.getId(), viewModel.myChoiceIndex,
                    question1.getScore() > 0 ? question1.getScore() : score,
                    question1.getCorrectIndex() == viewModel.myChoiceIndex));

            // opp
            viewModel.wrongAnswers.add(new Badge2(
                    question1.getId(), viewModel.oppChoiceIndex,
                    question1.getScore() > 0 ? question1.getScore() : score,
                    question1.getCorrectIndex() == viewModel.oppChoiceIndex));

            // update my and opp scores accordingly
            viewModel.myScore = 0;
            viewModel.oppScore = 0;
            // Scores are rebuilt from the whole lists every round rather than added to, so they
            // always match the recorded answers; each score is cast to int first, so a question
            // worth 2.5 adds 2.
            for (Badge2 d : viewModel.answers) {
                if (d.isCorrect())
                    viewModel.myScore += (int) d.getScore();
            }
            // wrongAnswers holds the opponent's entries, correct ones included, so only the
            // isCorrect entries add points.
            for (Badge2 d : viewModel.wrongAnswers) {
                if (d.isCorrect())
                    viewModel.oppScore += (int) d.getScore();
            }
            // advance the progress bars on correct answers
            if (viewModel.myChoiceIndex == question1.getCorrectIndex()) challengerProgressBar.setProgress(challengerProgressBar.getProgress() + 1);
            // Each bar moves one step per correct answer; onCreate set its maximum to the number
            // of questions.
            if (viewModel.oppChoiceIndex == question1.getCorrectIndex()) challengedProgressBar.setProgress(challengedProgressBar.getProgress() + 1);

            // Both totals are integer sums here, shown through formatDecimal.
            challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(viewModel.myScore)));
            challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(viewModel.oppScore)));
            goToNextQuestion();
        } else {
            submitExamResult(false);
        }
    }

    /**
     * Looks up every view and wires the choice taps; it must run after setContentView and before
     * any question is bound or the timer starts.
     */
    public final void initViews() {
        Log.d(logTag, "initViews: ");

        // Avatars get 8 dp rounded corners, skip both the memory and the disk cache so each load
        // fetches the image again, and show a placeholder until loaded.
        imageOptions = RequestOptions.bitmapTransform(new RoundedCorners((int) AppUtils.dpToPx(this, 8.0F)))
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .placeholder(R.drawable.boy);

        // One snackbar is made here and reused for every retry prompt in submitExamResult.
        snackbar = Snackbar.make(findViewById(R.id.rootLayout), "", Snackbar.LENGTH_SHORT);

        questionPager = findViewById(R.id.pagerQuestions);

        questionCountText = findViewById(R.id.tvQuestionCount);

        challengerImage = findViewById(R.id.ivImageChallenger);
        challengerNameText = findViewById(R.id.tvNameChallenger);
        challengerScoreText = findViewById(R.id.tvScoreChallenger);
        challengedImage = findViewById(R.id.ivImageChallenged);
        challengedNameText = findViewById(R.id.tvNameChallenged);
        challengedScoreText = findViewById(R.id.tvScoreChallenged);

        timerText = findViewById(R.id.tvTimer);
        timerChart = findViewById(R.id.chart);

        challengerProgressBar = findViewById(R.id.vpbChallenger);
        challengedProgressBar = findViewById(R.id.vpbChallenged);

        // Needs timerChart, so it runs after the chart lookup; its listener reads timerText only
        // when progress changes.
        setupTimerRing();

        challengedScoreText
                .setBackgroundResource(R.color.transparent);
        challengerScoreText
                .setBackgroundResource(R.color.transparent);

        questionText = findViewById(R.id.tvQuestion);
        answerText1 = findViewById(R.id.tvAnswer1);
        answerText2 = findViewById(R.id.tvAnswer2);
        answerText3 = findViewById(R.id.tvAnswer3);
        answerText4 = findViewById(R.id.tvAnswer4);
        myAnswerMark1 = findViewById(R.id.ivMyAns1);
        myAnswerMark2 = findViewById(R.id.ivMyAns2);
        myAnswerMark3 = findViewById(R.id.ivMyAns3);
        myAnswerMark4 = findViewById(R.id.ivMyAns4);
        oppAnswerMark1 = findViewById(R.id.ivOppAns1);
        oppAnswerMark2 = findViewById(R.id.ivOppAns2);
        oppAnswerMark3 = findViewById(R.id.ivOppAns3);
        oppAnswerMark4 = findViewById(R.id.ivOppAns4);

        // This activity handles the taps; onClick maps the view id to a choice index.
        answerText1.setOnClickListener(this);
        answerText2.setOnClickListener(this);
        answerText3.setOnClickListener(this);
        answerText4.setOnClickListener(this);
    }

    /**
     * Back opens the leave confirmation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed: ");
        leaveChallenge();
    }

    @Override
    public void onClick(View view) {
        Log.d(logTag, "onClick: ");
        // Once our answer is confirmed, further taps are ignored even if the choices are still
        // enabled.
        if (viewModel.myAnswered) return;
        // The four ids map in order to choice indexes 0 to 3; any other view is ignored.
        switch (view.getId()) {
            case R.id.tvAnswer1:
                emitAnswer(0);
                break;
            case R.id.tvAnswer2:
                emitAnswer(1);
                break;
            case R.id.tvAnswer3:
                emitAnswer(2);
                break;
            case R.id.tvAnswer4:
                emitAnswer(3);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_new);
        Log.d(logTag, "onCreate: ");
        // The result request later goes onto this shared queue.
        requestQueue = ImageCache.getInstance().getRequestQueue();
        prefManager = PrefManager.getInstance(this);
        milera = Milera.getInstance();
        // The view model outlives configuration changes, so its fields may already hold a match in
        // progress when this runs again.
        viewModel = new ViewModelProvider(this).get(QuizSessionState.class);

        // Without the bundle the activity closes straight away with a network-problem toast.
        if (!getIntent().hasExtra("mBundle") || getIntent().getBundleExtra("mBundle") == null) {
            Toast.makeText(milera, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Bundle bundle;
        bundle = getIntent().getBundleExtra("mBundle");
        // exam, user and questions must all be present in the bundle, or the activity closes.
        if (bundle == null || !bundle.containsKey("exam") || !bundle.containsKey("user")
                || !bundle.containsKey("questions")) {
            Toast.makeText(Milera.getInstance(), R.string.network_problem_try_again, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The exam is read from the bundle only the first time; on recreation the stored exam
        // object is kept.
        if (viewModel.exam == null) {
            viewModel.exam = bundle.getParcelable("exam");
        }
        if (viewModel.exam != null) {
            // The question list is reset from the bundle each time and sorted by BY_ID_DESCENDING,
            // so a stored index points at the same question after recreation.
            viewModel.exam.setQuestions(bundle.getParcelableArrayList("questions"));
            if (viewModel.exam.getQuestions() != null)
                Collections.sort(viewModel.exam.getQuestions(), Question.BY_ID_DESCENDING);
        }
        // Its id is what emits send as to_user_id and what the receivers compare sender ids
        // against.
        viewModel.section = bundle.getParcelable("user");

        // Views are bound before the validity check below.
        initViews();
        if (viewModel.exam == null
                || viewModel.exam.getQuestions() == null
                || viewModel.section == null) {
            Toast.makeText(milera, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
            finish();
        } else {
            String chName, oppName;

            // Both branches put the local user's first name and photo on one side and give that
            // side's photo a tap that opens the leave dialog; they differ only in which side that
            // is.
            if (viewModel.section.getId().equals(prefManager.getUserId())) {

                String challengerFullName = prefManager.getFullName();
                // Only the first word of a name is shown, so "First Second" becomes "First"; a
                // name without a space is shown whole.
                chName = challengerFullName.contains(" ") ?
                        challengerFullName.substring(0, challengerFullName.indexOf(" "))
                        : challengerFullName;
                String challengedFullName = viewModel.section.getName();
                oppName = challengedFullName.contains(" ") ?
                        challengedFullName.substring(0, challengedFullName.indexOf(" "))
                        : challengedFullName;

                com.bumptech.glide.Glide.with(this).load(prefManager.getProfileImage())
                        .apply(imageOptions).into(challengedImage);

                com.bumptech.glide.Glide.with(this).load(viewModel.section.getImageUrl())
                        .apply(imageOptions)
                        .into(challengerImage);

                challengedNameText.setText(chName);
                challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));
                challengerNameText.setText(oppName);
                challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));
                challengedImage.setOnClickListener(v -> leaveChallenge());
            } else {

                String challengerFullName = viewModel.section.getName();
                chName = challengerFullName.contains(" ") ?
                        challengerFullName.substring(0, challengerFullName.indexOf(" "))
                        : challengerFullName;
                String challengedFullName = prefManager.getFullName();
                oppName = challengedFullName.contains(" ") ?
                        challengedFullName.substring(0, challengedFullName.indexOf(" "))
                        : challengedFullName;

                com.bumptech.glide.Glide.with(this).load(prefManager.getProfileImage())
                        .apply(imageOptions)
                        .into(challengerImage);

                com.bumptech.glide.Glide.with(this).load(viewModel.section.getImageUrl())
                        .apply(imageOptions)
                        .into(challengedImage);

                challengerNameText.setText(oppName);
                challengerScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));
                challengedNameText.setText(chName);
                challengedScoreText.setText(String.format(Locale.ENGLISH, "%s", AppUtils.formatDecimal(0.0)));
                challengerImage.setOnClickListener(v -> leaveChallenge());
            }

            // Bars count correct answers up to the number of questions.
            challengerProgressBar.setMax(viewModel.exam.getQuestions().size());
            challengedProgressBar.setMax(viewModel.exam.getQuestions().size());
            // A fresh start begins at question 0; on restore the stored index is kept unless it is
            // negative.
            if (savedInstanceState == null || viewModel.questionIndex < 0) viewModel.questionIndex = 0;
            // The question text shows at once, but the choices are not enabled and the timer does
            // not run until updateUIWithQuestion does so.
            if (viewModel.getCurrentQuestion() != null) bindQuestion(viewModel.getCurrentQuestion());
            // On restore autoAdvance is cleared so onResume restarts the ticking; on a fresh start
            // the first question goes live 2 seconds later.
            if (savedInstanceState != null) {
                viewModel.autoAdvance = false;
            } else {
                Handler handler1 = new Handler();
                handler1.postDelayed(() -> {
                    Log.d(logTag, "onCreate: isFirstTimeLoad: " + viewModel.autoAdvance);
                    updateUIWithQuestion(0);
                }, 2_000);
            }
        }
    }

    /**
     * Stops ticking while the screen is paused, so time left does not drain in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only when results are not yet submitted and autoAdvance is false; otherwise the
        // timer is left to updateUIWithQuestion.
        if (!viewModel.timerStopped && !viewModel.autoAdvance) {
            startTimer("onResume");
        }
    }

    /**
     * Receivers are registered on the application context and unregistered in onStop, so they act
     * only while this activity is started; each broadcast sent from inside them reaches the others
     * only in that window.
     */
    @Override
    public void onStart() {
        Log.d(logTag, "onStart: ");
        super.onStart();
        ContextCompat.registerReceiver(Milera.getInstance(), challengeFinishedReceiver,
                new IntentFilter("af.edu.milera.ReceiverFinishChallenge"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(Milera.getInstance(), timerReceiver,
                new IntentFilter("af.edu.milera.ReceiverUpdateTimer"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Registered through the two-argument call because it listens for the system connectivity
        // action.
        Milera.getInstance().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ContextCompat.registerReceiver(Milera.getInstance(), userStatusReceiver,
                new IntentFilter("af.edu.milera.ReceiverUserStatusChanged"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(Milera.getInstance(), questionCheckReceiver,
                new IntentFilter("af.edu.milera.ReceiverChallengeQuestionCheck"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(Milera.getInstance(), oppLeftReceiver,
                new IntentFilter("af.edu.milera.ReceiverOppLeftChallenge"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(Milera.getInstance(), oppOfflineReceiver,
                new IntentFilter("af.edu.milera.ReceiverOpponentOffline"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Dropping the reference makes showProgressDialog build a new dialog next time.
     */
    @Override
    public void onStop() {
        Log.d(logTag, "onStop: ");
        progressDialog = null;
        // Each receiver registered in onStart is unregistered here; unregistering one that is not
        // registered throws IllegalArgumentException, so the two lists must stay paired.
        Milera.getInstance().unregisterReceiver(challengeFinishedReceiver);
        Milera.getInstance().unregisterReceiver(timerReceiver);
        Milera.getInstance().unregisterReceiver(networkReceiver);
        Milera.getInstance().unregisterReceiver(userStatusReceiver);
        Milera.getInstance().unregisterReceiver(questionCheckReceiver);
        Milera.getInstance().unregisterReceiver(oppLeftReceiver);
        Milera.getInstance().unregisterReceiver(oppOfflineReceiver);
        super.onStop();
    }

    /**
     * Asks for confirmation; Yes submits the result as a quit and closes the activity without
     * waiting for the server reply.
     */
    public final void leaveChallenge() {
        Log.d(logTag, "leaveChallenge: ");
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.quite_challenge))
                .setMessage(getString(R.string.cancel_challenge))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    submitExamResult(true);
                    // Runs right after the request is queued, so the reply is handled after this
                    // screen is already closing.
                    finish();
                })
                .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Restores the plain background on all four choices, animated through the pager transition.
     */
    public final void setChoicesDefaultBackground() {
        Log.d(logTag, "setChoicesDefaultBackground: ");
        TransitionManager.beginDelayedTransition(questionPager, new AutoTransition());
        answerText1.setBackgroundResource(R.drawable.bg_exam_quiz);
        answerText2.setBackgroundResource(R.drawable.bg_exam_quiz);
        answerText3.setBackgroundResource(R.drawable.bg_exam_quiz);
        answerText4.setBackgroundResource(R.drawable.bg_exam_quiz);
    }

    /**
     * Colours the countdown text by how much of the 20 seconds has passed: up to 55 percent blue,
     * up to 75 percent magenta, beyond that the incorrect colour, as at 16 seconds used, which is
     * 80 percent.
     */
    public final void setupTimerRing() {
        Log.d(logTag, "setupTimerRing: ");
        timerChart.setAnimationInterpolator(new LinearInterpolator());
        // The ring's gradient runs from the incorrect colour at 0 to blue at 70, at a 90-degree
        // angle.
        timerChart.setGradientColors(0, new int[]{getResources().getColor(R.color.incorrect1),
                getResources().getColor(R.color.blue_1)}, new float[]{0f, 70f}, 90f);
        timerChart.setOnProgressChangeListener(percent -> {
            int color;
            if (percent <= 55f) {
                color = getResources().getColor(R.color.blue_1);
            } else if (percent <= 75f) {
                color = getResources().getColor(R.color.magenta);
            } else {
                color = getResources().getColor(R.color.incorrect1);
            }
            timerText.setTextColor(color);
        });
    }

    /**
     * Shows a non-cancelable progress dialog unless one is already showing; any exception while
     * creating or showing it is swallowed and the flow goes on without it.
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
     * Fires a tick at once and then every 1000 ms; the Timer thread only posts timerTask to
     * handler, so all state changes happen on the main thread.
     */
    public void startTimer(String from) {
        Log.d(logTag, "startTimer: " + from);
        // The previous timer must already be stopped, because this static reference is the only
        // handle for cancelling it.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(timerTask);
            }
        }, 0, 1000);
    }

    /**
     * Removes ticks already posted and ends the Timer thread; with no timer it does nothing, so
     * calling it twice is harmless.
     */
    public void stopTimer() {
        Log.d(logTag, "stopTimer: ");
        if (timer != null) {
            handler.removeCallbacks(timerTask);
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Posts the final result; leftChallenge marks a quit and changes both the payload and what
     * happens on success.
     */
    public final void submitExamResult(boolean leftChallenge) {
        Log.d(logTag, "submitExamResult: leftChallenge: " + leftChallenge);
        // submitted blocks re-entry while a request is pending; the response callback clears it so
        // the retry action can send again.
        if (viewModel.submitted) return;
        viewModel.submitted = true;
        // timerStopped makes the next tick cancel the timer and keeps onResume from restarting it.
        viewModel.timerStopped = true;
        disableChoices();
        if (getResources() != null)
            showProgressDialog(getString(R.string.submitting_Result));

        try {
            JSONObject obj = new JSONObject();
            obj.put("user_id", prefManager.getUserId());
            obj.put("exam_id", viewModel.exam.getId());
            obj.put("type", viewModel.exam.getType());
            obj.put("offline", 0);
            obj.put("left_challenge", leftChallenge ? 1 : 0);

            // Totals come from our answers only: entries worth 2 (right), 1 (wrong) and 3 (right)
            // give total_correct 2 and total_score 5.0, without the int truncation used for the
            // on-screen score.
            int totalCorrect = 0;
            double totalScore = 0;

            JSONArray questionsArray = new JSONArray();
            JSONObject objESQ;

            for (Badge2 eq : viewModel.answers) {
                if (eq.isCorrect()) {
                    totalCorrect += 1;
                    totalScore += eq.getScore();
                }
            }

            // One entry per recorded answer, a -1 choice included, so an unanswered timeout is
            // still reported.
            for (Badge2 eq : viewModel.answers) {

                Log.d(logTag, "submitExamResult: QID: " + eq.getQuestionId());

                objESQ = new JSONObject()
                        .put("question_id", eq.getQuestionId())
                        .put("user_choice_index", eq.getChoiceIndex())
                        .put("score", eq.getScore());

                Log.d(logTag, "submitExamResult: objESQ: " + objESQ.toString());

                questionsArray.put(objESQ);
            }

            obj.put("total_correct", totalCorrect);
            // total_question is the full question count, even when a quit leaves fewer entries in
            // answers.
            obj.put("total_question", viewModel.exam.getQuestions().size());
            obj.put("total_score", totalScore);
            obj.put("exam_time", viewModel.elapsedTime);
            obj.put("questions", questionsArray);

            Log.d(logTag, "submitExamResult: params: " + obj.toString());

            com.android.volley.Request request = RequestFactory.postJsonRequest(
                    PrefManager.getInstance(Milera.getInstance()).getBaseUrl() + "examResult", obj.toString(), new ResponseCallback() {
                        @Override
                        public void deliver(String response, VolleyError error) {
                            // Cleared on any reply, so the retry action in the snackbar can
                            // resubmit.
                            viewModel.submitted = false;
                            dismissProgressDialog();

                            if (response != null) {
                                Log.d(logTag, "onResponse: " + response);
                                try {
                                    JSONObject obj = new JSONObject(response);

                                    if (obj.has("success") && obj.getBoolean("success")) {
                                        // A quit only notifies the opponent; a normal finish opens
                                        // the result screen with both sides' totals first.
                                        if (leftChallenge) {
                                            emitFinishChallenge(true);
                                        } else {
                                            // Repeats the totals from the request: correct counts
                                            // and unrounded score sums, ours from answers and the
                                            // opponent's from wrongAnswers.
                                            int myTotalQuestions = viewModel.exam.getQuestions().size();
                                            int myCorrectAnswers = 0;
                                            double myScore = 0;
                                            for (Badge2 e : viewModel.answers) {
                                                if (e.isCorrect()) {
                                                    myCorrectAnswers += 1;
                                                    myScore += e.getScore();
                                                }
                                            }
                                            int oppTotalQuestions = viewModel.exam.getQuestions().size();
                                            int oppCorrectAnswers = 0;
                                            double oppScore = 0;
                                            for (Badge2 e : viewModel.wrongAnswers) {
                                                if (e.isCorrect()) {
                                                    oppCorrectAnswers += 1;
                                                    oppScore += e.getScore();
                                                }
                                            }
                                            Intent i = new Intent(ChallengeActivityNew.this, ChallengeResultActivity.class);
                                            Bundle b = new Bundle();
                                            b.putParcelable("user", viewModel.section);
                                            // Passes the last presence seen for the opponent along
                                            // to the result screen.
                                            b.putBoolean("isOpponentOnline", viewModel.oppOnline);
                                            b.putInt("myTotalQuestions", myTotalQuestions);
                                            b.putInt("myCorrectAnswers", myCorrectAnswers);
                                            b.putDouble("myScore", myScore);
                                            b.putInt("oppTotalQuestions", oppTotalQuestions);
                                            b.putBoolean("isOfflineChallenge", false);
                                            b.putInt("oppCorrectAnswers", oppCorrectAnswers);
                                            b.putDouble("oppScore", oppScore);
                                            // Falls back to the generic challenge title when the
                                            // exam has none.
                                            b.putString("title", viewModel.exam.getTitle() == null ?
                                                    getString(R.string.challenge)
                                                    : viewModel.exam.getTitle());
                                            // elapsedTime is a count of one-second ticks,
                                            // formatted as minutes and seconds.
                                            b.putString("time", AppUtils.formatMinutesSeconds(viewModel.elapsedTime));
                                            i.putExtra("mBundle", b);
                                            startActivity(i);

                                            // Sent after the result screen is started, without
                                            // to_user_id.
                                            emitFinishChallenge(false);
                                        }

                                        // Either path closes this screen after a successful
                                        // submit.
                                        finish();
                                    } else {
                                        // A reply without success shows an indefinite snackbar
                                        // whose Retry calls submitExamResult again with the same
                                        // leftChallenge.
                                        snackbar.setText(R.string.network_problem_try_again).setDuration(Snackbar.LENGTH_INDEFINITE)
                                                .setAction(R.string.retry, v -> submitExamResult(leftChallenge)).show();
                                    }
                                } catch (Exception e) {
                                    // A reply that cannot be parsed gets the same retry prompt.
                                    Milera.getInstance().logException(ChallengeActivityNew.class, e);
                                    Log.e(logTag, "onReceive: " + e.getMessage(), e);
                                    snackbar.setText(R.string.network_problem_try_again).setDuration(Snackbar.LENGTH_INDEFINITE)
                                            .setAction(R.string.retry, v -> submitExamResult(leftChallenge)).show();
                                }
                            } else if (error != null) {
                                // A transport error is logged and offered the same retry.
                                dismissProgressDialog();
                                AppUtils.volleyErrorToString(logTag, error);
                                Milera.getInstance().logError(ChallengeActivityNew.class, AppUtils.volleyErrorToString(logTag, error));
                                snackbar.setText(R.string.network_problem_try_again).setDuration(Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.retry, v -> submitExamResult(leftChallenge)).show();
                            }
                        }
                    });
            // The tag lets queued result requests be found or cancelled by logTag.
            request.setTag(logTag);
            requestQueue.add(request);
        } catch (JSONException e) {
            // A JSON error while building the payload sends nothing, and submitted stays true, so
            // later calls return early.
            Milera.getInstance().logException(ChallengeActivityNew.class, e);
            Log.e(logTag, "submitExamResult: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the mark for one side's choice: true selects our row and false the opponent's; -1 or
     * any other value shows nothing.
     */
    public final void updateSelectAnswer(boolean me, int choiceIndex) {
        Log.d(logTag, "updateSelectAnswer: ");
        if (!me) {//opponent's answer
            switch (choiceIndex) {
                case 0:
                    oppAnswerMark1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    oppAnswerMark2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    oppAnswerMark3.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    oppAnswerMark4.setVisibility(View.VISIBLE);
                    break;
            }
        } else {//user's answer
            switch (choiceIndex) {
                case 0:
                    myAnswerMark1.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    myAnswerMark2.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    myAnswerMark3.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    myAnswerMark4.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
