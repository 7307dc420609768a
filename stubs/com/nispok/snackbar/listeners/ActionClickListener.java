package com.nispok.snackbar.listeners;

import com.nispok.snackbar.Snackbar;

/** Stands in for nispok's ActionClickListener (com.nispok:snackbar, not served): told when the action is tapped. */
public interface ActionClickListener {
    void onActionClicked(Snackbar snackbar);
}
