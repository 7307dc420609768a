/*
 * Stand-in for the Button SDK's purchase-path lookup (see com.usebutton.sdk.Button): with no Button service here,
 * no link has a purchase path, so the listener gets none (and no error).
 */
package com.usebutton.sdk.purchasepath;

public class PurchasePathExtension {

    public void fetch(PurchasePathRequest request, PurchasePathListener listener) {
        listener.onComplete(null, null);
    }
}
