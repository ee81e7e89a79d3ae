/*
 * Hands the tag and the Volley error on to AppUtils.volleyErrorToString and returns its string.
 */
package app.util;

import com.android.volley.VolleyError;

public class ErrorUtils {

    public static String volleyErrorToString(String tag, VolleyError error) {
        return AppUtils.volleyErrorToString(tag, error);
    }
}
