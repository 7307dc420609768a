package com.nispok.snackbar;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stands in for nispok's snackbar library (com.nispok:snackbar, not served): the builder calls the app makes,
 * shown with the Material snackbar in the given parent.
 */
public class Snackbar {
    private final Context context;
    private CharSequence text = "";
    private long duration = 3000L;
    private boolean swipeToDismiss = true;

    private Snackbar(Context context) {
        this.context = context;
    }

    public static Snackbar with(Context context) {
        return new Snackbar(context);
    }

    public Snackbar text(int resId) {
        text = context.getString(resId);
        return this;
    }

    /** How long it stays, in milliseconds. */
    public Snackbar duration(long duration) {
        this.duration = duration;
        return this;
    }

    public Snackbar swipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
        return this;
    }

    /** Shows it at the bottom of [parent]. */
    public void show(ViewGroup parent) {
        com.google.android.material.snackbar.Snackbar bar =
                com.google.android.material.snackbar.Snackbar.make(parent, text, (int) duration);
        if (!swipeToDismiss) {
            bar.setBehavior(new com.google.android.material.snackbar.BaseTransientBottomBar.Behavior() {
                @Override
                public boolean canSwipeDismissView(android.view.View child) {
                    return false;
                }
            });
        }
        bar.show();
    }
}
