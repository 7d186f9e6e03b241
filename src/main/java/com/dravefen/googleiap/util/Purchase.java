/*
 * Parses the purchase JSON once, at construction, and keeps the fields used elsewhere. The raw
 * text and the signature are kept unchanged so the receipt can be checked against them.
 */
package com.dravefen.googleiap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase: the store's purchase data (JSON) and its signature.
 */
public class Purchase {
    private final String original_json_;
    private final String signature_;
    private final String order_id_;
    private final String sku_;
    private final String developer_payload_;
    private final String token_;

    public Purchase(String in_json, String in_signature) throws JSONException {
        // Invalid JSON throws here, so no Purchase exists for bad data. A missing field reads as
        // an empty string through optString, not as null.
        JSONObject a_json = new JSONObject(in_json);
        original_json_ = in_json;
        signature_ = in_signature;
        order_id_ = a_json.optString("orderId");
        sku_ = a_json.optString("productId");
        developer_payload_ = a_json.optString("developerPayload");
        token_ = a_json.optString("purchaseToken");
    }

    public String getOrderId() { return order_id_; }
    public String getSku() { return sku_; }
    public String getDeveloperPayload() { return developer_payload_; }
    public String getToken() { return token_; }
    public String getOriginalJson() { return original_json_; }
    public String getSignature() { return signature_; }
}
