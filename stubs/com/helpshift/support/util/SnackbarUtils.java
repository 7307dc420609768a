// Stand-in for the Helpshift SDK's snackbars (the SDK isn't served).
package com.helpshift.support.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import sdk.core.common.errors.ErrorMessage;

public final class SnackbarUtils {
    private SnackbarUtils() {}

    /** [duration] is a Snackbar length (0 = long). */
    public static void show(View view, String text, int duration) {
        Snackbar.make(view, text, duration).show();
    }

    public static void show(ErrorMessage error, View view) {
        show(view, view.getContext().getString(error.getMessageRes()), Snackbar.LENGTH_LONG);
    }
}
