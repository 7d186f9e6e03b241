/*
 * Posts a local notification at once from the id, title and text that ActionScript passes. It
 * first makes sure the channel exists, then builds an intent that reopens the app's own activity
 * class, then posts the notification under the given id.
 */
package com.dravefen.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravefen.AneExtension;

public class FuncNotification implements FREFunction {
    private static final String TAG = "FuncNotification";
    private static final String CHANNEL_ID = "ane_notification";

    /**
     * Expects args id (int), title and message, and posts the notification now with the app's
     * icon. Tapping it opens the app's activity. Always returns null.
     */
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        Activity appActivity = context.getActivity();

        if(appActivity != null) {
            try {
                int noti_id = args[0].getAsInt();
                String str_title = args[1].getAsString();
                String str_message = args[2].getAsString();

                NotificationManager a_manager = (NotificationManager) appActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Creating a channel that already exists under this id is allowed, so this runs on
                // every post. NotificationChannel and the channel-taking builder need API 26.
                a_manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));

                Intent a_open_intent = new Intent(appActivity, appActivity.getClass());
                // The notification id doubles as the pending intent's request code, so each id
                // gets its own pending intent; tapping the notification also removes it, because
                // auto cancel is set.
                PendingIntent a_pending = PendingIntent.getActivity(appActivity, noti_id, a_open_intent, PendingIntent.FLAG_IMMUTABLE);

                Notification a_noti = new Notification.Builder(appActivity, CHANNEL_ID)
                        .setSmallIcon(appActivity.getApplicationInfo().icon)
                        .setContentTitle(str_title)
                        .setContentText(str_message)
                        .setContentIntent(a_pending)
                        .setAutoCancel(true)
                        .build();
                // Posting with an id already shown replaces that notification, and
                // FuncCancelNotification removes it by the same id.
                a_manager.notify(noti_id, a_noti);
            } catch (Exception e) {
                AneExtension.set_log(TAG, "error:" + e.toString(), true);
            }
        }
        return null;
    }
}
