/*
 * Lets a returning user enter the password for a phone number and passes either that password or a
 * reset request to the host activity. The phone number arrives as an argument, is read in onCreate
 * and is shown in onViewCreated. The sign-in button validates the field before calling the host
 * through PasswordEntryListener.
 */
package app.fragments;

import af.edu.milera.R;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class ExistingPasswordFragment extends Fragment {
    /**
     * Argument key for the phone number, shared by newInstance and onCreate.
     */
    private static final java.lang.String PHONE = "param1";
    private PasswordEntryListener listener;

    private EditText passwordInput ;
    private String phone;
    private TextView phoneView;

    public ExistingPasswordFragment() {
        // Required empty public constructor
    }

    public static ExistingPasswordFragment  newInstance(String param1) {
        ExistingPasswordFragment fragment = new ExistingPasswordFragment ();
        Bundle args = new Bundle();
        args.putString(PHONE, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            phone = getArguments().getString(PHONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phone_auth_enter_password_existing_user, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button signInButton = view.findViewById(R.id.btnSignIn);
        Button resetButton = view.findViewById(R.id.btnResetPassword);
        passwordInput = view.findViewById(R.id.etPassword);
        phoneView = view.findViewById(R.id.tvPhone);

        // When no phone argument was given, String.format with %s displays the text "null".
        phoneView.setText(String.format("%s", phone));

        // The trimmed field text is sent to the host only when validatePassword accepts it;
        // otherwise the field shows an error and nothing is sent.
        signInButton.setOnClickListener(view1 -> {
            String phone2 = passwordInput.getText().toString().trim();
            if (validatePassword())
                notifyPasswordEntered(phone2);
        });
        resetButton.setOnClickListener(view12 -> notifyResetPassword());
    }

    public void notifyPasswordEntered(String password) {
        if (listener != null) listener.onPasswordEntered2(password);
    }

    public void notifyResetPassword() {
        if (listener != null) listener.onResetPassword();
    }

    /**
     * Must be called after onViewCreated, because passwordInput is bound there.
     */
    public void showPasswordError(String error) {
        passwordInput.setError(error);
    }

    /**
     * Also must be called after onViewCreated, because phoneView is null before then.
     */
    public void setPhone(String phone) {
        this.phone = phone;
        phoneView.setText(String.format("%s", phone));
    }

    /**
     * The trimmed input must be non-empty and at least 6 characters long. For example, "  abc12 "
     * trims to 5 characters and gets the length error. Only the first rule that fails sets an
     * error.
     */
    private boolean validatePassword() {
        String password = passwordInput.getText().toString().trim();
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.enter_your_password));
            return false;
        }

        if (password.length() < 6) {
            passwordInput.setError(getString(R.string.invalid_password_lendth));
            return false;
        }
        return true;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement PasswordEntryListener throws, so the host
        // callbacks are guaranteed after attach.
        if (context instanceof PasswordEntryListener) {
            listener = (PasswordEntryListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onPhoneEnteredListener");
        }
    }

    public interface PasswordEntryListener {
        public void onPasswordEntered2(String password);
        public void onResetPassword();
    }
}
