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
    /**
     * Shows an ongoing notification that opens Main when tapped.
     */
    private final Context mContext;
    private NotificationManager mNotification;

    /**
     * @param context service context
     * */
    public NotyficationIcon(final Context context)
    {
        mContext = context;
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
        // Request code 0 and flags 0, so repeated calls get the same PendingIntent.
        PendingIntent mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext,
                                                                                         Main.class), 0);
        Notification mNotify = null;

        // API 16 and up uses the builder. Older versions set the fields directly and call
        // setLatestEventInfo, which is looked up by name at run time.
        if(Build.VERSION.SDK_INT >= 16)
        {
            Notification.Builder mBuilder = new Notification.Builder(mContext.getApplicationContext());

            mBuilder.setPriority(android.app.Notification.PRIORITY_MAX);
            mBuilder.setSmallIcon(R.drawable.stat_notify_error);
            mBuilder.setContentTitle(mContext.getResources().getString(R.string.notify_title));
            mBuilder.setContentText(mContext.getResources().getString(R.string.notify_text));
            mBuilder.setContentIntent(mContentIntent);
            mBuilder.setWhen(System.currentTimeMillis());
            // Ongoing and not auto-cancelled, so tapping or swiping does not remove it and only
            // hideNotify clears it.
            mBuilder.setAutoCancel(false);
            mBuilder.setOngoing(true);

            mNotify = mBuilder.build();
        }
        else
        {
            mNotify = new Notification();

            // default icon for notify
            mNotify.icon = R.drawable.stat_notify_error;
            mNotify.when = System.currentTimeMillis();
            // FLAG_NO_CLEAR gives older versions the same no-clear behaviour.
            mNotify.flags = Notification.FLAG_NO_CLEAR;

            Method mMethod = Reflection.getMethodFromClass(mNotify, "setLatestEventInfo");
            Reflection.runMethodFromClass(	mNotify,
                                            mMethod,
                                            mContext,
                                            mContext.getResources().getString(R.string.notify_title),
                                            mContext.getResources().getString(R.string.notify_text),
                                            mContentIntent	);
        }

        return mNotify;
    }

    /**
     * Show notification in menu bar
     * */
    public void showNotify()
    {
        // Show and hide use the same id, so a repeated show replaces the notification instead of
        // adding a second one.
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
