package com.welmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs each of the app's features once, playing the hosts: React Native, JS, the room server, Android and the push service.
 * Run it with: mvn -B test -Dtest=GeoLocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RoomServer room = new RoomServer();

        // React Native: asks the app's package for its modules and picks the one that JS calls GeoLocation.
        ReactApplicationContext context = new ReactApplicationContext(app);
        GeoLocationModule geoLocation = null;
        for (NativeModule module : new GeoLocationPackage().createNativeModules(context)) {
            if (module.getName().equals("GeoLocation")) geoLocation = (GeoLocationModule) module;
        }

        // JS: connects, joins a room as a Driver and starts the location service.
        geoLocation.createSocket(room.url);
        geoLocation.emitMessage("CONNECT_TO_ROOM", "{\"r\":\"room7\",\"uId\":7,\"uRole\":\"Driver\"}");
        print(room.next());
        Promise started = new Promise();
        geoLocation.startService(started);
        System.out.println("startService: " + started.get());

        // Android: starts the service that was asked for, with the location permission, and hands it fixes.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<GeoLocationService> service = Robolectric
                .buildService(GeoLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        double[][] fixes = {{17.50401, 78.51463}, {17.51663, 78.50372}, {17.52, 78.51}};
        for (int i = 0; i < fixes.length; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fixes[i][0]);
            location.setLongitude(fixes[i][1]);
            location.setTime(1_700_000_000_000L + 5000L * i);
            location.setElapsedRealtimeNanos(5_000_000_000L * i);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
            print(room.next());
        }
        for (Object[] event : context.emitted) {
            System.out.println("JS got " + event[0] + " " + event[1]);
        }

        // JS: the order is picked up, then it closes the socket and stops the service.
        geoLocation.emitMessage("PICKEDUP", "{\"r\":\"room7\",\"orderId\":42}");
        print(room.next());
        geoLocation.closeSocket();
        Promise stopped = new Promise();
        geoLocation.stopService(stopped);
        service.destroy();
        System.out.println("stopService: " + stopped.get());
        room.server.stop();

        // The push service: finds the extender by the manifest's action and hands it one push.
        Intent push = new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName())
                .putExtra("title", "New order").putExtra("message", "Order 42 is ready");
        String extender = app.getPackageManager().resolveService(push, 0).serviceInfo.name;
        Robolectric.buildIntentService(Class.forName(extender).asSubclass(IntentService.class), push).create().handleIntent();
        for (Notification shown : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Push shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + ", small icon "
                    + app.getResources().getResourceEntryName(shown.getSmallIcon().getResId()));
        }
    }

    private static void print(Object[] event) {
        System.out.println("Room server got " + event[0] + " " + event[1]);
    }
}
