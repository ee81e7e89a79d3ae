// Stand-in for com.twitter.sdk.android.core.Twitter (Twitter Kit, not served): initialize keeps the
// configuration.
package com.twitter.sdk.android.core;

public class Twitter {

    private static Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        instance = new Twitter(config);
        if (config.logger != null) {
            config.logger.d("Twitter", "initialized");
        }
    }

    public static Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return config.twitterAuthConfig;
    }
}
