package com.lanrenix.util;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.lanrenix.R;

/**
 * A utility class for creating and displaying notifications.
 */
public class NotificationHelper {

    /** Constant representing the default tag used when displaying a notification. */
    private static final String DEFAULT_NOTIFICATION_TAG = "com.lanrenix";

    /** Constant representing the default identifier used when displaying a notification. */
    private static final int DEFAULT_NOTIFICATION_ID = -1;

    /**
     * Method that allows creating and displaying a notification.
     *
     * @param context    A Context instance used to access system services.
     * @param title      The title of the notification that is about to be created.
     * @param message    The message of the notification that is about to be created.
     */
    public static void createNotification(Context context, String title, String message) {
        // Every call with the default id and tag uses the same slot, so each notification replaces
        // the previous one.
        createNotification(context, title, message, DEFAULT_NOTIFICATION_ID, DEFAULT_NOTIFICATION_TAG);
    }

    /**
     * Method that allows creating and displaying a notification.
     *
     * @param context    A Context instance used to access system services.
     * @param title      The title of the notification that is about to be created.
     * @param message    The message of the notification that is about to be created.
     * @param tag        The tag that will help identifying the notification that is about to be created.
     */
    public static void createNotification(Context context, String title, String message, String tag) {
        // The id is the same for every tag, so notifications are told apart only by tag, and equal
        // tags replace each other.
        createNotification(context, title, message, DEFAULT_NOTIFICATION_ID, tag);
    }

    /**
     * Method that allows creating and displaying a notification.
     *
     * @param context    A Context instance used to access system services.
     * @param title      The title of the notification that is about to be created.
     * @param message    The message of the notification that is about to be created.
     * @param id         An integer that it will be used for identifying the notification that is
     *                   about to be created.
     * @param tag        The tag that will help identifying the notification that is about to be created.
     */
    public static void createNotification(Context context, String title, String message, int id, String tag) {
        // Throws NullPointerException if context is null.
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The small icon is required; the platform will not show a notification without one.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.launcher_icon)
                .setContentTitle(title)
                .setContentText(message);

        // The (tag, id) pair identifies the notification: posting again with the same pair updates
        // it, and cancelling it needs both values.
        notificationManager.notify(tag, id, notification.build());
    }

    /**
     * Private constructor.
     */
    private NotificationHelper() {
        // Just to make the constructor private.
    }

}
