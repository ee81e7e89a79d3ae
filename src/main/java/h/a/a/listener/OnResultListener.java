/*
 * Callback that delivers a single UserProfile result to its implementer.
 */
package h.a.a.listener;

import app.model.UserProfile;

public interface OnResultListener {

    void onResult(UserProfile result);
}
