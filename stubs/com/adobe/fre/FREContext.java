// Stand-in for the Adobe AIR runtime's com.adobe.fre.FREContext: the host sets the activity and
// takes the status events, which the extensions may send from any thread.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    /** What the host does with a status event. */
    public interface StatusListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusListener listener;

    /** The host's part: the app's activity and where status events go. */
    public void setHost(Activity activity, StatusListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Calls the listener at once on the caller's thread, whereas AIR queues the event for
     * ActionScript.
     */
    public void dispatchStatusEventAsync(String code, String level) {
        StatusListener a_listener = listener;
        if (a_listener != null)
            a_listener.onStatusEvent(code, level);
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
