// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth, not served here): phone
// sign-in only. A credential is accepted when its code is the one PhoneAuthProvider sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return getInstance(null);
    }

    /**
     * One instance per app name; a null app (no Firebase options in this build) is the default app.
     */
    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        String name = app == null ? FirebaseApp.DEFAULT_APP_NAME : app.getName();
        FirebaseAuth auth = instances.get(name);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(name, auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof PhoneAuthCredential) {
            PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
            String phone = PhoneAuthProvider.phoneForCode(phoneCredential.verificationId, phoneCredential.getSmsCode());
            if (phone != null) {
                final FirebaseUser user = new FirebaseUser(phone);
                currentUser = user;
                return Tasks.forResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        }
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                "The sms verification code is invalid."));
    }
}
