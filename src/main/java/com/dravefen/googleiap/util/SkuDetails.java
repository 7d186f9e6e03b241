/*
 * Parses one product-details JSON string. Invalid JSON throws, and a missing id or price becomes
 * an empty string.
 */
package com.dravefen.googleiap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one product (JSON), of which only the id and the price are read.
 */
public class SkuDetails {
    private final String sku_;
    private final String price_;

    public SkuDetails(String in_json) throws JSONException {
        JSONObject a_json = new JSONObject(in_json);
        sku_ = a_json.optString("productId");
        price_ = a_json.optString("price");
    }

    public String getSku() { return sku_; }
    public String getPrice() { return price_; }
}
