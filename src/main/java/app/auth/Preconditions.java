package app.auth;

/**
 * Utility class for common idioms on preconditions.
 *
 */
public final class Preconditions {

    public static <T> T checkNotNull(T reference,
                                     String param, Object... args) {
        if (reference == null) {
            // The message is formatted only on failure, so a format string with args costs nothing
            // when reference is non-null.
            throw new NullPointerException(String.format(param, args));
        }
        return reference;
    }

}
