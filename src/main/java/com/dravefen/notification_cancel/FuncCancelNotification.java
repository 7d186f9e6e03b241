/*
 * Removes a notification that FuncNotification posted, matched by the int id ActionScript passed
 * when posting it.
 */
package com.dravefen.notification_cancel;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncCancelNotification implements FREFunction {
    private static final String TAG = "FuncCancelNotification";

    /**
     * Expects args id (int) and removes the notification of that id. Always returns null.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                NotificationManager a_manager = (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling an id that is not shown does nothing. A missing or non-int arg throws
                // and is only logged.
                a_manager.cancel(args[0].getAsInt());
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return null;
    }
}
