/*
 * Shows one four-choice question and reacts only to the first answer, whether that is a tap or a
 * timeout broadcast. newInstance puts the Question in the arguments, onCreate reads it back and
 * restores the answered flag, and onViewCreated cleans the texts and fills the views. checkAnswer
 * sets answered, schedules highlightAnswer animations and sounds, and reports the result to the
 * host activity through AnswerListener. The timeout receiver is registered in onAttach and
 * unregistered in onDetach, so it listens only while the fragment is attached.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.application.Milera;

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
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import app.model.Question;
import app.util.AppUtils;

public class QuizFragment extends Fragment implements View.OnClickListener {

  public TextView questionView;
  public TextView answer1View;
  public TextView answer2View;
  public TextView answer3View;
  public TextView answer4View;

  /**
   * Read from the arguments; onViewCreated rewrites its text and choices in place.
   */
  public Question quiz;

  /**
   * Set by checkAnswer and kept in the saved state. Once it is true, taps and timeout broadcasts
   * are ignored.
   */
  public boolean answered;

  /**
   * Holds the host activity when it implements AnswerListener, otherwise null; it is cleared on
   * detach.
   */
  public AnswerListener answerListener;
  public static final String TAG = QuizFragment.class.getSimpleName();

  public static QuizFragment newInstance(Question quiz) {
    QuizFragment fragment = new QuizFragment();
    Bundle bundle = new Bundle();
    // Stored under the "QUIZ" key that onCreate reads back.
    bundle.putParcelable("QUIZ", quiz);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      quiz = getArguments().getParcelable("QUIZ");
    }

    // Restoring answered stops a recreated fragment from accepting a second answer to the same
    // question.
    if (savedInstanceState != null)
      answered = savedInstanceState.getBoolean("answered");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_exam, container, false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    answerListener = null;
    // Balances the registration made in onAttach.
    getActivity().unregisterReceiver(answerReceiver);
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause: ");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("answered", answered);
  }

  /**
   * Runs after delay milliseconds on a Handler bound to the calling thread's looper. Ids 0 to 3
   * select the answer views in order, and any other id, such as -1, does nothing. A correct answer
   * gets the correct background and sound and a 500 ms bounce; a wrong one gets the incorrect
   * background and sound and a shake.
   */
  public final void highlightAnswer(int answerId, boolean isCorrect, int delay){

    new Handler().postDelayed(() -> {

      if (answerId == 0){

        if (isCorrect) {
          answer1View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
          Milera.getInstance().broadcastStartMusic(R.raw.correct);
          YoYo.with(Techniques.BounceIn).duration(500).playOn(answer1View);
        } else {
          answer1View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
          Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
          YoYo.with(Techniques.Shake).duration(500).playOn(answer1View);
        }

      } else if (answerId == 1){

        if (isCorrect) {
          answer2View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
          Milera.getInstance().broadcastStartMusic(R.raw.correct);
          YoYo.with(Techniques.BounceIn).duration(500).playOn(answer2View);
        } else {
          answer2View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
          Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
          YoYo.with(Techniques.Shake).duration(500).playOn(answer2View);
        }

      } else if (answerId == 2){

        if (isCorrect) {
          answer3View.setBackgroundResource(R.drawable.bg_exam_quiz_correct);
          Milera.getInstance().broadcastStartMusic(R.raw.correct);
          YoYo.with(Techniques.BounceIn).duration(500).playOn(answer3View);
        } else {
          answer3View.setBackgroundResource(R.drawable.bg_exam_quiz_incorrect);
          Milera.getInstance().broadcastStartMusic(R.raw.incorrect);
          YoYo.with(Techniques.Shake).duration(500).playOn(answer3View);
        }

      } else if (answerId == 3){

        if (isCorrect) {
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

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    questionView = view.findViewById(R.id.tvQuestion);
    answer1View = view.findViewById(R.id.tvAnswer1);
    answer2View = view.findViewById(R.id.tvAnswer2);
    answer3View = view.findViewById(R.id.tvAnswer3);
    answer4View = view.findViewById(R.id.tvAnswer4);

    answer1View.setOnClickListener(this);
    answer2View.setOnClickListener(this);
    answer3View.setOnClickListener(this);
    answer4View.setOnClickListener(this);

    if (quiz != null) {

      // Strips line breaks, trims and normalizes the question and the first four choices, writing
      // the results back into quiz. At least four choices must exist, since get(3) is read.
      quiz.setText(AppUtils.normalizeText(quiz.getText().replaceAll("\n", "").trim()));
      quiz.getChoices().set(0,
              AppUtils.normalizeText(quiz.getChoices().get(0).replaceAll("\n", "").trim()));
      quiz.getChoices().set(1,
              AppUtils.normalizeText(quiz.getChoices().get(1).replaceAll("\n", "").trim()));
      quiz.getChoices().set(2,
              AppUtils.normalizeText(quiz.getChoices().get(2).replaceAll("\n", "").trim()));
      quiz.getChoices().set(3,
              AppUtils.normalizeText(quiz.getChoices().get(3).replaceAll("\n", "").trim()));

      questionView.setText(quiz.getText());
      answer1View.setText(quiz.getChoices().get(0));
      answer2View.setText(quiz.getChoices().get(1));
      answer3View.setText(quiz.getChoices().get(2));
      answer4View.setText(quiz.getChoices().get(3));

      // Text shrinks to fit in 1 sp steps, from 22 sp down to 12 sp for the question and from 18
      // sp down to 12 sp for the answers.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(questionView, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer1View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer2View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer3View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer4View, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);

      Log.d(TAG, quiz.getText());
      Log.d(TAG, quiz.getChoices().get(0));
      Log.d(TAG, quiz.getChoices().get(1));
      Log.d(TAG, quiz.getChoices().get(2));
      Log.d(TAG, quiz.getChoices().get(3));

    }
  }

  /**
   * answered is set first, so later taps and timeouts are ignored. Example: with correct index 2
   * and answerId 0, the first view shakes at once, the third bounces after 1000 ms, and the
   * listener receives false. A timeout passes -1, which highlightAnswer ignores, so when the
   * correct index is between 0 and 3 only the correct choice lights up, after one second.
   */
  public void checkAnswer(int answerId) {
    Log.d(TAG, "checkAnswerAndResponse: QID: " + quiz.getId());
    answered = true;

    boolean isCorrect = quiz.getCorrectChoiceIndex() == answerId;
    if (isCorrect) {
      highlightAnswer(answerId, true, 250);
      notifyAnswer(quiz, answerId, true);
    } else {
      highlightAnswer(answerId, false, 0);
      highlightAnswer(quiz.getCorrectChoiceIndex(), true, 1000);
      notifyAnswer(quiz, answerId, false);
    }

  }

  public void notifyAnswer(Question quiz, int answerId, boolean isCorrectAnswer) {
    // The answer is reported only when the host implements AnswerListener.
    if (answerListener != null) {
      Log.d(TAG, "onAnswerSelected: QID: " + quiz.getId());
      answerListener.onAnswerSelected(quiz, answerId, isCorrectAnswer);
    }
  }

  @Override
  public void onClick(View v) {
    if (!answered) {
      // Maps the four views to indices 0 to 3, the same order as getChoices.
      switch (v.getId()) {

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
  public void onAttach(Context context) {
    super.onAttach(context);

    // The listener is taken from the context only when it implements the interface.
    if (context instanceof AnswerListener){
      answerListener = (AnswerListener) context;
    }

    // Registers for the timeout action as not exported, so broadcasts from other apps do not reach
    // the receiver.
    app.util.compat.ContextCompat.registerReceiver(getActivity(), answerReceiver,
        new IntentFilter("af.edu.milera.ReceiverQuestionTimeoutReceiver"),
        Context.RECEIVER_NOT_EXPORTED);
  }

  // A timeout broadcast for this question counts as a wrong answer.
  public BroadcastReceiver answerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing qid becomes "" before the comparison with the question id, and broadcasts for
      // other questions are ignored.
      String qid = intent.hasExtra("qid") ? intent.getStringExtra("qid") : "";
      if (!answered && qid.equals(quiz.getId())){
        checkAnswer(-1);
      }
    }
  };

  /**
   * Implemented by the host activity to receive the question, the chosen index (-1 on timeout) and
   * whether the answer was correct.
   */
  public interface AnswerListener {
    void onAnswerSelected(Question quiz, int answerId, boolean isCorrectAnswer);
  }
}
