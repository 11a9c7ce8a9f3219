// Stand-in for OneSignal's push SDK: its served builds use the pre-androidx support library and need Google's
// push services. It takes a pushed notification (extras "title" and "message") from its intent, lets the app's
// extender handle it, and shows the push itself when the extender does not.
package com.onesignal;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class NotificationExtenderService extends IntentService {
    private static final String CHANNEL_ID = "OneSignalPush";
    private static final AtomicInteger lastNotificationId = new AtomicInteger();

    public static class OverrideSettings {
        public NotificationCompat.Extender extender;
    }

    private OSNotificationReceivedResult received;

    public NotificationExtenderService() {
        super("NotificationExtenderService");
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleIntent(Intent intent) {
        received = new OSNotificationReceivedResult(intent.getStringExtra("title"), intent.getStringExtra("message"));
        if (!onNotificationProcessing(received)) {
            displayNotification(new OverrideSettings());
        }
    }

    protected OSNotificationDisplayedResult displayNotification(OverrideSettings overrideSettings) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(received.title)
                .setContentText(received.message);
        if (overrideSettings.extender != null) {
            builder = overrideSettings.extender.extend(builder);
        }
        OSNotificationDisplayedResult result = new OSNotificationDisplayedResult();
        result.androidNotificationId = lastNotificationId.incrementAndGet();
        manager.notify(result.androidNotificationId, builder.build());
        return result;
    }
}
