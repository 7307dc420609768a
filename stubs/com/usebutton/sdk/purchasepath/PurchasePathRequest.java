/* Stand-in for the Button SDK's purchase-path request (see com.usebutton.sdk.Button): the link and its publisher reference. */
package com.usebutton.sdk.purchasepath;

public class PurchasePathRequest {
    private final String url;
    private String pubRef;

    public PurchasePathRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setPubRef(String pubRef) {
        this.pubRef = pubRef;
    }

    public String getPubRef() {
        return pubRef;
    }
}
