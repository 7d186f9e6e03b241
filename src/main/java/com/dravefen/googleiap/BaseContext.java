/*
 * Gives the AIR runtime the billing extension's three functions by name. They expect a call order:
 * the product list first, then init, then buy, because init reads the list and buy needs the
 * helper that init makes.
 */
package com.dravefen.googleiap;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dravefen.googleiap.iap.FuncIapBuy;
import com.dravefen.googleiap.iap.FuncIapInit;
import com.dravefen.googleiap.iap.FuncIapProductList;

import java.util.HashMap;
import java.util.Map;

/**
 * The single context of the billing extension. The keys below are the function names the
 * ActionScript side calls.
 */
public class BaseContext extends FREContext {
    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // The map is rebuilt on every call, so every call also makes new function objects.
        Map<String, FREFunction> a_function_list = new HashMap<String, FREFunction>();

        a_function_list.put("iap_product_list",     new FuncIapProductList());
        a_function_list.put("iap_init",             new FuncIapInit());
        a_function_list.put("iap_buy",              new FuncIapBuy());

        return a_function_list;
    }
}
