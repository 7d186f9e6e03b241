/*
 * Maps product ids to their details and owned purchases for lookup after a query; IabHelper fills
 * it through the package-private adders.
 */
package com.dravefen.googleiap.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that one inventory query found, by product id.
 */
public class Inventory {
    private final Map<String, SkuDetails> sku_map_ = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchase_map_ = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String in_sku) {
        return sku_map_.get(in_sku);
    }

    public Purchase getPurchase(String in_sku) {
        return purchase_map_.get(in_sku);
    }

    void addSkuDetails(SkuDetails in_details) {
        // Keyed by the id read from the JSON, so a later entry with the same id replaces the
        // earlier one; an unknown id returns null.
        sku_map_.put(in_details.getSku(), in_details);
    }

    void addPurchase(Purchase in_purchase) {
        purchase_map_.put(in_purchase.getSku(), in_purchase);
    }
}
