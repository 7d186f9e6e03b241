/*
 * Supplies the table the AIR runtime uses to route ActionScript calls to native code. getFunctions
 * maps each call name to a fresh function object; the context created once by AneExtension serves
 * all of them.
 */
package com.dravefen;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dravefen.device_info.FuncDeviceInfo;
import com.dravefen.email.FuncEmail;
import com.dravefen.hash.FuncGetHash;
import com.dravefen.networkstatus.FuncNetworkStatus;
import com.dravefen.notification.FuncNotification;
import com.dravefen.notification_cancel.FuncCancelNotification;
import com.dravefen.uuid.FuncGetUuid;
import com.dravefen.vibration.FuncVibration;
import com.dravefen.web.FuncWebShow;

import java.util.HashMap;
import java.util.Map;

public class BaseContext extends FREContext {
    @Override
    public void dispose() {
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map is built on every call, so the name strings here are the only link to the
        // ActionScript side; renaming a key breaks that caller, and a duplicate key would silently
        // keep only the later entry.
        Map<String, FREFunction> a_function_list = new HashMap<String, FREFunction>();

        a_function_list.put("notification",         new FuncNotification());
        a_function_list.put("noti_cancel",          new FuncCancelNotification());
        a_function_list.put("get_uuid",             new FuncGetUuid());
        a_function_list.put("vibration",            new FuncVibration());
        a_function_list.put("server_info",          new FuncServerInfo());
        a_function_list.put("web_show",             new FuncWebShow());
        a_function_list.put("get_hash",             new FuncGetHash());
        a_function_list.put("network_status",       new FuncNetworkStatus());
        a_function_list.put("mail",                 new FuncEmail());
        a_function_list.put("device_info",          new FuncDeviceInfo());

        return a_function_list;
    }
}
