/*
 * Checks that one push is shown as exactly one notification with the pushed title and the app's
 * own small icon. The push is an intent carrying the OneSignal extender action. The test finds the
 * handling service through the package manager rather than naming a class, so it follows whichever
 * service in this package declares that action.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundOnesignalNotificationTest {

    @Test
    public void aPushIsShownOnceWithTheAppsSmallIcon() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra("title", "New order").putExtra("message", "Order 7 is ready");
        // resolveService returns null when no service in this package declares the action, and the
        // next line then fails with a NullPointerException.
        ResolveInfo extender = app.getPackageManager().resolveService(push, 0);
        // handleIntent runs onHandleIntent on the test thread, so the notification exists by the
        // time the next line reads it.
        Robolectric.buildIntentService(Class.forName(extender.serviceInfo.name).asSubclass(IntentService.class), push)
                .create().handleIntent();

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New order", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The push SDK's displayNotification sets android.R.drawable.ic_dialog_info, so this
        // passes only if the extender sets the app's icon itself.
        assertEquals(R.mipmap.ic_stat_onesignal_default, shown.get(0).getSmallIcon().getResId());
    }
}
