/*
 * Intercepts each incoming OneSignal push and shows it itself with a different small icon.
 * onNotificationProcessing puts a NotificationCompat extender into OverrideSettings, passes those
 * settings to displayNotification, logs the Android notification id that comes back, and returns
 * true. The extender only changes the small icon on the builder the library supplies, so every
 * other part of the notification is left as the library built it.
 */
package com.welmetro;

import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationDisplayedResult;
import com.onesignal.OSNotificationReceivedResult;

public class BackgroundOnesignalNotification extends NotificationExtenderService{

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {


        OverrideSettings overrideSettings = new OverrideSettings();

            overrideSettings.extender = new NotificationCompat.Extender() {

                @Override
                public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                    // sets small icon as mipmap you can change this to any drawable
                    return builder.setSmallIcon(R.mipmap.ic_stat_onesignal_default);
                }
            };


        OSNotificationDisplayedResult displayedResult = displayNotification(overrideSettings);
        Log.i("", ":::::::::::::::::::::::::::::::::::::::----------ONESIGNAL----------::::::::::::::::;");

        Log.i("OneSignalExample", "Notification displayed with id: " + displayedResult.androidNotificationId);
        // return true if you are calling displayNotification otherwise return false
        Log.i("OneSignalExample", "Notification displayed with id: " + overrideSettings);
        Log.i("", ":::::::::::::::::::::::::::::::::::::::----------ONESIGNAL----------::::::::::::::::;");
        // Returning true reports to the library that this service has already shown the
        // notification through displayNotification above.
        return true;
    }
}
