/*
 * Drives the GeoLocation module the way JS would, against an in-process Socket.IO room server. It
 * asserts what reaches JS, through context.emitted, and what reaches the room, through
 * RoomServer.next. setUp gives each test a new module and server, and tearDown stops the server
 * and clears LocalBroadcastManager's static instance. The helpers build on each other: joinRoom
 * connects and joins, track also grants the permission and starts the service, fix hands over one
 * GPS fix and returns its JS payload, and geoUpdate and assertReceived each consume the room's
 * next event. Because fix counts calls, its checks assume every earlier fix emitted exactly one
 * updateLocation event.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

/** JS's calls on the module that GeoLocationPackage gives React Native, with the room server in process. */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationModuleTest {
    /**
     * DRIVER and OWNER join the same room under different uId and uRole; the tests expect only the
     * Owner role to send no UPDATE_GEO.
     */
    private static final String DRIVER = "{\"r\":\"room7\",\"uId\":7,\"uRole\":\"Driver\"}";
    private static final String OWNER = "{\"r\":\"room7\",\"uId\":8,\"uRole\":\"Owner\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new ReactApplicationContext(app);
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private GeoLocationModule module;
    private RoomServer room;
    private ServiceController<GeoLocationService> service;
    /**
     * Number of fixes handed over in this test. Fix n gets time 5000·n ms, and n is also the
     * expected size of context.emitted.
     */
    private int fixes;

    @Before
    public void setUp() throws Exception {
        // Index 0 works because createNativeModules returns a single-element list.
        module = (GeoLocationModule) new GeoLocationPackage().createNativeModules(context).get(0);
        room = new RoomServer();
    }

    @After
    public void tearDown() throws Exception {
        room.server.stop();
        // LocalBroadcastManager keeps one static instance, which would outlive this test's looper.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so set takes null as its target.
        instance.set(null, null);
    }

    @Test
    public void reactNativeReachesTheModuleAsGeoLocation() {
        assertEquals("GeoLocation", module.getName());
    }

    @Test
    public void aDriversFixesReachJsAndTheRoomWithTheirBearing() throws Exception {
        // Reads the notification that the started service passed to startForeground.
        Notification notification = shadowOf(track(DRIVER)).getLastForegroundNotification();
        assertEquals("WelmetroMapChannel", notification.getChannelId());
        assertEquals("Welmetro is accessing location", notification.extras.getString(Notification.EXTRA_TITLE));

        Map<?, ?> js = fix(17.5, 78.5);
        assertEquals(17.5, ((Map<?, ?>) js.get("coords")).get("latitude"));
        assertEquals(78.5, ((Map<?, ?>) js.get("coords")).get("longitude"));
        // The first fix has time 5000 ms, and JS gets it as a double.
        assertEquals(5000.0, js.get("timestamp"));
        Map<?, ?> update = geoUpdate();
        assertEquals("room7", update.get("r"));
        assertEquals(7, update.get("uId"));
        assertEquals("17.5,78.5", ((Map<?, ?>) update.get("geoPoints")).get("recentLocation"));
        // For the first fix there is no earlier point, and the test expects the bearing rt to be
        // "0".
        assertEquals("0", ((Map<?, ?>) update.get("geoPoints")).get("rt"));
        // One move into each quadrant, north-east, south-east, south-west, north-west, each at atan(4/3) off north-south.
        double[][] moves = {{17.53, 78.54, 53.13}, {17.5, 78.58, 126.87}, {17.47, 78.54, 233.13}, {17.5, 78.5, 306.87}};
        // From 17.5,78.5 to 17.53,78.54 is 0.03 north and 0.04 east, so atan(0.04/0.03) = 53.13°.
        // The other moves give 180 − 53.13, 180 + 53.13 and 360 − 53.13. Each fix starts from the
        // one before it.
        for (double[] move : moves) {
            fix(move[0], move[1]);
            String rt = (String) ((Map<?, ?>) geoUpdate().get("geoPoints")).get("rt");
            // rt arrives as a string, so it is parsed and compared within 0.01°.
            assertEquals(move[2], Float.parseFloat(rt), 0.01);
        }

        Promise stopped = new Promise();
        module.stopService(stopped);
        assertEquals("Success", stopped.get());
        // stopService must have asked Android to stop GeoLocationService itself.
        assertEquals(GeoLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service must remove its location listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutThePermissionTheServiceRequestsNoUpdates() throws Exception {
        // No permission is granted here, yet startService still resolves with "Success".
        startService();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void emitMessagePassesOnOrdersAndTheAdminRoomStopsLocationEmits() throws Exception {
        track(DRIVER);
        module.emitMessage("NEW_ORDER", "{\"orderId\":42}");
        module.emitMessage("UNKNOWN", "{\"orderId\":43}");
        module.emitMessage("PICKEDUP", "not a JSON object");
        // The room must not get the malformed PICKEDUP. UNKNOWN is not an event RoomServer listens
        // for, so this test cannot tell whether it is sent.
        module.emitMessage("CONNECT_ADMIN_ROOM", "{\"r\":\"admin\"}");
        assertReceived("NEW_ORDER {orderId=42}");
        assertReceived("CONNECT_ADMIN_ROOM {r=admin}");
        // The fix still reaches JS, but the room's next event must be the PICKEDUP below, not
        // UPDATE_GEO.
        fix(17.5, 78.5);
        module.emitMessage("PICKEDUP", "{\"orderId\":42}");
        assertReceived("PICKEDUP {orderId=42}");
    }

    @Test
    public void anOwnerSendsNoLocationWhileOtherRolesDo() throws Exception {
        track(OWNER);
        fix(17.5, 78.5);
        // Reaching PICKEDUP next shows the Owner's fix sent no UPDATE_GEO.
        module.emitMessage("PICKEDUP", "{}");
        assertReceived("PICKEDUP {}");
        // After createRoom with the Driver's data, the next fix must send an UPDATE_GEO carrying
        // uId 7.
        module.createRoom(DRIVER);
        fix(17.6, 78.6);
        assertEquals(7, geoUpdate().get("uId"));
    }

    @Test
    public void afterCloseSocketFixesReachJsButNotTheRoom() throws Exception {
        track(DRIVER);
        module.closeSocket();
        // fix still checks that JS got the location, with no socket open.
        fix(17.5, 78.5);
        // Connected again, the module has no room left to send fixes to.
        module.createSocket(room.url);
        module.emitMessage("PICKEDUP", "{}");
        assertReceived("PICKEDUP {}");
        fix(17.6, 78.6);
        // NEW_ORDER coming right after PICKEDUP shows the fix before it sent no UPDATE_GEO.
        module.emitMessage("NEW_ORDER", "{}");
        assertReceived("NEW_ORDER {}");
    }

    @Test
    public void testmethodToastsWhetherTheSocketIsConnected() throws Exception {
        joinRoom(DRIVER);
        module.testmethod("");
        assertEquals("Voila!..Connected!!", ShadowToast.getTextOfLatestToast());
        assertReceived("EMIT_LOCATION_UPDATE voila itz working");

        // freePort closes its socket before returning, so nothing listens on that port and the
        // connection fails.
        module.createSocket("http://127.0.0.1:" + RoomServer.freePort());
        module.testmethod("");
        assertEquals("Oops..failed to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void latlongtestLogsTheBearingBetweenItsPoints() {
        module.latlongtest();
        String logged = ShadowLog.getLogs().stream().filter(log -> log.msg.contains("BEARING"))
                .findFirst().get().msg.split(" ")[2];
        assertEquals(319.16, Float.parseFloat(logged), 0.01);
    }

    private void joinRoom(String room) throws InterruptedException {
        module.createSocket(this.room.url);
        module.emitMessage("CONNECT_TO_ROOM", room);
        // The client sends what it was given only once connected.
        assertEquals("CONNECT_TO_ROOM", this.room.next()[0]);
    }

    /** Joins the room, then starts the service with the location permission granted. */
    private GeoLocationService track(String room) throws Exception {
        joinRoom(room);
        // The permission is granted before startService so that the service can request location
        // updates.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return startService();
    }

    /** Does JS's startService, then Android's part: starts the service that was asked for. */
    private GeoLocationService startService() throws Exception {
        Promise started = new Promise();
        module.startService(started);
        assertEquals("Success", started.get());
        // The intent the module passed when it asked Android to start the service.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand runs onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(GeoLocationService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Hands the service a GPS fix 5 s after the last one, and returns what JS got for it. */
    private Map<?, ?> fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The pre-increment makes the first fix 5000 ms and 5 s elapsed, and each later fix 5 s
        // after the one before.
        location.setTime(5000L * ++fixes);
        location.setElapsedRealtimeNanos(5_000_000_000L * fixes);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the listener callbacks that were queued on the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event per fix, so the new one is at index fixes − 1.
        assertEquals(fixes, context.emitted.size());
        Object[] event = context.emitted.get(fixes - 1);
        assertEquals("updateLocation", event[0]);
        return (Map<?, ?>) event[1];
    }

    private Map<?, ?> geoUpdate() throws InterruptedException {
        // Each call consumes one event, so the order of calls must match the order the room
        // receives events.
        Object[] event = room.next();
        assertEquals("UPDATE_GEO", event[0]);
        return (Map<?, ?>) event[1];
    }

    private void assertReceived(String event) throws InterruptedException {
        Object[] received = room.next();
        // Compares name and data as one string, such as "NEW_ORDER {orderId=42}".
        assertEquals(event, received[0] + " " + received[1]);
    }
}
