/*
 * Gives ActionScript an identifier that stays the same across launches. It reads the stored value
 * from private preferences, and when none exists it creates a random one and stores it.
 */
package com.dravefen.uuid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

import java.util.UUID;

public class FuncGetUuid implements FREFunction {
    private static final String TAG = "FuncGetUuid";
    private static final String PREF_NAME = "ane_uuid";
    private static final String PREF_KEY = "uuid";

    /**
     * Returns a random UUID made on the first call and kept in the app's SharedPreferences, so
     * later calls return the same value. Returns null without an activity.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject a_result = null;
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                SharedPreferences a_pref = appActivity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // The null default marks the first call. Once the app's data is cleared the value
                // is gone, and the next call makes a new one.
                String str_uuid = a_pref.getString(PREF_KEY, null);
                if (str_uuid == null) {
                    str_uuid = UUID.randomUUID().toString();
                    // apply writes in the background, but the same SharedPreferences object
                    // already returns the new value, so a second call made right away sees it.
                    a_pref.edit().putString(PREF_KEY, str_uuid).apply();
                }
                a_result = FREObject.newObject(str_uuid);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return a_result;
    }
}
