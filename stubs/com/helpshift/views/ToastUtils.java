// Stand-in for the Helpshift SDK's toasts (the SDK isn't served).
package com.helpshift.views;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtils {
    private ToastUtils() {}

    public static Toast makeToast(Context context, int textRes, int duration) {
        return Toast.makeText(context, textRes, duration);
    }
}
