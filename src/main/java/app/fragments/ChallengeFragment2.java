/*
 * Shows one multiple-choice question of a two-player challenge, sends the local player's pick over
 * a socket, and reveals both picks and the correct answer once the round is settled. A tap goes to
 * submitAnswer, which emits the choice; answers for each player then come back as broadcasts that
 * answerReceiver matches to this question and user. finishRound runs when the local player has
 * answered or timed out and the opponent has answered, left or gone offline. State is split
 * between this fragment's flags and the activity-scoped QuizSettingsState, and the receivers live
 * only between onAttach and onDetach.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.services.MileraService;
import af.edu.milera.utils.PrefManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.compat.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.model.Question;
import app.model.UserProfile2;
import app.util.AppUtils;
import app.viewmodel.QuizSettingsState;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is expected to implement OnAnswerSelectedListener to get the round result;
 * without it finishRound still updates the screen but reports nothing.
 */
public class ChallengeFragment2 extends Fragment implements View.OnClickListener {

    /**
     * Appended after the activity's log tag, so this fragment's log lines can be filtered together
     * with ChallengeActivity's.
     */
    public static final String TAG = ChallengeFragment2.class.getSimpleName();

    /**
     * Filled from the arguments in onCreate and rewritten in place by the text cleanup in
     * onViewCreated.
     */
    public Question quiz;

    public TextView questionView, answer1View, answer2View, answer3View, answer4View;
    public ImageView myAnswer1Icon, myAnswer2Icon, myAnswer3Icon, myAnswer4Icon;
    public ImageView oppAnswer1Icon, oppAnswer2Icon, oppAnswer3Icon, oppAnswer4Icon;
    /**
     * When true, onClick ignores taps; it is saved and restored across recreation.
     */
    public boolean answered;
    public boolean oppLeftChallenge;
    /**
     * Set by the first submitAnswer so repeated taps emit only once; it is reset only when no
     * socket is available.
     */
    public boolean submitted;

    public Socket socket;
    public OnAnswerSelectedListener listener;
    /**
     * Choice indices 0 to 3 taken from answer broadcasts; -1 means none received yet, which
     * showAnswerIcon ignores and the listener gets as is.
     */
    public int myChoiceIndex = -1;
    public int oppChoiceIndex = -1;

    /**
     * Set when a matching answer broadcast arrives (iAnswered also on timeout); they turn repeat
     * broadcasts for the same player into no-ops and decide when finishRound runs.
     */
    public boolean iAnswered = false;
    public boolean opponentAnswered = false;
    /**
     * Opponent profile; its id is sent as to_user_id.
     */
    public UserProfile2 user;
    public PrefManager prefManager;

    /**
     * Shared with the host activity, and carries soloMode, oppOnline, oppLeftChallenge and a copy
     * of iAnswered.
     */
    public QuizSettingsState viewModel;
    public String examId;

    public ChallengeFragment2() {
    }

    /**
     * Packs question, opponent and exam id into the arguments so they survive fragment recreation;
     * onCreate reads them back under the same keys.
     */
    public static ChallengeFragment2 newInstance(Question quiz, UserProfile2 user, String examId) {

        Bundle args = new Bundle();

        args.putParcelable("QUIZ", quiz);
        args.putParcelable("USER", user);
        args.putString("EXAM_ID", examId);

        ChallengeFragment2 fragment = new ChallengeFragment2();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the arguments first, then the four flags saved by onSaveInstanceState, so a recreated
     * fragment does not record a second answer for a player already marked. The view model comes
     * from the activity's provider, so every fragment of that activity shares one instance;
     * getActivity must be non-null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(ChallengeActivity.TAG, TAG + ": onCreate: ");

        if (getArguments() != null) {
            quiz = getArguments().getParcelable("QUIZ");
            user = getArguments().getParcelable("USER");
            examId = getArguments().getString("EXAM_ID");
        }

        if (savedInstanceState != null) {
            answered = savedInstanceState.getBoolean("answered");
            oppLeftChallenge = savedInstanceState.getBoolean("oppLeftChallenge");
            iAnswered = savedInstanceState.getBoolean("iAnswered");
            opponentAnswered = savedInstanceState.getBoolean("opponentAnswered");
        }

        viewModel = new ViewModelProvider(getActivity()).get(QuizSettingsState.class);

        prefManager = PrefManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(ChallengeActivity.TAG, TAG + ": onCreateView: ");

        return inflater.inflate(R.layout.fragment_challenge, container, false);
    }

    /**
     * Mirrors onAttach: the two application-context receivers are always unregistered, the two
     * activity receivers only while the activity is still reachable. Clearing listener stops
     * finishRound from reporting after detach.
     */
    @Override
    public void onDetach() {
        Log.d(ChallengeActivity.TAG, TAG + ": onDetach: ");
        listener = null;

        Milera.getInstance().unregisterReceiver(answerReceiver);
        Milera.getInstance().unregisterReceiver(oppLeftReceiver);

        if (getActivity() != null) {
            getActivity().unregisterReceiver(oppOfflineReceiver);
            getActivity().unregisterReceiver(timeoutReceiver);
        }

        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(ChallengeActivity.TAG, TAG + ": onPause: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(ChallengeActivity.TAG, TAG + ": onResume: ");
    }

    /**
     * Saves the four answer flags under the keys onCreate reads back; question, opponent and exam
     * id need no saving because they return through the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("answered", answered);
        outState.putBoolean("oppLeftChallenge", oppLeftChallenge);
        outState.putBoolean("iAnswered", iAnswered);
        outState.putBoolean("opponentAnswered", opponentAnswered);
    }

    /**
     * Binds the four answer rows and their per-player marker icons, makes this fragment the click
     * handler for each row, then shows the cleaned question text.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(ChallengeActivity.TAG, TAG + ": onViewCreated: ");

        questionView = view.findViewById(R.id.tvQuestion);
        answer1View = view.findViewById(R.id.tvAnswer1);
        answer2View = view.findViewById(R.id.tvAnswer2);
        answer3View = view.findViewById(R.id.tvAnswer3);
        answer4View = view.findViewById(R.id.tvAnswer4);

        myAnswer1Icon = view.findViewById(R.id.ivMyAns1);
        myAnswer2Icon = view.findViewById(R.id.ivMyAns2);
        myAnswer3Icon = view.findViewById(R.id.ivMyAns3);
        myAnswer4Icon = view.findViewById(R.id.ivMyAns4);

        oppAnswer1Icon = view.findViewById(R.id.ivOppAns1);
        oppAnswer2Icon = view.findViewById(R.id.ivOppAns2);
        oppAnswer3Icon = view.findViewById(R.id.ivOppAns3);
        oppAnswer4Icon = view.findViewById(R.id.ivOppAns4);

        answer1View.setOnClickListener(this);
        answer2View.setOnClickListener(this);
        answer3View.setOnClickListener(this);
        answer4View.setOnClickListener(this);

        // Cleans the quiz in place, removing newlines and &nbsp; before AppUtils.cleanText.
        // Exactly indexes 0 to 3 are read, so the answer list must hold at least four entries, or
        // get throws.
        if (quiz != null) {

            // For example "Capital?\n&nbsp;" becomes "Capital?" before cleanText runs.
            String text = quiz.getQuestion().replaceAll("\n", "")
                    .replaceAll("&nbsp;", "")
                    .trim();

            quiz.setQuestion(AppUtils.cleanText(text));
            quiz.getAnswers().set(0, AppUtils.cleanText(quiz.getAnswers().get(0).replaceAll("\n", "")
                    .replaceAll("&nbsp;", "")
                    .trim()));
            quiz.getAnswers().set(1, AppUtils.cleanText(quiz.getAnswers().get(1).replaceAll("\n", "")
                    .replaceAll("&nbsp;", "")
                    .trim()));
            quiz.getAnswers().set(2, AppUtils.cleanText(quiz.getAnswers().get(2).replaceAll("\n", "")
                    .replaceAll("&nbsp;", "")
                    .trim()));
            quiz.getAnswers().set(3, AppUtils.cleanText(quiz.getAnswers().get(3).replaceAll("\n", "")
                    .replaceAll("&nbsp;", "")
                    .trim()));

            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getQuestion());
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getAnswers().get(0));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getAnswers().get(1));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getAnswers().get(2));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getAnswers().get(3));

            questionView.setText(quiz.getQuestion());
            answer1View.setText(quiz.getAnswers().get(0));
            answer2View.setText(quiz.getAnswers().get(1));
            answer3View.setText(quiz.getAnswers().get(2));
            answer4View.setText(quiz.getAnswers().get(3));

            // Lets the question shrink uniformly from 22sp down to 12sp in 1sp steps to fit its
            // view; the answers below use a 12 to 18sp range.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    questionView, 12, 22, 1,
                    TypedValue.COMPLEX_UNIT_SP
            );

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    answer1View, 12, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP
            );

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    answer2View, 12, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP
            );

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    answer3View, 12, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP
            );

            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    answer4View, 12, 18, 1,
                    TypedValue.COMPLEX_UNIT_SP
            );
        }
    }

    /**
     * Marks the answer at correctAnsIndex (0 to 3) with the correct background, plays the correct
     * sound and bounces the row after delay milliseconds; any other index does nothing. The
     * Handler binds to the calling thread's looper; finishRound calls this from a receiver on the
     * main thread with 500.
     */
    public final void showCorrectAnswer(int correctAnsIndex, int delay) {

        new Handler().postDelayed(() -> {

            if (correctAnsIndex == 0) {
                answer1View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .playOn(answer1View);
            } else if (correctAnsIndex == 1) {
                answer2View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .playOn(answer2View);
            } else if (correctAnsIndex == 2) {
                answer3View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .playOn(answer3View);
            } else if (correctAnsIndex == 3) {
                answer4View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                Milera.getInstance().playSound(R.raw.correct);
                YoYo.with(Techniques.BounceIn)
                        .duration(500)
                        .playOn(answer4View);
            }
        }, delay);
    }

    /**
     * Maps the tapped row to a zero-based index, for example tvAnswer3 submits 2.
     */
    @Override
    public void onClick(View v) {

        if (!answered) {

            switch (v.getId()) {

                case R.id.tvAnswer1:
                    submitAnswer(0);
                    break;
                case R.id.tvAnswer2:
                    submitAnswer(1);
                    break;
                case R.id.tvAnswer3:
                    submitAnswer(2);
                    break;
                case R.id.tvAnswer4:
                    submitAnswer(3);
                    break;
            }

            // The click sound plays on every tap while answered is false, even when submitAnswer
            // drops the tap because a choice was already sent.
            Milera.getInstance().playSound(R.raw.intuition);
        }
    }

    /**
     * Sends the choice on the service's socket and shows the local player's marker at once; the
     * round itself is settled only when answerReceiver later gets a matching broadcast.
     */
    public final void submitAnswer(int userChoiceIndex) {

        // submitted is set before the emit, so a second tap during the send is ignored.
        if (!submitted) {

            submitted = true;

            if (MileraService.getInstance() != null && MileraService.getInstance().getSocket() != null) {

                socket = MileraService.getInstance().getSocket();

                JSONObject reqObj = new JSONObject();
                try {
                    // to_user_id is the opponent and from_user_id the local player; answerReceiver
                    // compares from_user_id with the stored user id to tell whose answer a
                    // broadcast carries.
                    reqObj.put("to_user_id", user.getId());
                    reqObj.put("question_id", quiz.getId());
                    reqObj.put("from_user_id", prefManager.getUserId());
                    reqObj.put("exam_id", examId);
                    reqObj.put("user_choice_index", userChoiceIndex);
                    // false for a tapped answer; timeouts reach this fragment separately through
                    // timeoutReceiver.
                    reqObj.put("timeout", false);
                    reqObj.put("language", prefManager.getLanguage());

                    Log.d(ChallengeActivity.TAG, TAG + ": challenge-question-check: " +
                            "onAnswerSelected: beforEmitting: " + reqObj.toString());

                    socket.emit("challenge-question-check", reqObj);
                    socket.connect();

                    // If building the JSON throws, this marker is not shown and submitted stays
                    // true.
                    showAnswerIcon(true, userChoiceIndex);
                } catch (JSONException e) {
                    Milera.getInstance().logException(ChallengeFragment2.class, e);
                    e.printStackTrace();
                }


            } else {

                // No socket available, allow another attempt
                submitted = false;

                Toast.makeText(Milera.getInstance(), R.string.please_close_and_start_the_app,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Forwards the round result to the host; does nothing once onDetach has cleared the listener.
     */
    public void notifyAnswerSelected(Question question, int myAnswerIndex,
                                     int opponentAnswerIndex) {
        if (listener != null) {
            Log.d(ChallengeActivity.TAG, TAG + ": onAnswerSelected: " +
                    "QID: " + question.getId());
            listener.onAnswerSelected(question, myAnswerIndex, opponentAnswerIndex);
        }
    }

    /**
     * me selects the local row of icons (true) or the opponent row (false); indexes outside 0 to
     * 3, such as the initial -1, leave every icon hidden.
     */
    public final void showAnswerIcon(boolean me, int index) {

        if (!me) {

            switch (index) {

                case 0:
                    oppAnswer1Icon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    oppAnswer2Icon.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    oppAnswer3Icon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    oppAnswer4Icon.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (index) {
                case 0:
                    myAnswer1Icon.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    myAnswer2Icon.setVisibility(View.VISIBLE);

                    break;
                case 2:
                    myAnswer3Icon.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    myAnswer4Icon.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Parses the "rsp" extra as JSON and acts only when success is true, data is present and
     * data.question_id equals this quiz's id, so answers for other questions are ignored. The
     * user_choice_index is stored for whichever player from_user_id names.
     */
    public BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String rsp = intent.getStringExtra("rsp");

            // Skips all work once the fragment has lost its activity.
            if (getActivity() != null) {

                if (rsp != null) {

                    JSONObject rootObj;

                    try {

                        rootObj = new JSONObject(rsp);

                        if (rootObj.has("success") &&
                                rootObj.getBoolean("success") &&
                                rootObj.has("data")) {

                            JSONObject dataObj = rootObj.getJSONObject("data");
                            Log.d(ChallengeActivity.TAG, TAG + ": onReceive: data: " + dataObj.toString());

                            if (quiz != null && dataObj.has("question_id")) {

                                // Two-player mode records either player's answer; solo mode,
                                // below, records only the local one.
                                if (!viewModel.soloMode) {

                                    if (quiz.getId().equals(dataObj.getString("question_id"))) {

                                        String fromUserId = dataObj.getString("from_user_id");

                                        // The flag checks make a duplicate broadcast for the same
                                        // player return before the stored index is overwritten.
                                        if (fromUserId.equals(prefManager.getUserId())) {
                                            if (iAnswered)
                                                return;
                                            myChoiceIndex = dataObj.getInt("user_choice_index");
                                        } else {
                                            if (opponentAnswered)
                                                return;
                                            oppChoiceIndex = dataObj.getInt("user_choice_index");
                                        }

                                        if (fromUserId.equals(prefManager.getUserId())) {
                                            iAnswered = true;
                                            viewModel.iAnswered = true;
                                        } else
                                            opponentAnswered = true;

                                        if (iAnswered && (opponentAnswered || viewModel.oppLeftChallenge ||
                                                viewModel.soloMode || !viewModel.oppOnline)) {


                                            finishRound();
                                        }
                                    }
                                } else {

                                    // Opponent answers are ignored in this mode
                                    if (quiz.getId().equals(dataObj.getString("question_id"))) {
                                        String fromUserId = dataObj.getString("from_user_id");
                                        if (fromUserId.equals(prefManager.getUserId())) {
                                            if (iAnswered)
                                                return;
                                            myChoiceIndex = dataObj.getInt("user_choice_index");
                                            iAnswered = true;
                                            viewModel.iAnswered = true;

                                            // soloMode is true in this branch, so once the local
                                            // answer is recorded the condition holds and the round
                                            // finishes at once.
                                            if (iAnswered && (opponentAnswered || viewModel.oppLeftChallenge ||
                                                    viewModel.soloMode || !viewModel.oppOnline)) {


                                                finishRound();
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Milera.getInstance().logException(ChallengeFragment2.class, e);
                        Log.e(ChallengeActivity.TAG, TAG + ": onReceive: " + e.getMessage(), e);
                    }
                }
            }
        }
    };

    /**
     * On a timeout broadcast for this question, marks the local player as answered with
     * myChoiceIndex left as it is (-1 unless a choice was recorded) and finishes without waiting
     * for the opponent.
     */
    public BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String qid = intent.getStringExtra("question_id");


            if (getActivity() != null) {

                boolean timeout = intent.getBooleanExtra("timeout", false);

                if (timeout) {

                    // question_id must match, so a late timeout for an earlier question does not
                    // end this one.
                    if (qid != null && quiz != null && qid.equals(quiz.getId())) {
                        iAnswered = true;
                        viewModel.iAnswered = true;
                        finishRound();
                    }
                }
            }
        }
    };

    /**
     * Takes the opponent's online state from the shared view model, not from the intent, so it
     * finishes only if oppOnline is already false when the broadcast arrives.
     */
    public BroadcastReceiver oppOfflineReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getActivity() != null) {

                Log.d(ChallengeActivity.TAG, TAG + ": oppOfflineReceiver: " +
                        "oppOfflineReceiver: " + viewModel.oppOnline);
                Log.d(ChallengeActivity.TAG, TAG + ": oppOfflineReceiver: iAnswered: " +
                        iAnswered);
                Log.d(ChallengeActivity.TAG, TAG + ": oppOfflineReceiver: oppLeftChallenge: " +
                        viewModel.oppLeftChallenge);
                Log.d(ChallengeActivity.TAG, TAG + ": oppOfflineReceiver: isOpponentOnline: " +
                        !viewModel.oppOnline);
                // If the local player has not answered yet, nothing happens here; answerReceiver
                // later sees oppOnline false and finishes on its own.
                if (iAnswered && !viewModel.oppOnline) {

                    finishRound();
                }
            }
        }
    };

    /**
     * Stores the intent's flag in this fragment's own oppLeftChallenge, which is also saved in the
     * bundle; answerReceiver reads the view model's copy instead.
     */
    public BroadcastReceiver oppLeftReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            oppLeftChallenge = intent.getBooleanExtra("oppLeftChallenge", false);

            Log.d(ChallengeActivity.TAG, TAG + ": onReceive: oppLeftChallenge: " +
                    oppLeftChallenge);

            // Before the local answer arrives this only records the flag.
            if (iAnswered && oppLeftChallenge) {
                finishRound();
            }
        }
    };



    /**
     * Can run with oppChoiceIndex still -1 after a timeout, an offline opponent or one who left,
     * in which case no opponent marker appears. The correct answer shows after 500 ms while the
     * listener is notified immediately.
     */
    public void finishRound() {

        showAnswerIcon(false, oppChoiceIndex);
        showCorrectAnswer(quiz.getCorrectAnswerIndex(), 500);
        notifyAnswerSelected(quiz, myChoiceIndex, oppChoiceIndex);
    }

    /**
     * myAnswer and oppAnswer are 0 to 3, or -1 when that player gave no answer.
     */
    public interface OnAnswerSelectedListener {
        void onAnswerSelected(Question question, int myAnswer, int oppAnswer);
    }

    /**
     * Registers the answer and opponent-left receivers on the application context and the offline
     * and timeout receivers on the activity, all as not exported; onDetach unregisters each on the
     * same context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(ChallengeActivity.TAG, TAG + ": onAttach: ");

        // If the activity does not implement the interface, listener stays null and results go
        // unreported.
        if (context instanceof OnAnswerSelectedListener) {
            listener = (OnAnswerSelectedListener) context;

        }

        // These action strings must match the ones the broadcasting side sends, or the receivers
        // never fire.
        ContextCompat.registerReceiver(Milera.getInstance(), answerReceiver,
                new IntentFilter("af.edu.milera.ReceiverChallengeQuestionCheck"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(Milera.getInstance(), oppLeftReceiver,
                new IntentFilter("af.edu.milera.ReceiverOppLeftChallenge"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (getActivity() != null) {
            ContextCompat.registerReceiver(getActivity(), oppOfflineReceiver, new IntentFilter(
                    "af.edu.milera.ReceiverOpponentOffline"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(getActivity(), timeoutReceiver, new IntentFilter(
                    "af.edu.milera.ReceiverTimeOut"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

    }
}
