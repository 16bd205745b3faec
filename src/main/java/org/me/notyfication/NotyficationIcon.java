/*
 * Builds, posts and removes one ongoing status-bar notification that opens the Main activity when
 * tapped. getNotification takes the builder path on Jelly Bean and later. On older releases it
 * fills a bare Notification and sets its texts reflectively. showNotify posts a freshly built
 * notification and hideNotify cancels it, both under the same id.
 */
package org.me.notyfication;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;

import org.me.reflection.Reflection;
import org.alvivel.detector.Main;
import org.alvivel.detector.R;

/**
 * Notyfication icon for show in menu notyfication bar
 * */
public class NotyficationIcon
{
    private final Context mContext;
    private NotificationManager mNotification;

    /**
     * @param context service context
     * */
    public NotyficationIcon(final Context context)
    {
        mContext = context;
        // The manager is taken from the application context; the passed context is still used for
        // resources and for the pending intent.
        mNotification = (NotificationManager)mContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Create notification information for {@link NotyficationIcon#showNotify()}
     * 
     * @return {@link Notification} 
     * 
     * @see Notification
     * */
    public Notification getNotification()
    {
        // A tap starts Main; request code and flags are both 0.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext,
                                                                                        Main.class), 0);
        Notification notification = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            Notification.Builder builder = new Notification.Builder(mContext.getApplicationContext());

            // Maximum priority, ongoing and not auto-cancelled, so a tap does not remove it and
            // the user cannot swipe it away; only hideNotify clears it.
            builder.setPriority(android.app.Notification.PRIORITY_MAX);
            builder.setSmallIcon(R.drawable.stat_notify_error);
            builder.setContentTitle(mContext.getResources().getString(R.string.notify_title));
            builder.setContentText(mContext.getResources().getString(R.string.notify_text));
            builder.setContentIntent(contentIntent);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(false);
            builder.setOngoing(true);

            notification = builder.build();
        }
        else
        {
            notification = new Notification();

            // default icon for notification
            notification.icon = R.drawable.stat_notify_error;
            notification.when = System.currentTimeMillis();
            // FLAG_NO_CLEAR is the older-release counterpart of setOngoing above, so clearing all
            // notifications leaves this one in place.
            notification.flags = Notification.FLAG_NO_CLEAR;

            // setLatestEventInfo is looked up by name and invoked through the Reflection helper
            // with the context, title, text and pending intent, in that argument order.
            Method method = Reflection.getMethodFromClass(notification, "setLatestEventInfo");
            Reflection.runMethodFromClass(	notification,
                                            method,
                                            mContext,
                                            mContext.getResources().getString(R.string.notify_title),
                                            mContext.getResources().getString(R.string.notify_text),
                                            contentIntent	);
        }

        return notification;
    }

    /**
     * Show notification in menu bar
     * */
    public void showNotify()
    {
        // R.string.service_id doubles as the notification id; hideNotify must cancel with the same
        // id.
        mNotification.notify(R.string.service_id, getNotification());
    }

    /**
     * Hide notification from menu bar
     * */
    public void hideNotify()
    {
        mNotification.cancel(R.string.service_id);
    }
}
