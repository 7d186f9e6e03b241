/*
 * Hands one purchase request from ActionScript to IapBuyActivity through an intent's extras. The
 * store's screen needs an activity to start from and to receive its result, and the outcome is
 * never this call's return value.
 */
package com.dravefen.googleiap.iap;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.googleiap.AneExtension;

/**
 * Expects args product id, request id (int) and payload, and starts IapBuyActivity with them.
 * Before iap_init has made the billing helper it sends "iap_buy" "fail|need_init" instead.
 * Returns null.
 */
public class FuncIapBuy implements FREFunction {
    private static final String TAG = "FuncIapBuy";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // This check runs first, so no activity starts without a helper. The failure is one
        // string: the fail result and the reason, joined by a bar.
        if (AneExtension.iab_instance == null) {
            AneExtension.dispatch_event(IapUtil.EVENT_ID, IapUtil.BUY_RESULT_FAIL + "|" + IapUtil.BUY_RESULT_FAIL_REASON_NEED_INIT);
            return null;
        }

        Activity appActivity = context.getActivity();

        // Without an activity nothing happens: no activity starts and no event is sent.
        if(appActivity != null) {
            try {
                Intent a_buy_intent = new Intent(appActivity, IapBuyActivity.class);
                a_buy_intent.putExtra("product_id", args[0].getAsString());
                a_buy_intent.putExtra("request_id", args[1].getAsInt());
                a_buy_intent.putExtra("payload", args[2].getAsString());

                appActivity.startActivity(a_buy_intent);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return null;
    }
}
