/*
 * Returns the hash text that AneExtension.get_hash builds to ActionScript as a string. When
 * building or converting it throws, the error is logged and null is returned.
 */
package com.dravefen.hash;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncGetHash implements FREFunction {
    private static final String TAG = "FuncGetHash";

    /**
     * Returns AneExtension.get_hash(): the Base64 SHA-256 of each signing certificate.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FREObject a_result = null;

        try {
            a_result = FREObject.newObject(AneExtension.get_hash());
        } catch (Exception e) {
            AneExtension.set_log(TAG, "error:" + e.toString(), true);
        }
        return a_result;
    }
}
