package app.auth.core;

import android.content.Context;

/**
 * Holds the Context the auth classes look the Firebase app up with.
 */
public class AuthComponent {
    public final Context context;

    public AuthComponent(Context context) {
        this.context = context;
    }
}
