/*
 * Receives each request outcome: either a response with a null error, or a null response with an
 * error.
 */
package app.network;

import com.android.volley.VolleyError;

public interface ResponseCallback {
    void deliver(String response, VolleyError error);
}
