// Stand-in for com.twitter.sdk.android.core.Logger (Twitter Kit, not served).
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);
}
