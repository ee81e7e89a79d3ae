/*
 * Runs sign-in in one fragment container. PhoneEntryFragment reports the number, and a
 * VerifyCodeFragment is pushed while Firebase phone auth sends a code. That code, typed or
 * auto-verified, signs in to Firebase. checkPhone then asks the server whether the number exists
 * and swaps the verify screen for the existing-user or new-user password screen. Existing users
 * log in, optionally after a password reset. New users go on to CompleteProfileActivity with the
 * phone and password. phone and verificationId carry state between these steps and survive
 * recreation. All server calls go through sendRequest under this class's tag, and onStop cancels
 * any that are pending.
 */
package af.edu.milera.activities.auth;

import af.edu.milera.R;
import af.edu.milera.activities.CompleteProfileActivity;
import af.edu.milera.application.Milera;
import af.edu.milera.utils.PrefManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import app.auth.AuthProvider;
import app.auth.core.AuthComponent;
import app.fragments.ExistingPasswordFragment;
import app.fragments.NewUserPasswordFragment;
import app.fragments.PasswordResetFragment;
import app.fragments.PhoneEntryFragment;
import app.fragments.VerifyCodeFragment;
import app.network.ImageCache;
import app.network.RequestFactory;
import app.network.ResponseCallback;
import app.util.AppUtils;
import milera.ui.base.BaseLanguageActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in / sign-up screen. The phone number is verified with a code (Firebase phone auth),
 * then the server says whether the number has an account: an existing user enters the password
 * (or resets it), a new user chooses one and completes the profile.
 */
public class WelcomePageActivity extends BaseLanguageActivity implements PhoneEntryFragment.PhoneEnteredListener,
        VerifyCodeFragment.OnVerifyCodeListener, PasswordResetFragment.OnPasswordEnteredListener,
        NewUserPasswordFragment.PasswordSetListener, ExistingPasswordFragment.PasswordEntryListener {
    public static final String TAG = WelcomePageActivity.class.getSimpleName();
    public PrefManager prefManager;
    public RequestQueue requestQueue;
    /**
     * Gives both the PhoneAuthProvider used to send codes and the FirebaseAuth used to sign in.
     */
    public AuthProvider authProvider;
    /** Dial code and number without "+", e.g. "93700123456", as the server stores it. */
    public String phone;
    /**
     * Set by onCodeSent and cleared when a new number is entered; a typed code can only be checked
     * once it is set.
     */
    public String verificationId;
    /**
     * Comes from the last onCodeSent and is used only for resends. It is not saved in instance
     * state, so after recreation a resend takes the null branch of sendCode and starts a fresh
     * verification.
     */
    public PhoneAuthProvider.ForceResendingToken resendToken;

    public PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
            verificationId = id;
            resendToken = token;
            Fragment fragment = getCurrentFragment();
            // The countdown starts only if the verify screen is current and has its view; a code
            // sent after the user has left it changes nothing on screen.
            if (fragment instanceof VerifyCodeFragment && fragment.getView() != null) {
                ((VerifyCodeFragment) fragment).startResendCountdown();
            }
        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential credential) {
            // Firebase can verify the number without the code being typed; that credential takes
            // the same sign-in path as a typed code.
            signIn(credential);
        }

        @Override
        public void onVerificationFailed(FirebaseException e) {
            Log.d(TAG, "onVerificationFailed: " + e.getMessage());
            Toast.makeText(WelcomePageActivity.this, R.string.phone_verification_failed, Toast.LENGTH_LONG).show();
            // Pops the verify screen pushed by onPhoneEntered, so the user is back at phone entry.
            getSupportFragmentManager().popBackStack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_page);
        prefManager = PrefManager.getInstance(this);
        requestQueue = ImageCache.getInstance().getRequestQueue();
        authProvider = new AuthProvider(new AuthComponent(this));

        // On recreation the fragment manager restores the shown fragment itself, so only the
        // fields are read back. Showing the phone fragment again would replace the restored
        // screen.
        if (savedInstanceState != null) {
            phone = savedInstanceState.getString("phone");
            verificationId = savedInstanceState.getString("verificationId");
        } else {
            showFragment(PhoneEntryFragment.newInstance(), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("phone", phone);
        outState.putString("verificationId", verificationId);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pending server calls are dropped once the screen is stopped, so their callbacks, which
        // touch fragments and show toasts, do not run in the background.
        requestQueue.cancelAll(TAG);
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * replace swaps the container's content; with addToBackStack, Back undoes exactly that swap.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onPhoneEntered(String phone) {
        this.phone = phone;
        // Cleared so that a code submitted before the new onCodeSent arrives is rejected instead
        // of being paired with the previous number's id.
        verificationId = null;
        // The stored number has no "+", so it is added for display and for Firebase, e.g.
        // "93700123456" becomes "+93700123456".
        showFragment(VerifyCodeFragment.newInstance("+" + phone), true);
        sendCode(null);
    }

    public void sendCode(PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider provider = authProvider.getAuthRepository();
        if (token == null) {
            // Uses a 60-second timeout and passes this activity as the one the verification
            // callbacks run for.
            provider.verifyPhoneNumber("+" + phone, 60, TimeUnit.SECONDS, this, verificationCallbacks);
        } else {
            provider.verifyPhoneNumber("+" + phone, 60, TimeUnit.SECONDS, this, verificationCallbacks, token);
        }
    }

    @Override
    public void onResendRequested() {
        sendCode(resendToken);
    }

    @Override
    public void onCodeSubmitted(String code) {
        // Without an id from onCodeSent there is nothing to check the code against, so the code
        // error is shown.
        if (verificationId == null) {
            showCodeError();
            return;
        }
        signIn(PhoneAuthProvider.getCredential(verificationId, code));
    }

    public void showCodeError() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof VerifyCodeFragment) {
            ((VerifyCodeFragment) fragment).showCodeError(getString(R.string.invalid_verification_code));
        }
    }

    /**
     * Signs in to Firebase with the code, then asks the server whether the number has an account.
     */
    public void signIn(PhoneAuthCredential credential) {
        authProvider.getFirebaseAuth().signInWithCredential(credential).addOnCompleteListener(this, task -> {
            if (task.isSuccessful()) {
                // The server is only asked about the number after Firebase accepts the code; any
                // sign-in failure, a wrong code included, shows the code error.
                checkPhone();
            } else {
                showCodeError();
            }
        });
    }

    public void checkPhone() {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            sendRequest("checkPhone", params, (response, error) -> {
                JSONObject responseObj = parseResponse(response, error);
                if (responseObj == null) return;
                JSONObject data = responseObj.optJSONObject("data");
                // A missing data object or a missing exists flag counts as a new number.
                boolean exists = data != null && data.optBoolean("exists");
                // The verify screen is left: back from the password screen goes to the phone.
                getSupportFragmentManager().popBackStack();
                if (exists) {
                    showFragment(ExistingPasswordFragment.newInstance(phone), true);
                } else {
                    showFragment(NewUserPasswordFragment.newInstance(), true);
                }
            });
        } catch (JSONException e) {
            Milera.getInstance().logException(WelcomePageActivity.class, e);
        }
    }

    @Override
    public void onPasswordEntered2(String password) {
        login(password);
    }

    public void login(String password) {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            params.put("password", password);
            params.put("platform", 1);
            params.put("ip_address", Milera.getInstance().getLocalIpAddress());
            params.put("device_id", Milera.getInstance().getMacAddress());
            sendRequest("login", params, (response, error) -> {
                JSONObject responseObj = parseResponse(response, error);
                if (responseObj == null) return;
                if (responseObj.optBoolean("success")) {
                    // Stores the session, opens the main screen and finishes this one.
                    AppUtils.saveSignInData(WelcomePageActivity.this, prefManager, responseObj, false);
                } else {
                    Fragment fragment = getCurrentFragment();
                    // The error goes into the password field when that screen is current. After a
                    // reset, the current screen is PasswordResetFragment, so a toast is shown
                    // instead.
                    if (fragment instanceof ExistingPasswordFragment) {
                        ((ExistingPasswordFragment) fragment).showPasswordError(getString(R.string.wrong_password));
                    } else {
                        Toast.makeText(WelcomePageActivity.this, R.string.wrong_password, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            Milera.getInstance().logException(WelcomePageActivity.class, e);
        }
    }

    @Override
    public void onResetPassword() {
        // The number was verified with a code just before, so the new password is asked for here.
        showFragment(PasswordResetFragment.newInstance(), true);
    }

    /**
     * Sets the new password for the verified phone on the server and then logs in with it, so a
     * successful reset ends signed in.
     */
    @Override
    public void onPasswordEntered(String password) {
        try {
            JSONObject params = new JSONObject();
            params.put("phone", phone);
            params.put("password", password);
            sendRequest("resetPassword", params, (response, error) -> {
                JSONObject responseObj = parseResponse(response, error);
                if (responseObj == null) return;
                if (responseObj.optBoolean("success")) {
                    login(password);
                } else {
                    Toast.makeText(WelcomePageActivity.this, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
                }
            });
        } catch (JSONException e) {
            Milera.getInstance().logException(WelcomePageActivity.class, e);
        }
    }

    @Override
    public void onPasswordSet(String password) {
        // Nothing is registered here. The phone and chosen password pass as extras to
        // CompleteProfileActivity, and this activity stays on the stack beneath it.
        Intent intent = new Intent(this, CompleteProfileActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("password", password);
        startActivity(intent);
    }

    public void sendRequest(String endpoint, JSONObject params, ResponseCallback callback) {
        // The endpoint is appended to the API base, e.g. "login" or "checkPhone". The tag is what
        // onStop cancels by.
        Request<?> request = RequestFactory.postJsonRequest(prefManager.getApi() + endpoint, params.toString(), callback);
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * The response as JSON, or null after telling the user about a network or format problem.
     */
    public JSONObject parseResponse(String response, VolleyError error) {
        // A body that is not JSON, a Volley error, and a null response with no error all fall
        // through to the same toast. Callers return on null, so a failed call leaves the current
        // screen unchanged.
        if (response != null) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                Milera.getInstance().logException(WelcomePageActivity.class, e);
            }
        } else if (error != null) {
            Log.d(TAG, "onErrorResponse: " + AppUtils.volleyErrorToString(TAG, error));
        }
        Toast.makeText(this, R.string.network_problem_try_again, Toast.LENGTH_LONG).show();
        return null;
    }
}
