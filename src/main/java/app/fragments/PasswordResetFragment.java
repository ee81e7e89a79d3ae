/*
 * Collects a new password twice, checks it, and passes the trimmed value to the hosting activity.
 * The host is bound as the listener in onAttach and cleared in onDetach. onViewCreated wires the
 * button so that a tap runs validateInputs, and notifyPasswordEntered is called only when every
 * check passes.
 */
package app.fragments;

import af.edu.milera.R;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

public class PasswordResetFragment extends Fragment {
	public EditText passwordInput;
	public static final String TAG = PasswordResetFragment.class.getSimpleName();
	public OnPasswordEnteredListener listener;
	public Button registerButton;
	public EditText retypePasswordInput;

	public PasswordResetFragment() {
		// Required empty public constructor
	}


	/**
	 * The arguments bundle is empty; the factory only makes sure getArguments is non-null.
	 */
	public static PasswordResetFragment newInstance() {
		PasswordResetFragment fragment = new PasswordResetFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_phone_auth_reset_password, container, false);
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

		registerButton = view.findViewById(R.id.btnRegister);
		passwordInput = view.findViewById(R.id.etPassword);
		retypePasswordInput = view.findViewById(R.id.etRetypePassword);
		// The button keeps its layout id btnRegister but is relabelled here with the reset string.
		registerButton.setText(R.string.reset);
		// The password is read before validation but is forwarded only if validateInputs returns
		// true, so a failed check never reaches the listener.
		registerButton.setOnClickListener(v -> {
			String password = passwordInput.getText().toString().trim();
			if (validateInputs()) {
				notifyPasswordEntered(password);
			}
		});
	}

	/**
	 * Does nothing once onDetach has nulled the listener, so a late click cannot reach a detached
	 * host.
	 */
	public void notifyPasswordEntered(String code) {
		if (listener != null) {
			listener.onPasswordEntered(code);
		}
	}

	/**
	 * Only logs the type; no view state is changed.
	 */
	public void setViewForType(int type) {
		Log.d(TAG, "setViewForType: " + type);
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which sets its error on the
	 * matching field: empty password, password shorter than 6 characters, empty retype, then
	 * retype not equal. Both values are trimmed first, so "  abc123 " counts as 6 characters and
	 * matches "abc123". A password of "abc" fails the length check, and the retype field is never
	 * examined.
	 */
	public final boolean validateInputs() {
		String password = passwordInput.getText().toString().trim();
		String retypePassword = retypePasswordInput.getText().toString().trim();

		if (password.isEmpty()) {
			passwordInput.setError(getString(R.string.enter_your_password));
			return false;
		}
		if (password.length() < 6 ) {
			passwordInput.setError(getString(R.string.invalid_password_lendth));
			return false;
		}

		if (retypePassword.isEmpty()) {
			retypePasswordInput.setError(getString(R.string.enter_your_retype_password));
			return false;
		}

		if (!retypePassword.equals(password)) {
			retypePasswordInput.setError(getString(R.string.password_deosnt_match));
			return false;
		}

		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host context must implement the listener, and any other context makes attach throw,
		// so this fragment always has a receiver while attached.
		if (context instanceof OnPasswordEnteredListener) {
			listener = (OnPasswordEnteredListener) context;
		} else {
			throw new RuntimeException(context.toString()
					+ " must implement onPhoneEnteredListener");
		}
	}

	public interface OnPasswordEnteredListener {
		void onPasswordEntered(String password);
	}
}
