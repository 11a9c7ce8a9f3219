// Stand-in for OneSignal's push SDK (see NotificationExtenderService): the notification that was posted.
package com.onesignal;

public class OSNotificationDisplayedResult {
    public int androidNotificationId;
}
