/* Stand-in for the Button SDK's purchase-path callback (see com.usebutton.sdk.Button). */
package com.usebutton.sdk.purchasepath;

public interface PurchasePathListener {
    void onComplete(PurchasePath purchasePath, Throwable error);
}
