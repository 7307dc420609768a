/*
 * Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring SDK, not served).
 * A named timer with string attributes, kept in memory; stop() writes the elapsed time and the attributes
 * to the Android log instead of sending them.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startTime = -1;
    private long stopTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime < 0 || stopTime >= 0) {
            return;
        }
        stopTime = SystemClock.elapsedRealtime();
        Log.d("FirebasePerf", name + ": " + (stopTime - startTime) + " ms " + attributes);
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
