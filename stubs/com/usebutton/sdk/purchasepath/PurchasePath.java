/*
 * Stand-in for the Button SDK's purchase path (see com.usebutton.sdk.Button): the stand-in never makes one, as
 * there is no Button service here; start() would open it and tell the listener.
 */
package com.usebutton.sdk.purchasepath;

import android.content.Context;

public interface PurchasePath {

    interface Listener {
        void onStartResult(Throwable error);
    }

    void start(Context context, Listener listener);
}
