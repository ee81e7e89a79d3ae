/*
 * Collects a new password typed twice and passes it to the host activity once both entries agree
 * and meet the length rule. The register button runs validateForm and then notifyPasswordSet.
 * updateButtonText lets the host relabel that same button when the screen is used for a reset.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class NewUserPasswordFragment extends Fragment {
    private static final String TAG = NewUserPasswordFragment.class.getSimpleName();
    /**
     * Kept as a field so updateButtonText can relabel it; it is null until onViewCreated.
     */
    private Button registerButton;
    private PasswordSetListener listener;

    private EditText passwordInput;
    private EditText retypeInput;

    public NewUserPasswordFragment() {
        // Required empty public constructor
    }

    public static NewUserPasswordFragment  newInstance() {
        NewUserPasswordFragment fragment = new NewUserPasswordFragment ();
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
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_auth_enter_password_new_user, container, false);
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
        retypeInput = view.findViewById(R.id.etRetypePassword);

        // The trimmed password is read before validation, but it reaches the host only when
        // validateForm returns true.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String password = passwordInput.getText().toString().trim();
                if (validateForm())
                    notifyPasswordSet(password);
            }
        });
    }

    public void notifyPasswordSet(String password) {
        if (listener != null) listener.onPasswordSet(password);
    }

    /**
     * Any value other than 2 shows the register label. Call this only after onViewCreated, since
     * registerButton is bound there.
     */
    public void updateButtonText(int areCreds) {
        Log.d(TAG, "setViewForType: " + areCreds);
        // Type 2 is the password reset flow
        if (areCreds == 2) {
            registerButton.setText(R.string.reset);
        } else {
            registerButton.setText(R.string.register);
        }
    }

    /**
     * Checks run in this order: password present, password at least 6 characters, retype present,
     * retype equal to password. Both fields are trimmed before the comparison, so "secret1 " and
     * "secret1" match. The method stops at the first failure and marks only that field.
     */
    private boolean validateForm() {
        String password = passwordInput.getText().toString().trim();
        String retypePassword = retypeInput.getText().toString().trim();

        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.enter_your_password));
            return false;
        }

        if (password.length() < 6) {
            passwordInput.setError(getString(R.string.invalid_password_lendth));
            return false;
        }



        if (retypePassword.isEmpty()) {
            retypeInput.setError(getString(R.string.enter_your_retype_password));
            return false;
        }

        if (!retypePassword.equals(password)) {
            retypeInput.setError(getString(R.string.password_deosnt_match));
            return false;
        }


        return true;
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement PasswordSetListener throws, so every
        // successful attach has a listener until onDetach.
        if (context instanceof PasswordSetListener) {
            listener = (PasswordSetListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onPhoneEnteredListener");
        }
    }

    public interface PasswordSetListener {
        public void onPasswordSet(String password);
    }
}
