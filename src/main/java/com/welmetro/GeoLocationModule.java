/*
 * Bridges a background location feed to a socket.io server and to the JavaScript side of a React
 * Native app. The constructor registers a local broadcast receiver, and each Location that
 * GeoLocationService broadcasts goes first to emitSocketEvent and then to sendEvent.
 * emitSocketEvent sends the location to the joined room only when polling is on, the socket is
 * connected and a room id is set. sendEvent forwards every received location to JavaScript as an
 * updateLocation event. JavaScript must call createSocket before any method that touches mSocket,
 * then call emitMessage or createRoom to set roomId, userId, userRole and the polling flag that
 * the receiver reads.
 */
package com.welmetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.maps.model.LatLng;

import java.net.URISyntaxException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * React module that receives location updates from GeoLocationService,
 * emits them to the socket room and forwards them to the front-end
 * using React's RCT Device Event Emitter
 */
public class GeoLocationModule extends ReactContextBaseJavaModule {


    /**
     * emitMessage forwards only the four room and order names from JavaScript, and UPDATE_GEO is
     * used only for location emits.
     */
    private static final String EV_CONNECT_TO_ROOM = "CONNECT_TO_ROOM";
    private static final String EV_GEO_UPDATE = "UPDATE_GEO";
    private static final String EV_PICKEDUP = "PICKEDUP";
    private static final String EV_NEW_ORDER = "NEW_ORDER";
    private static final String EV_CONNECT_ADMIN_ROOM = "CONNECT_ADMIN_ROOM";

    private String roomId;
    private int userId;
    private String userRole;
    /**
     * The last point sent to the room, which is the starting point for the next bearing;
     * closeSocket does not reset it.
     */
    private LatLng prevLatLng;
    private LatLng currentLatLng;
    private LatLng beginLatLng, endLatLng;
    /**
     * Read for every broadcast; createRoom sets it by role and a CONNECT_ADMIN_ROOM message clears
     * it.
     */
    private boolean isGeoPollingEnabled = false;

    private Socket mSocket;
    /**
     * Held in a field so that onCatalystInstanceDestroy can unregister the same instance it
     * registered.
     */
    private final BroadcastReceiver receiver;

    public GeoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The service puts the Location parcelable under the "message" extra.
                Location location = intent.getParcelableExtra("message");
                // The socket emit runs before the front-end event, both on the main thread that
                // LocalBroadcastManager delivers on.
                emitSocketEvent(location);
                sendEvent(location);


            }
        };
        // The action string must equal the one GeoLocationService.sendMessage broadcasts, or no
        // updates arrive here.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(receiver, new IntentFilter("GeoLocationUpdateIntent"));
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // React Native is done with this module, as on a reload: the next one registers its own receiver.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    }



    /**
     * Create socket connections
     */
    @ReactMethod
    public void createSocket(String socketUrl) {
        try {
            // IO.socket only parses the URL, so a malformed one raises URISyntaxException, which
            // is logged and leaves mSocket unchanged.
            mSocket = IO.socket(socketUrl);
            mSocket.connect();
        } catch (URISyntaxException e) {
            Log.e("abc", "index=" + e);
        }
    }

    @ReactMethod
    public void testmethod(String msg) {
        try {
            // Calls connect on the existing socket, so createSocket must have run first; the toast
            // reports the connected state read right afterwards, and on success a fixed string is
            // emitted under EMIT_LOCATION_UPDATE.
            mSocket.connect();
            if (mSocket.connected()) {
                Toast.makeText(getReactApplicationContext(), "Voila!..Connected!!", Toast.LENGTH_SHORT).show();
                mSocket.emit("EMIT_LOCATION_UPDATE", "voila itz working");
            } else Toast.makeText(getReactApplicationContext(), "Oops..failed to connect", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.i("", "::::::::::--- Exception IN testmethod ---:::::::");
        }
    }



    /**
     * This method is to start service from front-end
     */
    @ReactMethod
    public void startService(Promise promise){
        try{
            // setClass makes the intent explicit so it reaches GeoLocationService; the promise
            // resolves once the start request is accepted, not when location updates begin.
            Intent intent = new Intent(GeoLocationService.FOREGROUND);
            intent.setClass(getReactApplicationContext(), GeoLocationService.class);
            getReactApplicationContext().startService(intent);
            Log.i("", "::::::::::--- START SERVICE METHOD CALLED FROM FRONT-END ---:::::::");
        } catch (Exception e){
            Log.i("", "::::::::::--- EXCEPTION IN START SERVICE METHOD ---:::::::");
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    /**
     * This method is to stop the service from front end
     */
    @ReactMethod
    public void stopService(Promise promise){
        try{
            Intent intent = new Intent(GeoLocationService.FOREGROUND);
            intent.setClass(getReactApplicationContext(), GeoLocationService.class);
            // Stopping leads to the service's onDestroy, which removes its location listener; the
            // socket and room details stay as they are.
            getReactApplicationContext().stopService(intent);
        } catch (Exception e){
            promise.reject(e);
            return;
        }
        promise.resolve("Success");
    }

    /**
     * This method is used at common level to join/create rooms
     */

    @ReactMethod
    public void emitMessage(String eventName, String data){
        try{
            // The data is parsed before any branch, so malformed JSON aborts with no emit, and
            // event names other than the four handled ones are dropped silently.
            JSONObject chatData = new JSONObject(data);
            if (eventName.equals(EV_CONNECT_TO_ROOM)){
                // Room details are stored before the join is emitted, so later location emits
                // carry roomId. createRoom also decides by role whether location is emitted.
                this.createRoom(data);
                mSocket.emit(eventName, chatData);
            } else if(eventName.equals(EV_CONNECT_ADMIN_ROOM)) {
                mSocket.emit(eventName, chatData);
                // Admin connections stop location emits, but the receiver still forwards every
                // update to JavaScript.
                isGeoPollingEnabled = false;
            } else if (eventName.equals(EV_NEW_ORDER) || eventName.equals(EV_PICKEDUP)){
                mSocket.emit(eventName, chatData);
            }
        } catch (JSONException e){
            Log.i("", "::::::::::--- EXCEPTION IN EMIT MESSAGE METHOD ---:::::::");
        }
    }

    /**
     * This method is to store the basic details from front-end that are needed to
     * emit location update
     */

    @ReactMethod
    public void createRoom(String params) {
        try {
            JSONObject data = new JSONObject(params);
            // Keys r, uId and uRole are all required; a missing one throws JSONException, which
            // leaves the fields read before it assigned and the polling flag unchanged.
            roomId = data.getString("r");
            userId = data.getInt("uId");
            userRole = data.getString("uRole");
            // Only the exact string "Owner" turns emits off; any other role, including a different
            // letter case, turns them on.
            if(userRole.equals("Owner")){
                isGeoPollingEnabled = false;
            } else {
                isGeoPollingEnabled = true;
            }
        } catch (JSONException e) {
            Log.i("", "::::::::::--- EXCEPTION IN createRoom METHOD ---:::::::");
        }
    }


    /**
     * This method is to close the socket connection from front-end
     */

    @ReactMethod
    public void closeSocket() {
        // Clearing roomId makes emitSocketEvent log and skip; the polling flag and prevLatLng are
        // kept, so the next bearing after rejoining starts from the last point sent.
        mSocket.disconnect();
        roomId = null;
        userId = 0;
        userRole = null;
    }

    private void sendEvent(Location location){
        Log.i("", "::::::: SEND EVENT TO FRONT-END :::::::::");
        // heading comes from the Location bearing and timestamp is the fix time in epoch
        // milliseconds, both passed as doubles.
        final WritableMap params = Arguments.createMap();
        final WritableMap coordsMap = Arguments.createMap();
        coordsMap.putDouble("latitude", location.getLatitude());
        coordsMap.putDouble("longitude", location.getLongitude());
        coordsMap.putDouble("accuracy", location.getAccuracy());
        coordsMap.putDouble("altitude", location.getAltitude());
        coordsMap.putDouble("heading", location.getBearing());
        coordsMap.putDouble("speed", location.getSpeed());
        params.putMap("coords", coordsMap);
        params.putDouble("timestamp", location.getTime());

        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("updateLocation", params);
    }

    private void emitSocketEvent(Location location){
        // Returns quietly when polling is off, so Owner users and admin connections send nothing
        // to the room.
        if(isGeoPollingEnabled == false){
            return;
        }
        // mSocket must already exist; a null room, as before createRoom or after closeSocket, only
        // produces a log line.
        if(mSocket.connected() && roomId != null){
            JSONObject message = new JSONObject();
            JSONObject geoPoints = new JSONObject();
            try {
                // The position goes out as one "lat,lng" string, and tm is the device clock at
                // emit time rather than the fix time.
                geoPoints.put("recentLocation", location.getLatitude()+","+location.getLongitude());

                geoPoints.put("tm", new Date().getTime());
                // The first emit has no previous point, so rt is "0"; later emits carry the
                // bearing from the last emitted point as a string.
                if(prevLatLng != null){
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());// next co-ordinate
                    geoPoints.put("rt", Float.toString(getBearing(prevLatLng, currentLatLng)));
                } else {
                    geoPoints.put("rt", "0");
                }

                message.put("r", roomId);
                message.put("geoPoints", geoPoints);
                message.put("uId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("", "::::::: EXCEPTION IN emitSocketEvent METHOD :::::::::");
            }
            mSocket.emit(EV_GEO_UPDATE, message);
            // Updated only on the emitting path, so skipped updates do not move the reference
            // point for the next bearing.
            prevLatLng = new LatLng(location.getLatitude(), location.getLongitude()); // previous co-ordiante
        } else {
            Log.i("", "::::::: UNABLE TO EMIT LOCATION NO ROOM OR SOCKET DISCONNECTED :::::::::");
        }
    }

    @ReactMethod
    public void latlongtest(){
        // The end point lies north-west of the start, so getBearing takes its last branch:
        // atan(0.01091/0.01262) is about 40.8 degrees, giving 360 - 40.8, about 319.2.
        beginLatLng = new LatLng(17.50401,78.51463);
        endLatLng = new LatLng(17.51663,78.50372);
        Log.i("", "::::::: BEARING " + getBearing(beginLatLng, endLatLng) + " :::::::::");
    }

    /**
     * Returns degrees clockwise from north, treating raw degree differences as flat distances; the
     * signs of the differences pick the quadrant, giving atan(dLon/dLat) for north-east, 180 minus
     * it for south-east, 180 plus it for south-west and 360 minus it for north-west. Due north
     * returns 360, identical points give 0/0 and so NaN, and the four branches cover every pair of
     * ordinary numbers, so -1 appears only for NaN coordinates.
     */
    private float getBearing(LatLng begin,LatLng end){
        // Difference between latitudes
        double LatDiff= Math. abs(begin.latitude - end.latitude);
        // Difference between longitudes
        double LongDist = Math.abs(begin.longitude - end.longitude);
        // if Latitude2 > Latitude1 and Longitude2 > Longitude1
        if (begin.latitude < end.latitude && begin.longitude < end.longitude)
            return (float)(Math.toDegrees(Math.atan(LongDist/LatDiff)));
            // if Latitude2 <= Latitude1 and Longitude2 > Longitude1
        else if (begin.latitude >= end.latitude && begin.longitude < end.longitude)
            return (float)((90 - Math.toDegrees(Math.atan(LongDist/LatDiff)))+90);
            // if Latitude2 <= Latitude1 and Longitude2 <= Longitude1
        else if (begin.latitude >= end.latitude && begin.longitude >= end.longitude)
            return (float)(Math.toDegrees(Math.atan(LongDist/LatDiff))+180);
            // if Latitude2 > Latitude1 and Longitude2 <= Longitude1
        else if (begin.latitude < end.latitude && begin.longitude >= end.longitude)
            return (float)((90 - Math.toDegrees(Math.atan(LongDist/LatDiff)) + 270));
        else
            return -1;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "GeoLocation";
    }

}
