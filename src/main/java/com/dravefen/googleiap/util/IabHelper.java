/*
 * Talks to the Play billing service over its binder. startSetup binds the service and stores it;
 * queryInventoryAsync, consumeAsync and launchPurchaseFlow each then run one binder call through
 * runAsync and report an IabResult on the main thread. A purchase spans two steps:
 * launchPurchaseFlow keeps the request code and listener, and handleActivityResult, which must
 * receive the activity's result, takes them back and builds the Purchase. startSetup must finish
 * first, because every other call reads service_, which is null until the service connects.
 */
package com.dravefen.googleiap.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Google Play's in-app billing (API version 3) for in-app products: binds the billing service,
 * queries the inventory, buys and consumes. Binder calls run off the main thread, and every
 * listener is called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // The store's response codes, and the helper's own negative codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Every binder call passes API version 3 and the in-app item type, so subscriptions are never
     * queried or bought here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key of the int response code, both in every bundle the service returns and in the purchase
     * screen's result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context context_;
    /**
     * Tied to the main looper whatever thread builds the helper, so the listeners always run on
     * the main thread.
     */
    private final Handler main_handler_ = new Handler(Looper.getMainLooper());
    private boolean debug_log_ = false;
    /**
     * Set when the service connects and cleared when it disconnects. The binder calls read it
     * without a check, so a call made while it is null throws, and runAsync reports that as -1001.
     */
    private IInAppBillingService service_ = null;

    // The purchase in flight: its request code, its listener and the store's buy intent.
    private int request_code_ = 0;
    private OnIabPurchaseFinishedListener purchase_listener_ = null;
    private PendingIntent buy_intent_ = null;

    // The key is not used here: IapUtil checks each receipt with AneExtension.public_key.
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no reference to the activity
        // it was built with.
        context_ = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        debug_log_ = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app products. The listener gets a
     * failure when the service can't be bound or the check fails.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        ServiceConnection a_connection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service_ = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The support check goes through runAsync because binder calls block; the listener
                // hears nothing until the check finishes.
                service_ = IInAppBillingService.Stub.asInterface(service);
                runAsync(() -> {
                    int response = service_.isBillingSupported(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP);
                    return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing is not supported: " + response);
                }, listener::onIabSetupFinished);
            }
        };

        Intent a_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        a_intent.setPackage("com.android.vending");
        // When bindService returns false, the listener is called at once on the caller's thread
        // with code 3, not through the main handler.
        if (!context_.bindService(a_intent, a_connection, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Gets the owned purchases and, when querySkuDetails is set, the details of moreSkus.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final Inventory a_inventory = new Inventory();
        // The inventory is filled on a pool thread and handed to the listener after the post to
        // the main thread. It is handed over even on failure, holding whatever pages were read
        // before the failure.
        runAsync(() -> queryInventory(a_inventory, querySkuDetails, moreSkus),
                result -> listener.onQueryInventoryFinished(result, a_inventory));
    }

    /**
     * Pages through the owned purchases by continuation token until none comes back, then, if
     * asked, fetches the product details in one call. Any non-zero response stops the query at
     * once with that code.
     */
    private IabResult queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus) throws Exception {
        String a_continue_token = null;
        do {
            Bundle a_owned = service_.getPurchases(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, a_continue_token);
            int response = a_owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> a_data_list = a_owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> a_signature_list = a_owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read pairwise: the i-th signature belongs to the
            // i-th purchase.
            for (int i = 0; i < a_data_list.size(); ++i) {
                inv.addPurchase(new Purchase(a_data_list.get(i), a_signature_list.get(i)));
            }
            a_continue_token = a_owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (a_continue_token != null);

        if (querySkuDetails) {
            Bundle a_query = new Bundle();
            // moreSkus is copied into the ArrayList type the bundle needs; a null moreSkus throws
            // here, which runAsync reports as -1001.
            a_query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
            Bundle a_details = service_.getSkuDetails(API_VERSION, context_.getPackageName(), ITEM_TYPE_INAPP, a_query);
            int response = a_details.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            for (String a_json : a_details.getStringArrayList("DETAILS_LIST")) {
                inv.addSkuDetails(new SkuDetails(a_json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes the purchase by its token, so that it can be bought again.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        runAsync(() -> {
            int response = service_.consumePurchase(API_VERSION, context_.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
        }, result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Asks the store for a buy intent and starts it for result. A refusal of the store, such as 7
     * for an item already owned, goes to the listener with no purchase.
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        runAsync(() -> {
            Bundle a_bundle = service_.getBuyIntent(API_VERSION, context_.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = a_bundle.getInt(RESPONSE_CODE);
            // Kept in a field because the result callback on the main thread starts it. It can be
            // null when the response is not 0.
            buy_intent_ = a_bundle.getParcelable("BUY_INTENT");
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "" : "Unable to buy item: " + response);
        }, result -> {
            if (result.isFailure()) {
                listener.onIabPurchaseFinished(result, null);
                return;
            }
            try {
                // Both fields are set before the screen starts so that handleActivityResult can
                // match its result. If starting fails, the listener is cleared again and receives
                // -1004.
                request_code_ = requestCode;
                purchase_listener_ = listener;
                act.startIntentSenderForResult(buy_intent_.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            } catch (Exception e) {
                purchase_listener_ = null;
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
            }
        });
    }

    /**
     * Takes the purchase screen's result for the request code of launchPurchaseFlow and returns
     * true; any other request code is left to the caller.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or a second result after the first, is left to the
        // caller. The listener is cleared before it is called, so each purchase is reported only
        // once.
        if (requestCode != request_code_ || purchase_listener_ == null) {
            return false;
        }
        OnIabPurchaseFinishedListener a_listener = purchase_listener_;
        purchase_listener_ = null;

        IabResult a_result;
        Purchase a_purchase = null;
        // A missing response extra counts as 0, and a null intent gives -1002. For example,
        // RESULT_OK with response 7 yields a failure with code 7, and RESULT_CANCELED yields -1005
        // whatever the response.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_CANCELED) {
            a_result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            a_result = new IabResult(response, "Problem purchasing item: " + response);
        } else {
            try {
                // Malformed or null purchase data throws here, and that is reported as -1002.
                a_purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                a_result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (Exception e) {
                a_result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase finished: " + a_result);
        a_listener.onIabPurchaseFinished(a_result, a_purchase);
        return true;
    }

    // Runs the binder work off the main thread, then hands its result to done on the main thread.
    private void runAsync(final Callable<IabResult> work, final Consumer<IabResult> done) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            IabResult a_result;
            try {
                // Any exception thrown by the work becomes -1001 with its text, so done is always
                // called exactly once per call.
                a_result = work.call();
            } catch (Exception e) {
                a_result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
            }
            final IabResult a_done = a_result;
            logDebug(a_done.toString());
            main_handler_.post(() -> done.accept(a_done));
        });
    }

    private void logDebug(String msg) {
        if (debug_log_) {
            Log.d(TAG, msg);
        }
    }
}
