// Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf, not served): records its start
// and stop times.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {

    private final String name;
    private long startTime = -1;
    private long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }

    public String getName() {
        return name;
    }

    public long getDurationMillis() {
        return startTime < 0 || stopTime < 0 ? 0 : stopTime - startTime;
    }
}
