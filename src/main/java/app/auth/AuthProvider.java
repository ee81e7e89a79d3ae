package app.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import app.auth.core.AuthComponent;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;

/**
 * Gives access to the {@link FirebaseAuth} instance of the configured Firebase app.
 */
public class AuthProvider {
    public final AuthComponent authComponent;

    /**
     * The context in this component is used on every lookup of the Firebase app below.
     */
    public AuthProvider(AuthComponent authComponent) {
        this.authComponent = authComponent;
    }

    public FirebaseUser getAuthSession() {
        return getFirebaseAuth().getCurrentUser();
    }

    /**
     * Gets an instance of {@link FirebaseAuth}
     */
    public FirebaseAuth getFirebaseAuth() {
        // The app and FirebaseAuth are looked up again on each call, and this class caches
        // neither.
        return FirebaseAuth.getInstance(FirebaseApp.initializeApp(authComponent.context));

    }

    public PhoneAuthProvider getAuthRepository() {
        // Built from the same getFirebaseAuth() lookup as getAuthSession(), so both use one app.
        return PhoneAuthProvider.getInstance(getFirebaseAuth());
    }

}
