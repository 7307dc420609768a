/*
 * Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance Monitoring SDK), which the
 * registry does not serve. Only the member the code calls: startTrace(name) makes a Trace that is already
 * running. Nothing is sent anywhere; a stopped trace writes its duration and attributes to the Android log.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    private FirebasePerformance() {
    }

    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
