package app.fragments;

import af.edu.milera.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import app.model.Question;
import app.util.AppUtils;

public class QuestionFragment extends Fragment {
	public Question question;
	public TextView questionView;


	public QuestionFragment() {
		// Required empty public constructor
	}

	/**
	 * The question travels as a Parcelable under param1 and is read back in onCreate.
	 */
	public static QuestionFragment newInstance(Question question) {
		QuestionFragment fragment = new QuestionFragment();
		Bundle args = new Bundle();
		args.putParcelable("param1", question);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			question= getArguments().getParcelable("param1");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_question, container, false);
	}

	// This event is triggered soon after onCreateView().
	// Any view setup should occur here.  E.g., view lookups and attaching view listeners.
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Setup any handles to view objects here
		super.onViewCreated(view, savedInstanceState);


		questionView = view.findViewById(R.id.tvQuestion);
		// Newlines and "&nbsp;" are stripped and the text is trimmed before normalizing. The
		// result is written back into question, so later getText calls return the cleaned text.
		question
      .setText(AppUtils.normalizeText(question.getText().replaceAll("\n", "").replaceAll("&nbsp;", "").trim()));
		questionView.setText(question.getText());

		// The bounds come from integer resources. 1 is the step granularity and 2 is
		// TypedValue.COMPLEX_UNIT_SP, so sizes are in sp.
		TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(questionView,
        getResources().getInteger(R.integer.question_text_minimum),
        getResources().getInteger(R.integer.question_text_maximum), 1, 2);
	}
}
