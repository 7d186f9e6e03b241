/*
 * Acts as the entry point of an AIR native extension: the runtime calls createContext, which
 * builds one BaseContext and returns that same instance on every later call. That context sits in
 * a static field so the static helpers can reach it: dispatch_event sends status events to
 * ActionScript, set_log writes debug output, and get_hash digests the app's signing certificates.
 */
package com.dravefen;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

import java.security.MessageDigest;

public class AneExtension implements FREExtension {

    /**
     * Settings are static so every function object reads the same values; until assigned they stay
     * empty, with DB_INDEX at -1 and debug off.
     */
    public static String SERVER_URL = "";
    public static String GCM_SERVER_URL = "";
    public static String PAY_SERVER_URL = "";
    public static String PLATFORM = "google";
    public static String USER_ID = "";
    public static int DB_INDEX = -1;
    public static Boolean IS_DEBUG = false;
    public static FREContext common_fre_context = null;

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
     * Returns false without sending when no context has been created yet; true only means the
     * event was queued asynchronously, not that it was handled.
     */
    public static Boolean dispatch_event(String in_event, String in_data) {
        if (common_fre_context == null)
            return false;

        common_fre_context.dispatchStatusEventAsync(in_event, in_data);
        return true;
    }

    /**
     * Nothing is logged unless IS_DEBUG is on, and a toast also needs the caller's flag plus a
     * live activity.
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

    /**
     * Each certificate's 32-byte SHA-256 digest becomes 44 Base64 characters plus the newline
     * DEFAULT appends, and the strings are concatenated; any exception discards partial work and
     * yields an empty string.
     */
    public static String get_hash() {
        String a_result = "";

        try {
            if( common_fre_context == null )     return "";

            Activity a_activity = common_fre_context.getActivity();
            if( a_activity == null )    return "";

            PackageManager a_package_mgr = a_activity.getPackageManager();
            if( a_package_mgr == null ) return "";

            PackageInfo a_info = a_package_mgr.getPackageInfo(a_activity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (a_info == null) {
                return "";
            }

            for (Signature a_signature : a_info.signatures) {
                MessageDigest a_md = MessageDigest.getInstance("SHA-256");
                a_md.update(a_signature.toByteArray());
                String a_hash = Base64.encodeToString(a_md.digest(), Base64.DEFAULT);
                set_log("hash", a_info.versionName, true);
                a_result += a_hash;
            }
        } catch (Exception e) {
            return "";
        }

        return a_result;
    }
}
