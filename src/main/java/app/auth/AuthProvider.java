package app.auth;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import app.auth.core.AuthComponent;
import l.f.d.g.i_2;
import l.f.d.g.u_2;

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

    public i_2 getAuthSession() {
        return getFirebaseAuth().b();
    }

    /**
     * Gets an instance of {@link FirebaseAuth}
     */
    public FirebaseAuth getFirebaseAuth() {
        // The app and FirebaseAuth are looked up again on each call, and this class caches
        // neither.
        return FirebaseAuth.getInstance(FirebaseApp.i(authComponent.context));

    }

    public u_2 getAuthRepository() {
        // Built from the same getFirebaseAuth() lookup as getAuthSession(), so both use one app.
        return u_2.c(getFirebaseAuth());
    }

}
