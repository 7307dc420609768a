// Stand-in for the Helpshift SDK's error display (the SDK isn't served): the error's message as a snackbar.
package com.helpshift.support.util;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import sdk.core.common.errors.ErrorInfo;

public final class MathUtil {
    private MathUtil() {}

    public static void showError(ErrorInfo error, View view) {
        Snackbar.make(view, error.message, Snackbar.LENGTH_LONG).show();
    }
}
