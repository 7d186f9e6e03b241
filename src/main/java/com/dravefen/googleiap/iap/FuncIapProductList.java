/*
 * Collects the product ids that ActionScript passes, in order, into a new list that replaces
 * AneExtension.product_id_list.
 */
package com.dravefen.googleiap.iap;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.googleiap.AneExtension;

import java.util.ArrayList;

/**
 * Every arg is a product id. Sets AneExtension.product_id_list, which iap_init groups and
 * queries, so it is called before iap_init. Returns null.
 */
public class FuncIapProductList implements FREFunction {
    private static final String TAG = "FuncIapProductList";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            // The list is built in full before it is published, so when an arg fails to convert,
            // the previous list stays in place rather than a partial one.
            ArrayList<String> a_product_id_list = new ArrayList<String>();
            for (FREObject a_arg : args) {
                a_product_id_list.add(a_arg.getAsString());
            }
            AneExtension.product_id_list = a_product_id_list;
        } catch (Exception e) {
            AneExtension.set_log(TAG, "error:" + e.toString(), true);
        }
        return null;
    }
}
