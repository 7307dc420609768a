/*
 * Stand-in for com.google.firebase.perf.FirebasePerformance (Firebase Performance Monitoring SDK, which no
 * registry here serves). Only the member the code calls: startTrace() starts a local Trace.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
