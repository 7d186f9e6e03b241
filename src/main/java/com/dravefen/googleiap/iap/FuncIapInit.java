/*
 * Initializes billing from ActionScript. Each call copies user id, database index, debug flag,
 * payment server URL and public key into AneExtension's static fields. On the first call only, it
 * creates the IabHelper and starts setup; setup finishes asynchronously, and on success the
 * listener turns on helper debug logging and queries the inventory.
 */
package com.dravefen.googleiap.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.googleiap.AneExtension;
import com.dravefen.googleiap.util.IabHelper;
import com.dravefen.googleiap.util.IabResult;

public class FuncIapInit implements FREFunction {
    private static final String TAG = "FuncIapInit";
    private Activity appActivity_ = null;
    private Context context_ = null;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {

        // The application context, not the activity, is handed to IabHelper.
        appActivity_ = context.getActivity();

        if(appActivity_ != null) {
            context_ = appActivity_.getApplicationContext();
            if(context_ != null) {
                try {
                    // Expected argument order: user id, db index, debug flag, server URL, public
                    // key; a short or mistyped array throws and the call returns null after
                    // logging.
                    AneExtension.USER_ID = args[0].getAsString();
                    AneExtension.DB_INDEX = args[1].getAsInt();
                    AneExtension.IS_DEBUG = args[2].getAsBool();
                    AneExtension.PAY_SERVER_URL = args[3].getAsString();
                    AneExtension.public_key = args[4].getAsString();

                    // DID_INIT is set before setup completes, so a later call will not start setup
                    // again even if this attempt fails; the settings above are still overwritten
                    // each time.
                    if(true != AneExtension.DID_INIT) {
                        AneExtension.DID_INIT = true;
                        AneExtension.iab_instance = new IabHelper(context_, AneExtension.public_key);

                        // 설정 완료 후 인벤토리 조회
                        AneExtension.iab_instance.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            @Override
                            public void onIabSetupFinished(IabResult result) {

                                Log.d(TAG, "Setup finished.");

                                if (!result.isSuccess()) {
                                    // 설정 실패
                                    AneExtension.set_log(TAG, "Problem setting up in-app billing: " + result, true);
                                    return;
                                } else {
                                    // Rechecked because the listener runs later and reads the
                                    // shared static field.
                                    if(AneExtension.iab_instance != null) {
                                        AneExtension.iab_instance.enableDebugLogging( AneExtension.IS_DEBUG );
                                        IapUtil.getIntance().query_inventory( true );
                                    }
                                }
                            }
                        });

                    }

                } catch (Exception e) {
                    AneExtension.set_log(TAG, "error:" + e.toString(), true);
                    return null;
                }
            }
        }
        return null;
    }
}
