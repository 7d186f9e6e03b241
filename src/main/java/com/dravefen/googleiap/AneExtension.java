/*
 * Holds the static state of the billing extension: the single context, settings supplied at init,
 * and the shared IabHelper. FuncIapInit fills these fields, IapBuyActivity reads them, and the
 * static helpers use the context to log and send events.
 */
package com.dravefen.googleiap;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.dravefen.googleiap.util.IabHelper;

import java.util.ArrayList;

public class AneExtension implements FREExtension {

    public static String PAY_SERVER_URL = "";
    public static String USER_ID = "";
    public static int DB_INDEX = -1;
    public static Boolean IS_DEBUG = false;
    /**
     * Guards creation of iab_instance so repeated init calls do not build a second helper.
     */
    public static Boolean DID_INIT = false;
    public static FREContext common_fre_context = null;
    /**
     * Shared by init and the purchase activity; it stays null until the first init call runs.
     */
    public static IabHelper iab_instance = null;
    public static ArrayList<String> product_id_list = null;

    public static String public_key = "";

    @Override
    public FREContext createContext(String contextType) { // contextId는 무시됨.(단일의 context이므로)
        if (common_fre_context != null) {
            return common_fre_context;
        }
        common_fre_context = new BaseContext();
        return common_fre_context;
    }

    @Override
    public void dispose() {
        // 특별히 해지할 것이 없음
    }

    @Override
    public void initialize() {
        // 특별히 초기화할 것이 없음
    }

    /**
     * Returns false when no context exists; otherwise queues the event asynchronously and returns
     * true.
     */
    public static Boolean dispatch_event(String in_event, String in_data) {
        if (common_fre_context == null)
            return false;

        common_fre_context.dispatchStatusEventAsync(in_event, in_data);
        return true;
    }

    /**
     * Logs only in debug mode; a toast also needs the flag and an activity.
     */
    public static void set_log(String in_tag, String in_msg, Boolean in_is_use_toast_msg) {
        if (IS_DEBUG){
            Log.d(in_tag, in_msg);

            if( in_is_use_toast_msg && common_fre_context != null ) {
                Activity a_activity = common_fre_context.getActivity();
                if (a_activity != null)
                    Toast.makeText(a_activity, "[" + in_tag + "]" + in_msg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
