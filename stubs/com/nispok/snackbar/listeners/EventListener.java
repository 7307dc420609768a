package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/** Stands in for nispok's EventListener (com.nispok:snackbar, not served): told as a snackbar shows and goes. */
public interface EventListener {
    void onShow(Snackbar snackbar);

    void onShowByReplace(Snackbar snackbar);

    void onShown(Snackbar snackbar);

    void onDismiss(Snackbar snackbar);

    void onDismissByReplace(Snackbar snackbar);

    void onDismissed(Snackbar snackbar);
}
