// Stand-in for com.google.firebase.auth.PhoneAuthProvider (firebase-auth, not served here). No SMS
// is sent: verifyPhoneNumber "sends" the code SMS_CODE (logged, and readable by tests through
// getSentCode) and hands a verification id to onCodeSent on the main thread; a credential made
// from that id and code signs in through FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";

    /** The code every verification sends. */
    public static String SMS_CODE = "123456";

    private static final Map<String, String[]> verifications = new HashMap<>();
    private static final Map<String, String> sentCodes = new HashMap<>();

    private final FirebaseAuth auth;

    private PhoneAuthProvider(FirebaseAuth auth) {
        this.auth = auth;
    }

    public static PhoneAuthProvider getInstance() {
        return new PhoneAuthProvider(FirebaseAuth.getInstance());
    }

    public static PhoneAuthProvider getInstance(FirebaseAuth auth) {
        return new PhoneAuthProvider(auth);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]{8,15}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")));
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        final String code = SMS_CODE;
        synchronized (verifications) {
            verifications.put(verificationId, new String[]{phoneNumber, code});
            sentCodes.put(phoneNumber, code);
        }
        Log.i(TAG, "SMS to " + phoneNumber + ": verification code " + code);
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The last code "sent" to this number, or null: the stand-in's SMS inbox. */
    public static String getSentCode(String phoneNumber) {
        synchronized (verifications) {
            return sentCodes.get(phoneNumber);
        }
    }

    /** The phone number the verification was for, if the code is the one sent for it; else null. */
    static String phoneForCode(String verificationId, String code) {
        synchronized (verifications) {
            String[] sent = verificationId == null ? null : verifications.get(verificationId);
            if (sent != null && sent[1].equals(code)) {
                return sent[0];
            }
            return null;
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
