/*
 * Shows one four-choice question in a head-to-head challenge, marks the player's and the
 * opponent's picks with icons, and reports the outcome to the host context. newInstance packs the
 * question and the opponent's answered copy of it as arguments, and onCreate reads them back.
 * onViewCreated binds the views and fills them with cleaned text. A tap goes through onClick to
 * checkAnswer, which shows the icons, schedules delayed feedback and calls the listener;
 * onAnswerTimeout reports a missed answer instead. The answered flag, kept across recreation by
 * onSaveInstanceState, makes onClick ignore taps once an answer or timeout has been recorded.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.ChallengeActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.model.Question;
import app.model.UserProfile2;
import app.util.AppUtils;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import androidx.core.widget.TextViewCompat;

public class ChallengeFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = ChallengeFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance; onCreate reads back the QUIZ and QUESTION_USER_1
     * entries.
     */
    private static final String QUIZ = "QUIZ";
    private static final String USER = "USER";
    private static final String EXAM_ID = "EXAM_ID";
    private static final String QUESTION_USER_1 = "QUESTION_USER_1";
    private Question quiz;

    private ImageView oppAnswer1Icon;
    private ImageView oppAnswer2Icon;
    private ImageView oppAnswer3Icon;
    private ImageView oppAnswer4Icon;

    private ImageView myAnswer1Icon;
    private ImageView myAnswer2Icon;
    private ImageView myAnswer3Icon;
    private ImageView myAnswer4Icon;

    private TextView questionView;
    private TextView answer1View;
    private TextView answer2View;
    private TextView answer3View;
    private TextView answer4View;

    /**
     * The opponent's choice index, taken from userQuestion in onCreate. It stays -1 when there is
     * no opponent question, and showAnswerIcon shows nothing for -1 because it only handles 0 to
     * 3.
     */
    private int userIndex = -1;
    /**
     * Set by checkAnswer and onAnswerTimeout; once true, onClick drops every tap. It is stored
     * under the "answered" key so a recreated fragment keeps the same state.
     */
    private boolean answered;
    private boolean selfAnswered = false;
    /**
     * Assigned in onAttach only when the host implements OnAnswerSelectedListener and cleared in
     * onDetach; while it is null, notifyAnswerSelected does nothing.
     */
    private OnAnswerSelectedListener listener;
    private Question userQuestion;

    public ChallengeFragment() {
        // Required empty public constructor
    }

    /**
     * The values travel as fragment arguments rather than constructor parameters, so a fragment
     * recreated through the empty constructor still finds them in onCreate.
     */
    public static Fragment newInstance(Question quiz, UserProfile2 user, String examId, Question user1Question) {
        Fragment fragment = new ChallengeFragment();
        Bundle args = new Bundle();
        args.putParcelable(QUIZ, quiz);
        args.putParcelable(USER, user);
        args.putString(EXAM_ID, examId);
        args.putParcelable(QUESTION_USER_1, user1Question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            quiz = getArguments().getParcelable(QUIZ);
            userQuestion = getArguments().getParcelable(QUESTION_USER_1);
        }

        // Restores both flags saved by onSaveInstanceState, so a question answered before
        // recreation does not accept a new tap.
        if (savedInstanceState != null) {
            answered = savedInstanceState.getBoolean("answered");
            selfAnswered = savedInstanceState.getBoolean("iAnswered");
        }
        PrefManager.getInstance(getContext());

        // The opponent's pick is read from their copy of the question; with no copy, userIndex
        // keeps its -1 default.
        if (userQuestion != null) {
            userIndex = userQuestion.getUserChoiceIndex();
            Log.d(TAG, String.format("Questions: id: %s, uIndex: %s", userQuestion.getId(),userQuestion.getUserChoiceIndex()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_challenge, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("answered", answered);
        outState.putBoolean("iAnswered", selfAnswered);
    }

    /**
     * Marks the answer view at position as correct or incorrect, plays the matching sound and runs
     * a bounce or shake animation once delay milliseconds have passed. A position outside 0 to 3
     * schedules a task that changes nothing.
     */
    private void showFeedback(int position, boolean correct, int delay) {



        new Handler().postDelayed(() -> {
            if (position == 0) {
                if (correct) {
                    answer1View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                    Milera.getInstance().broadcastStartMusic(R.raw.correct);
                    YoYo.with(Techniques.BounceIn).duration(500).playOn(answer1View);
                } else {
                    answer1View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
                    Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
                    YoYo.with(Techniques.Shake).duration(500).playOn(answer1View);
                }
            } else if (position == 1) {
                if (correct) {
                    answer2View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                    Milera.getInstance().broadcastStartMusic(R.raw.correct);
                    YoYo.with(Techniques.BounceIn).duration(500).playOn(answer2View);
                } else {
                    answer2View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
                    Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
                    YoYo.with(Techniques.Shake).duration(500).playOn(answer2View);
                }
            } else if (position == 2) {
                if (correct) {
                    answer3View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                    Milera.getInstance().broadcastStartMusic(R.raw.correct);
                    YoYo.with(Techniques.BounceIn).duration(500).playOn(answer3View);
                } else {
                    answer3View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
                    Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
                    YoYo.with(Techniques.Shake).duration(500).playOn(answer3View);
                }
            } else if (position == 3) {
                if (correct) {
                    answer4View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
                    Milera.getInstance().broadcastStartMusic(R.raw.correct);
                    YoYo.with(Techniques.BounceIn).duration(500).playOn(answer4View);
                } else {
                    answer4View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
                    Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
                    YoYo.with(Techniques.Shake).duration(500).playOn(answer4View);
                }
            }
        }, delay);


    }

    /**
     * Positions are zero-based, matching getCorrectChoiceIndex. If the tap is correct, feedback
     * appears at 250 ms. If it is wrong, the tapped view is marked incorrect at 250 ms and the
     * correct one is revealed at 1000 ms. For example, with correct index 2 and a tap on 0,
     * answer1View shakes first and answer3View bounces later. The listener is called right away in
     * both branches, before either delayed feedback runs.
     */
    public void checkAnswer(int position) {

        Log.d(TAG, "checkAnswerAndResponse: QID: " + quiz.getId());
        answered = true;
        showAnswerIcon(true, position);

        // The opponent's icon is drawn only when an opponent copy exists, so the player sees both
        // picks at the moment of answering.
        if (userQuestion != null) {
            showAnswerIcon(false, userIndex);
        }

        if (quiz.getCorrectChoiceIndex() == position) {
            showFeedback(position, true, 250);
            notifyAnswerSelected(quiz, position, userIndex);
        } else {
            showFeedback(position, false, 250);
            showFeedback(quiz.getCorrectChoiceIndex(), true, 1000);
            notifyAnswerSelected(quiz, position, userIndex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These views must be bound before any tap reaches checkAnswer, because showAnswerIcon and
        // showFeedback read these fields.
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

        // Without a question, the views keep whatever text the layout gives them.
        if (quiz != null) {

            // Newlines and "&nbsp;" are removed before normalizeText, and the cleaned strings are
            // written back into quiz itself. The choices list must be mutable and hold at least
            // four entries, or set and get throw.
            quiz.setText(AppUtils.normalizeText(quiz.getText().replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            quiz.getChoices().set(0,AppUtils.normalizeText(quiz.getChoices().get(0).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            quiz.getChoices().set(1,AppUtils.normalizeText(quiz.getChoices().get(1).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            quiz.getChoices().set(2,AppUtils.normalizeText(quiz.getChoices().get(2).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
            quiz.getChoices().set(3,AppUtils.normalizeText(quiz.getChoices().get(3).replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));

            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getText());
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getChoices().get(0));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getChoices().get(1));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getChoices().get(2));
            Log.d(ChallengeActivity.TAG, TAG + ": " + quiz.getChoices().get(3));

            questionView.setText(quiz.getText());
            answer1View.setText(quiz.getChoices().get(0));
            answer2View.setText(quiz.getChoices().get(1));
            answer3View.setText(quiz.getChoices().get(2));
            answer4View.setText(quiz.getChoices().get(3));

            // Uniform auto-sizing: min, max, step size in sp
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(questionView, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP);
            // Answer views get a lower maximum size (18 sp) than the question (22 sp), so longer
            // choices shrink to fit their boxes.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer1View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer2View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer3View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer4View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

    }

    /**
     * myReponse is the tapped index, or -1 for a timeout; oppResponse is the opponent's index, or
     * -1 when there is none.
     */
    public void notifyAnswerSelected(Question question, int myReponse, int oppResponse) {
        if (listener != null) {
            Log.d(ChallengeActivity.TAG, TAG + ": onAnswerSelected: QID: " + question.getId());
            listener.onAnswerSelected(question, myReponse, oppResponse);
        }
    }

    /**
     * Reports -1 as the player's choice, the same value userIndex uses for "no answer". It sets
     * answered, so a later tap is not counted as a second answer.
     */
    public void onAnswerTimeout() {
        // quiz is null-checked only for these log lines; the notify call below still receives it
        // as is.
        Log.d(TAG, "onAnswerTimeout: " + quiz);
        if (quiz != null) {
            Log.d(TAG, "onAnswerTimeout: " + quiz.getId());
            Log.d(TAG, "onAnswerTimeout: " + quiz.getCorrectChoiceIndex());
        }
        answered = true;
        // Unlike checkAnswer, this shows no icons and no feedback; it only records the timeout and
        // informs the host.
        notifyAnswerSelected(quiz, -1, userIndex);
    }

    /**
     * When from_me is true, the icon goes in the player's column, otherwise in the opponent's
     * column. Icons are only ever made visible here, never hidden, and any other position, such as
     * -1, is ignored.
     */
    private void showAnswerIcon(boolean from_me, int position) {

        if (from_me) {
            switch (position) {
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
        } else {
            switch (position) {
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
        }
    }

    /**
     * Maps each answer view to its zero-based choice index. Because answered is set inside
     * checkAnswer, only the first tap is counted.
     */
    @Override
    public void onClick(View view) {
        if (!answered) {
            switch (view.getId()) {
                case R.id.tvAnswer1:
                    checkAnswer(0);
                    break;
                case R.id.tvAnswer2:
                    checkAnswer(1);
                    break;
                case R.id.tvAnswer3:
                    checkAnswer(2);
                    break;
                case R.id.tvAnswer4:
                    checkAnswer(3);
                    break;
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without the interface is accepted here; it simply receives no answer callbacks.
        if (context instanceof OnAnswerSelectedListener) {
            listener = (OnAnswerSelectedListener) context;
        }
    }

    /**
     * Called once per question, from checkAnswer or onAnswerTimeout, with the question object that
     * was shown.
     */
    public interface OnAnswerSelectedListener {
        void onAnswerSelected(Question question, int myAnswer, int oppAnswer);
    }
}
