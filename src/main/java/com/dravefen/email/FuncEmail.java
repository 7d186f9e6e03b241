/*
 * Opens the user's mail app with a prefilled message built from three ActionScript arguments,
 * returning nothing to the caller.
 */
package com.dravefen.email;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncEmail implements FREFunction {
    private static final String TAG = "FuncEmail";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // Without an activity nothing is launched; null is returned on every path, so the caller
        // cannot tell success from failure.
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                String str_to = args[0].getAsString();
                String str_subject = args[1].getAsString();
                String str_text = args[2].getAsString();

                // A mailto URI with ACTION_SENDTO limits the chooser to email apps; a short args
                // array or no matching app throws and is only logged, without a toast.
                Intent a_email_intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", str_to, null));
                a_email_intent.putExtra(Intent.EXTRA_SUBJECT, str_subject);
                a_email_intent.putExtra(Intent.EXTRA_TEXT, str_text);

                appActivity.startActivity(a_email_intent);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error : " + e.toString(), false);
            }
        }

        return null;
    }
}
