/*
 * Gives the notification channel id to post with. On API level 26 and above, where Android
 * requires channels, it creates one high-importance channel on first use and shares it; below that
 * it returns the fixed id without making a channel.
 */
package io.bravaria;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

class xtNotificationChannelHelper {
    private static final String CHANNEL_ID = "default";
    private static final Object sLock = new Object();
    private static NotificationChannel sChInstance = null;

    public static String getChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= 26) { // API 26 needs channels
            return getChannelInstance(context).getId();
        } else { // channels aren't needed, so return default id
            return CHANNEL_ID;
        }
    }

    private static NotificationChannel getChannelInstance(Context context) {
        // The lock makes only one thread create the shared channel; the context of the first call
        // registers it.
        synchronized(sLock) {
            // check validity of notification channel, create new if needed
            if (sChInstance == null) {
                sChInstance = new NotificationChannel(CHANNEL_ID,"Notifications",
                                               NotificationManager.IMPORTANCE_HIGH);
                sChInstance.setDescription("Game Notifications");                                       

                NotificationManager notificationManager = (NotificationManager)context.
                                                          getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel is cached before registering, so later calls return it without
                // registering again, whether or not this call succeeded.
                try {
                    notificationManager.createNotificationChannel(sChInstance);
                } catch (RuntimeException e) {
                    // failures creating the channel are ignored
                }
            }
        }
        return sChInstance;
    }
}
