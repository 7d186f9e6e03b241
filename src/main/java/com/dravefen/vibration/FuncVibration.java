/*
 * Vibrates the device for the number of milliseconds ActionScript passes, using the activity's
 * vibrator service.
 */
package com.dravefen.vibration;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncVibration implements FREFunction {
    private static final String TAG = "FuncVibration";

    /**
     * Expects args milliseconds (int) and vibrates that long. Always returns null.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                Vibrator a_vibrator = (Vibrator) appActivity.getSystemService(Context.VIBRATOR_SERVICE);
                // The int widens to the long that the one-shot vibrate takes. Any exception,
                // including one from a missing arg, is logged, and the call still returns null.
                a_vibrator.vibrate(args[0].getAsInt());
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return null;
    }
}
