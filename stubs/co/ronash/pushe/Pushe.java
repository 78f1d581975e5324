/*
 * Stand-in for the Pushe push-notification SDK (co.ronash.pushe), which no registry serves and whose
 * service cannot be reached here. It keeps a stable id for this install (made once, kept in
 * SharedPreferences) and the notification on/off setting; no messages are received, and a message sent
 * to another user's device is only logged.
 */
package co.ronash.pushe;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class Pushe {
    private static final String PREFS = "pushe";
    private static final String KEY_ID = "pushe_id";
    private static final String KEY_NOTIFICATION = "notification_on";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the service up for this install: makes sure its id exists. */
    public static void initialize(Context context, boolean showDialog) {
        getPusheId(context);
    }

    /** The id of this install, created on first use and the same afterwards. */
    public static synchronized String getPusheId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = "pid_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public static void setNotificationOn(Context context) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, true).apply();
    }

    public static void setNotificationOff(Context context) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, false).apply();
    }

    public static void sendSimpleNotifToUser(Context context, String pushId, String title, String content) {
        Log.i("Pushe", "to " + pushId + ": " + title + ": " + content);
    }
}
