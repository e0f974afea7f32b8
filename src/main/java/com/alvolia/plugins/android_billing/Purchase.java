/*
 * Parses the signed purchase JSON once, keeping the sku and the token used for consuming, and the
 * raw text for toString.
 */
package com.alvolia.plugins.android_billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the JSON that the billing service signed.
 */
class Purchase {
    final String mSku;
    final String mToken;
    private final String mOriginalJson;

    Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.mOriginalJson = jsonPurchaseInfo;
        // optString gives "" for a missing key, so JSON without purchaseToken yields an empty
        // token, not an error.
        this.mSku = o.optString("productId");
        this.mToken = o.optString("purchaseToken");
    }

    String getSku() {
        return this.mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo: " + this.mOriginalJson;
    }
}
