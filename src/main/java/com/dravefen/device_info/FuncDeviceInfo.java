/*
 * Builds a one-line device description from android.os.Build and returns it to ActionScript as a
 * string.
 */
package com.dravefen.device_info;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncDeviceInfo implements FREFunction {
    private static final String TAG = "FuncDeviceInfo";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject a_result = null;

        try {
            // Placeholders are filled by plain replace, so for SDK 30, release "11", brand "acme",
            // device "x1" the result is "Android SDK : 30(11)|acme|x1"; on any exception null is
            // returned and the error is logged.
            String str_version = "Android SDK : {0}({1})";
            str_version = str_version.replace("{0}", String.valueOf(Build.VERSION.SDK_INT));
            str_version = str_version.replace("{1}", Build.VERSION.RELEASE);

            String str_info = "{0}|{1}|{2}";
            str_info = str_info.replace("{0}", str_version);
            str_info = str_info.replace("{1}", Build.BRAND);
            str_info = str_info.replace("{2}", Build.DEVICE);

            a_result = FREObject.newObject(str_info);
        } catch (Exception e) {
            AneExtension.set_log(TAG, "error:" + e.toString(), true);
        }
        return a_result;
    }
}
