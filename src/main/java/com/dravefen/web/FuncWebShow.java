/*
 * Opens a URL from ActionScript in whichever app handles viewing it, by starting an ACTION_VIEW
 * intent from the app's activity.
 */
package com.dravefen.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncWebShow implements FREFunction {
    private static final String TAG = "FuncWebShow";

    /**
     * Expects args URL and opens it through ACTION_VIEW. Always returns null. Nothing happens
     * without an activity.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                Intent a_web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[0].getAsString()));
                // When no app can handle the URI, startActivity throws and the exception is
                // logged; the call still returns null.
                appActivity.startActivity(a_web_intent);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error : " + e.toString(), false);
            }
        }
        return null;
    }
}
