/*
 * Stand-in for com.google.firebase.perf.metrics.Trace (Firebase Performance Monitoring SDK, not served).
 * Only the members the code calls. It times the span from start() to stop() on the device and writes the
 * trace, its duration and attributes to the Android log instead of sending them to Firebase.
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

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }

    public void stop() {
        if (startTime >= 0) {
            Log.d("FirebasePerformance", name + ": " + (SystemClock.elapsedRealtime() - startTime) + " ms " + attributes);
            startTime = -1;
        }
    }
}
