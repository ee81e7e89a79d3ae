/*
 * Shows the phone number a verification code was sent to, takes the typed code, and forwards it or
 * a resend request to the host. The number comes from the arguments in onCreate or later from
 * setPhone. onAttach binds the host as listener only if it implements OnVerifyCodeListener, and
 * each notify method does nothing while the listener is null. setPhone, showCodeError and
 * startResendCountdown touch views, so they need onViewCreated to have run.
 */
package app.fragments;

import af.edu.milera.R;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class VerifyCodeFragment extends Fragment {

	public interface OnVerifyCodeListener {
		void onResendRequested();

		void onCodeSubmitted(String code);
	}

	public String phoneNumber;
	public EditText codeInput;
	public TextView resendView;
	public OnVerifyCodeListener listener;
	public TextView phoneView;

	public VerifyCodeFragment() {
		// Required empty public constructor
	}


	/**
	 * The phone number is stored under "param1" and read back in onCreate.
	 */
	public static VerifyCodeFragment newInstance(String param1) {
		VerifyCodeFragment fragment = new VerifyCodeFragment();
		Bundle args = new Bundle();
		args.putString("param1", param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			phoneNumber = getArguments().getString("param1");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_auth_verify_code, container, false);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button btnContinue = view.findViewById(R.id.btnContinue);
		codeInput = view.findViewById(R.id.etVerificationCode);
		resendView = view.findViewById(R.id.tvResendCode);
		phoneView = view.findViewById(R.id.tvPhone);
		// Formatting with %s turns a null number into the text "null" instead of throwing.
		phoneView.setText(String.format("%s", phoneNumber));

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeInput.getText().toString().trim();
				// The code is trimmed before it is forwarded. A blank code sets an error on the
				// field, and nothing is sent.
				if (validateCode()) {
					notifyCodeSubmitted(code);
				}
			}
		});

		resendView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				notifyResendRequested();
			}
		});

	}

	public void notifyResendRequested() {
		if (listener != null) {
			listener.onResendRequested();
		}
	}

	public void notifyCodeSubmitted(String code) {
		if (listener != null) {
			listener.onCodeSubmitted(code);
		}
	}

	public void setPhone(String phone) {
		this.phoneNumber = phone;
		phoneView.setText(String.format("%s", phone));
	}
	public void showCodeError(String errorString) {
		codeInput.setError(errorString);
	}

	/**
	 * Hides the resend link for 60000 ms, one minute, then shows it again only if the fragment
	 * still has an activity. The no-argument Handler binds to the calling thread's Looper, so this
	 * method must be called from a thread that has one, such as the main thread.
	 */
	public void startResendCountdown() {
		resendView.setVisibility(View.INVISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					resendView.setVisibility(View.VISIBLE);
				}
			}
		}, 60000);
	}

	public final boolean validateCode() {
		// Only an empty or blank field is rejected. Length and content are not checked here.
		if (codeInput.getText().toString().trim().isEmpty()) {
			codeInput.setError(getString(R.string.fui_enter_confirmation_code));
			return false;
		}
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A host that does not implement the interface is accepted silently. The fragment then
		// still shows but never reports codes or resend requests.
		if (context instanceof OnVerifyCodeListener) {
			listener = (OnVerifyCodeListener) context;
		}
	}
}
