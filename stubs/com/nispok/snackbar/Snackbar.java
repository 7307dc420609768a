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
        style(bar);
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

    public enum SnackbarDuration {
        LENGTH_SHORT(2000), LENGTH_LONG(3500), LENGTH_INDEFINITE(com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);

        final long millis;

        SnackbarDuration(long millis) {
            this.millis = millis;
        }
    }

    private Integer colorRes, textColorRes, actionColorRes;
    private android.graphics.Typeface textTypeface, actionTypeface;
    private CharSequence actionLabel;
    private com.nispok.snackbar.listeners.ActionClickListener actionListener;
    private com.nispok.snackbar.listeners.EventListener eventListener;
    private ViewGroup attachedTo;

    public Snackbar duration(SnackbarDuration duration) {
        this.duration = duration.millis;
        return this;
    }

    public Snackbar colorResource(int resId) {
        colorRes = resId;
        return this;
    }

    public Snackbar textColorResource(int resId) {
        textColorRes = resId;
        return this;
    }

    public Snackbar textTypeface(android.graphics.Typeface typeface) {
        textTypeface = typeface;
        return this;
    }

    public Snackbar actionLabel(int resId) {
        actionLabel = context.getString(resId);
        return this;
    }

    public Snackbar actionColorResource(int resId) {
        actionColorRes = resId;
        return this;
    }

    public Snackbar actionLabelTypeface(android.graphics.Typeface typeface) {
        actionTypeface = typeface;
        return this;
    }

    public Snackbar actionListener(com.nispok.snackbar.listeners.ActionClickListener listener) {
        actionListener = listener;
        return this;
    }

    public Snackbar eventListener(com.nispok.snackbar.listeners.EventListener listener) {
        eventListener = listener;
        return this;
    }

    /** Shown over [listView]'s parent (the library hides it when the list scrolls). */
    public Snackbar attachToAbsListView(android.widget.AbsListView listView) {
        attachedTo = (ViewGroup) listView.getParent();
        return this;
    }

    /** Where [SnackbarManager] shows it: the attached view's parent, else the activity's content. */
    ViewGroup parent() {
        if (attachedTo != null) return attachedTo;
        return ((android.app.Activity) context).findViewById(android.R.id.content);
    }

    private void style(com.google.android.material.snackbar.Snackbar bar) {
        final Snackbar self = this;
        if (colorRes != null) bar.setBackgroundTint(context.getColor(colorRes));
        if (textColorRes != null) bar.setTextColor(context.getColor(textColorRes));
        if (actionColorRes != null) bar.setActionTextColor(context.getColor(actionColorRes));
        android.widget.TextView textView = bar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        android.widget.TextView actionView = bar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
        if (textTypeface != null && textView != null) textView.setTypeface(textTypeface);
        if (actionTypeface != null && actionView != null) actionView.setTypeface(actionTypeface);
        if (actionLabel != null) {
            bar.setAction(actionLabel, v -> {
                if (actionListener != null) actionListener.onActionClicked(self);
            });
        }
        if (eventListener != null) {
            bar.addCallback(new com.google.android.material.snackbar.BaseTransientBottomBar.BaseCallback<com.google.android.material.snackbar.Snackbar>() {
                @Override
                public void onShown(com.google.android.material.snackbar.Snackbar b) {
                    eventListener.onShown(self);
                }

                @Override
                public void onDismissed(com.google.android.material.snackbar.Snackbar b, int event) {
                    eventListener.onDismiss(self);
                    eventListener.onDismissed(self);
                }
            });
        }
    }
}
