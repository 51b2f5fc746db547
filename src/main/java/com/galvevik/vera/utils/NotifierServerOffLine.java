package com.galvevik.vera.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galvevik.vera.R;

/**
 * Class from which it will be possible to hide / show a notification when the server is offline.
 */
public class NotifierServerOffLine {

    /**
     * One fixed id means a repeated show replaces the same notification instead of adding another,
     * and cancel removes exactly that one.
     */
    public static final int ID_SERVER_UNREACHABLE_NOTIFICATION = 899;

    private static Notification serverOffNotification;

    /**
     * Show or cancel the notification "lost connexion to server" according to provided parameter
     */
    public static void showNotification(Context context, boolean show) {
        // The notification is built on the application context, so nothing here depends on the
        // calling screen's lifetime.
        Context appContext = context.getApplicationContext();

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Logger.d("show server off notification ? " + show);
        if (show) {
            serverOffNotification = new Notification.Builder(appContext)
                    .setContentTitle(context.getResources().getString(R.string.notification_serveroffline_title))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentText(context.getResources().getString(R.string.notification_serveroffline_content))
                    .setSmallIcon(R.drawable.status_bar_icon).build();

            nm.notify(ID_SERVER_UNREACHABLE_NOTIFICATION, serverOffNotification);
        } else {
            // Clearing the reference and cancelling by id work even if no notification was ever
            // shown.
            serverOffNotification = null;
            nm.cancel(ID_SERVER_UNREACHABLE_NOTIFICATION);
        }
    }
}
