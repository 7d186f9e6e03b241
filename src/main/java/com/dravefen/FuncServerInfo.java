/*
 * Takes the server settings that ActionScript passes and stores them in AneExtension's static
 * fields, where the extension's other code can read them. It then logs the server and user, or
 * logs the exception.
 */
package com.dravefen;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class FuncServerInfo implements FREFunction {
    private static final String TAG = "FuncServerInfo";

    /**
     * Expects args server URL, GCM server URL, pay server URL, user id, db index (int) and debug
     * (bool), and keeps them in AneExtension's statics. PLATFORM is left as it is. Always returns
     * null.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // A missing or wrongly typed arg throws partway through, so the fields already assigned
        // keep their new values and the rest keep their old ones.
        try {
            AneExtension.SERVER_URL = args[0].getAsString();
            AneExtension.GCM_SERVER_URL = args[1].getAsString();
            AneExtension.PAY_SERVER_URL = args[2].getAsString();
            AneExtension.USER_ID = args[3].getAsString();
            AneExtension.DB_INDEX = args[4].getAsInt();
            AneExtension.IS_DEBUG = args[5].getAsBool();

            AneExtension.set_log(TAG, "server : " + AneExtension.SERVER_URL + ", user : " + AneExtension.USER_ID, false);
        } catch (Exception e) {
            AneExtension.set_log(TAG, "error:" + e.toString(), true);
        }
        return null;
    }
}
