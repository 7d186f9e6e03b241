/*
 * Runs one purchase: onCreate reads the product, request code and payload from its launching
 * intent and starts the billing flow, the billing result comes back through onActivityResult to
 * the shared IabHelper, and the helper then calls the listener. The listener reports a failure to
 * ActionScript, re-queries the inventory, or consumes the purchase, and then finishes the
 * activity.
 */
package com.dravefen.googleiap.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dravefen.googleiap.AneExtension;
import com.dravefen.googleiap.util.IabHelper;
import com.dravefen.googleiap.util.IabResult;
import com.dravefen.googleiap.util.Purchase;

public class IapBuyActivity extends Activity {
    private static final String TAG = "IapBuyAc";
    private String product_id_ = "";

    // 구매 완료 후 호출되는 리스너
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // Every branch ends in finish(), so the activity never outlives one purchase attempt.
            if(null == AneExtension.iab_instance ) { // 인스턴스 없음
                AneExtension.dispatch_event("iap_buy", "fail|instance_null");
                finish();
                return;
            }

            // 구매 실패
            if(null == purchase || true == result.isFailure()) {

                // Code 7 triggers an inventory query with false instead of a failure event, so the
                // caller gets no "fail" message here.
                if(7 == result.getResponse())  {
                    // 이미 아이템 있음
                    IapUtil.getIntance().query_inventory(false);
                } else {
                    AneExtension.dispatch_event("iap_buy", "fail|" + result.getMessage());
                }

                finish();
                return;
            }

            // 구매 성공
            IapUtil.getIntance().consume(AneExtension.USER_ID, purchase);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // intent
        Intent a_intent = getIntent();
        product_id_ = a_intent.getStringExtra("product_id");
        // The request code defaults to 123456 when the extra is absent; it must match what the
        // helper later receives in onActivityResult.
        int request_id = a_intent.getIntExtra("request_id", 123456);
        String payload = a_intent.getStringExtra("payload");

        AneExtension.set_log(TAG, "[IapBuyAc] create", false);

        // 페이로드가 없을수는 없음
        if("".equals(payload)) {
            Toast.makeText(this, "[FuncIapBuy] payload fail", Toast.LENGTH_SHORT).show();
            AneExtension.dispatch_event("iap_buy", "fail|payload_null");
            finish();
            return;
        }

        // 결제 시작
        AneExtension.iab_instance.launchPurchaseFlow(this, product_id_, request_id, mPurchaseFinishedListener, payload);
    }

    // 결제창에서 안드로이드 결제창으로 돌아오면 호출됨
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper is gone, the result is dropped and not passed to the superclass either.
        if (AneExtension.iab_instance == null) {
             return;
        }

        // Pass on the activity result to the helper for handling
        if (!AneExtension.iab_instance.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
