/*
 * Immutable record of one in-app purchase, built by fromJson from Play's purchase JSON or directly
 * with only a sku for failed flows.
 */
package com.zalvera.dwarves.googlebilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play describes it in JSON.
 */
public class Purchase {

    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    /**
     * Package-private, so only code in this package creates purchases.
     */
    Purchase(String orderId, String sku, String token, String developerPayload) {
        mOrderId = orderId;
        mSku = sku;
        mToken = token;
        mDeveloperPayload = developerPayload;
    }

    /**
     * productId and purchaseToken are required and throw JSONException when absent; orderId and
     * developerPayload fall back to an empty string.
     */
    static Purchase fromJson(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        return new Purchase(json.optString("orderId"), json.getString("productId"), json.getString("purchaseToken"),
                json.optString("developerPayload"));
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
