package com.nispok.snackbar;

/** Stands in for nispok's SnackbarManager (com.nispok:snackbar, not served): shows a snackbar where it belongs. */
public class SnackbarManager {
    public static void show(Snackbar snackbar) {
        snackbar.show(snackbar.parent());
    }
}
