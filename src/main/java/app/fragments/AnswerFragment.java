/*
 * Shows one question's four answer choices, marks the correct choice's image when the host
 * activity's shared answer-shown flag is on, and offers a bookmark icon whose behavior depends on
 * sourceType. newInstance packs the question and sourceType into arguments, onCreate reads them
 * back, and onViewCreated binds the views, cleans and displays the choices, and wires the clicks.
 * Toggle and bookmark clicks go to the listener that onAttach takes from the host, and that host
 * must also be a Questions2Activity for the casts on isAnswerShown to succeed.
 */
package app.fragments;

import af.edu.milera.R;
import af.edu.milera.activities.Questions2Activity;
import af.edu.milera.utils.PrefManager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import app.model.Question;
import app.util.AppUtils;

public class AnswerFragment extends Fragment {
    public static final String TAG = AnswerFragment.class.getSimpleName();

    public ImageView toggleAnswerView;
    public ImageView bookmarkView;

    public TextView answer1Text;
    public ImageView answer1Image;
    public TextView answer2Text;
    public ImageView answer2Image;
    public TextView answer3Text;
    public ImageView answer3Image;
    public TextView answer4Text;
    public ImageView answer4Image;

    /**
     * Its answered flag also serves as the bookmark state, which toggleBookmark flips and
     * updateBookmarkIcon reads.
     */
    public Question question;
    /**
     * 3 hides the bookmark and colors the user's choice, 4 shows a blue icon whose click only
     * removes, and 1 or 2 make the click toggle; any other value leaves the click doing nothing.
     */
    public int sourceType;

    /**
     * Set in onAttach and cleared in onDetach; every callback checks for null, so clicks after
     * detach are dropped.
     */
    public OnAnswerFragmentListener listener;

    public interface OnAnswerFragmentListener {
        void onToggleAnswer(boolean toggleAnswer);
        void onBookmarkAdded(Question question);
        void onBookmarkRemoved(Question question);
    }

    /**
     * The "question" and "sourceType" keys must match those read in onCreate.
     */
    public static AnswerFragment newInstance(Question question, int sourceType) {
        AnswerFragment fragment = new AnswerFragment();
        Bundle args = new Bundle();
        args.putParcelable("question", question);
        args.putInt("sourceType", sourceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            question = getArguments().getParcelable("question");
            sourceType = getArguments().getInt("sourceType");
        }
        PrefManager.getInstance(getContext());
        Log.d(TAG, "onCreate: " + question.getText());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: " + question.getText());
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_answer, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + question.getText());
    }

    /**
     * The listener receives the question before its flag changes, e.g. answered true leads to
     * onBookmarkRemoved, then false and the outline icon; with no listener neither the flag nor
     * the icon changes.
     */
    public void toggleBookmark() {
        if (listener != null) {
            if (question.isAnswered()) {
                listener.onBookmarkRemoved(question);
                question.setAnswered(false);
                bookmarkView.setImageResource(R.drawable.ic_bookmark);
            } else {
                listener.onBookmarkAdded(question);
                question.setAnswered(true);
                bookmarkView.setImageResource(R.drawable.ic_bookmark_blue);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind the views
        toggleAnswerView = view.findViewById(R.id.tvToggleAnswer);
        bookmarkView = view.findViewById(R.id.ivBookmark);
        answer1Text = view.findViewById(R.id.tvAns1);
        answer1Image = view.findViewById(R.id.ivAns1);
        answer2Text = view.findViewById(R.id.tvAns2);
        answer2Image = view.findViewById(R.id.ivAns2);
        answer3Text = view.findViewById(R.id.tvAns3);
        answer3Image = view.findViewById(R.id.ivAns3);
        answer4Text = view.findViewById(R.id.tvAns4);
        answer4Image = view.findViewById(R.id.ivAns4);

        // Clean the answer text
        question.getChoices().set(0, AppUtils.normalizeText(question.getChoices().get(0).replaceAll("\n","").replaceAll("&nbsp;","").trim()));
        question.getChoices().set(1, AppUtils.normalizeText(question.getChoices().get(1).replaceAll("\n","").replaceAll("&nbsp;","").trim()));
        question.getChoices().set(2, AppUtils.normalizeText(question.getChoices().get(2).replaceAll("\n","").replaceAll("&nbsp;","").trim()));
        question.getChoices().set(3, AppUtils.normalizeText(question.getChoices().get(3).replaceAll("\n","").replaceAll("&nbsp;","").trim()));

        // Set the answer text
        answer1Text.setText(question.getChoices().get(0));
        answer2Text.setText(question.getChoices().get(1));
        answer3Text.setText(question.getChoices().get(2));
        answer4Text.setText(question.getChoices().get(3));

        // Auto-size the answer text between the minimum and maximum sizes
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer1Text, getResources().getInteger(R.integer.answer_text_minimum), getResources().getInteger(R.integer.answer_text_maximum), 1, 2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer2Text, getResources().getInteger(R.integer.answer_text_minimum), getResources().getInteger(R.integer.answer_text_maximum), 1, 2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer3Text, getResources().getInteger(R.integer.answer_text_minimum), getResources().getInteger(R.integer.answer_text_maximum), 1, 2);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(answer4Text, getResources().getInteger(R.integer.answer_text_minimum), getResources().getInteger(R.integer.answer_text_maximum), 1, 2);

        updateBookmarkVisibility();
        updateBookmarkIcon();

        if (getActivity() != null) {
            // Every page reads the same activity flag, so a newly created page matches the current
            // show or hide state.
            updateAnswerVisibility(((Questions2Activity) getActivity()).isAnswerShown);
        }

        toggleAnswerView.setOnClickListener(v -> {
            if (getActivity() != null) {
                // The listener is told first and the flag is re-read afterwards, so the icon and
                // image only change if the callback actually updated isAnswerShown.
                notifyToggleAnswer(!((Questions2Activity) getActivity()).isAnswerShown);
                updateAnswerVisibility(((Questions2Activity) getActivity()).isAnswerShown);
            }
        });

        bookmarkView.setOnClickListener(v -> {
            if (sourceType == 4) {
                removeBookmark();
            } else if (sourceType == 2 || sourceType == 1) {
                toggleBookmark();
            }
        });

        // Review mode colors the chosen answer once, when the view is built.
        if (sourceType == 3) {
            highlightCorrectAnswer();
        }

        Log.d(TAG, "onViewCreated: " + question.getText());
    }

    public void removeBookmark() {
        if (listener != null) {
            listener.onBookmarkRemoved(question);
        }
    }

    public void notifyToggleAnswer(boolean toggleAnswerIfTrue) {
        if (listener != null) {
            listener.onToggleAnswer(toggleAnswerIfTrue);
        }
    }

    /**
     * Only the correct choice's image is touched; true shows it with the ic_show icon, false
     * removes it with ic_hide, and an index outside 0 to 3 changes no image.
     */
    public void updateAnswerVisibility(boolean toggleAnswer) {
        Log.d(TAG, "onPageSelected: toggleAnswer: " + toggleAnswer);
        if (toggleAnswer) {
            toggleAnswerView.setImageResource(R.drawable.ic_show);
        } else {
            toggleAnswerView.setImageResource(R.drawable.ic_hide);
        }
        int correctAnswerIndex = question.getCorrectChoiceIndex();
        switch (correctAnswerIndex) {
            case 0:
                setAnswerImageVisible(answer1Image, toggleAnswer);
                break;
            case 1:
                setAnswerImageVisible(answer2Image, toggleAnswer);
                break;
            case 2:
                setAnswerImageVisible(answer3Image, toggleAnswer);
                break;
            case 3:
                setAnswerImageVisible(answer4Image, toggleAnswer);
                break;
        }
    }

    public final void updateBookmarkIcon() {
        // Source 4 is always shown as bookmarked, whatever the answered flag holds.
        if (sourceType == 4 || question.isAnswered()) {
            bookmarkView.setImageResource(R.drawable.ic_bookmark_blue);
        } else {
            bookmarkView.setImageResource(R.drawable.ic_bookmark);
        }
    }

    public final void updateBookmarkVisibility() {
        if (sourceType == 3) {
            // INVISIBLE keeps the icon's space in the layout, unlike GONE.
            bookmarkView.setVisibility(View.INVISIBLE);
        } else {
            bookmarkView.setVisibility(View.VISIBLE);
        }
    }

    public final void setAnswerImageVisible(ImageView answerImageView, boolean isVisible) {
        if (isVisible) {
            answerImageView.setVisibility(View.VISIBLE);
        } else {
            // GONE also frees the image's layout space, so the row can shrink when the answer is
            // hidden.
            answerImageView.setVisibility(View.GONE);
        }
    }

    public final void colorAnswer(TextView answerTextView) {
        // E.g. user choice 2 and correct 2 gives the correct2 color, while user 1 and correct 3
        // gives incorrect1.
        if (question.getUserChoiceIndex() == question.getCorrectChoiceIndex()) {
            answerTextView.setTextColor(getResources().getColor(R.color.correct2));
        } else {
            answerTextView.setTextColor(getResources().getColor(R.color.incorrect1));
        }
    }

    // Color the user's chosen answer as correct or incorrect
    public void highlightCorrectAnswer() {
        // Only the chosen text is colored, so the correct choice is not marked when the user
        // picked another; an index outside 0 to 3, such as an unanswered question, colors nothing.
        int userChoiceIndex = question.getUserChoiceIndex();
        switch (userChoiceIndex) {
            case 0:
                {colorAnswer(answer1Text);}
                break;
            case 1:
                {colorAnswer(answer2Text);}
                break;
            case 2:
                {colorAnswer(answer3Text);}
                break;
            case 3:
                {colorAnswer(answer4Text);}
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement the listener, otherwise attaching fails at once with the
        // host's name in the message.
        if (context instanceof OnAnswerFragmentListener) {
            listener = (OnAnswerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnAnswerFragmentListener");
        }
    }

}
