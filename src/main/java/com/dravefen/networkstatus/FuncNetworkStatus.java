/*
 * Reports to ActionScript how the device is connected: it reads the active network from the
 * connectivity service and maps its type to one of three words.
 */
package com.dravefen.networkstatus;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncNetworkStatus implements FREFunction {
    private static final String TAG = "FuncNetworkStatus";

    /**
     * Returns "wifi", "mobile" or "none" for the active network. Returns null without an activity.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject a_result = null;
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                ConnectivityManager a_manager = (ConnectivityManager) appActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo a_info = a_manager.getActiveNetworkInfo();

                // This default covers no active network, a network that exists but is not
                // connected, and any type other than Wi-Fi or mobile.
                String str_status = "none";
                if (a_info != null && a_info.isConnected()) {
                    if (a_info.getType() == ConnectivityManager.TYPE_WIFI)
                        str_status = "wifi";
                    else if (a_info.getType() == ConnectivityManager.TYPE_MOBILE)
                        str_status = "mobile";
                }
                a_result = FREObject.newObject(str_status);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return a_result;
    }
}
