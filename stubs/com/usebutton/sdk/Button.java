/*
 * Stand-in for com.usebutton.sdk.Button (the Button affiliate-link SDK, which no registry here serves). There is
 * no Button service here: configure() reports success, and purchasePath() finds no purchase path for any link,
 * so the app opens links its own way. Only the members the app calls, and the application id it was configured
 * with (getApplicationId, for tests).
 */
package com.usebutton.sdk;

import android.content.Context;

import com.usebutton.sdk.purchasepath.PurchasePathExtension;

public final class Button {
    private static final PurchasePathExtension PURCHASE_PATH = new PurchasePathExtension();

    private Button() {
    }

    public interface OnConfigureListener {
        void onComplete(Throwable error);
    }

    private static String applicationId;

    public static String getApplicationId() {
        return applicationId;
    }

    public static void configure(Context context, String applicationId, OnConfigureListener listener) {
        Button.applicationId = applicationId;
        if (listener != null) {
            listener.onComplete(null);
        }
    }

    public static PurchasePathExtension purchasePath() {
        return PURCHASE_PATH;
    }
}
