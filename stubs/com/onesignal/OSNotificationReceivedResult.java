// Stand-in for OneSignal's push SDK (see NotificationExtenderService): the push that was received.
package com.onesignal;

public class OSNotificationReceivedResult {
    public final String title;
    public final String message;

    OSNotificationReceivedResult(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
