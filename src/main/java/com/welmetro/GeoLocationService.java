/*
 * Runs as a started foreground service that listens to both the GPS and the network location
 * providers and rebroadcasts each fix inside the app through LocalBroadcastManager, where
 * GeoLocationModule's receiver picks it up. onCreate registers the listener when fine-location
 * permission is granted, onStartCommand promotes the service with a low-priority notification
 * built by getNotification, and onDestroy removes the listener. On Android O and later that
 * notification relies on the channel that createChannel registers first.
 */
package com.welmetro;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import javax.annotation.Nullable;

public class GeoLocationService extends Service {
    /**
     * startForeground needs a non-zero id, and reusing the same id on each start replaces the
     * notification instead of adding another.
     */
    private static int GEOLOCATION_NOTIFICATION_ID = 12345689;

    /**
     * The action set on the intents that GeoLocationModule uses to start and stop this service.
     */
    public static final String FOREGROUND = "com.welmetro.location.FOREGROUND";
    LocationManager locationManager=null;

    /**
     * Only onLocationChanged does anything; provider status and enable or disable changes are not
     * passed on.
     */
    LocationListener locationListener = new LocationListener() { public void onLocationChanged(Location location) { sendMessage(location); } public void onStatusChanged(String provider, int status, Bundle extras) { } public void onProviderEnabled(String provider) { } public void onProviderDisabled(String provider) { } };
    /**
     * Binding is not offered; the service is only started and stopped.
     */
    @Override public @Nullable IBinder onBind(Intent intent) { return null; }

    @Override
    @TargetApi(23)
    public void onCreate() {
        // The Class-based getSystemService needs API 23, which the TargetApi annotation reflects.
        locationManager= this.getSystemService(LocationManager.class);
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION);
        Log.i("", ":::::::----------LOCATION PERMISSION CHECK ----------:::::::");
        // Without the permission the service still runs but never requests updates.
        if(permissionCheck == PackageManager.PERMISSION_GRANTED){
            Log.i("", "::::::----------LOCATION PERMISSION SUCCESS ----------:::::::");
            // Both providers share one listener with a 3000 ms minimum interval and no minimum
            // distance, so fixes from the two sources interleave and each one is forwarded.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
        }

    }

    private void sendMessage(Location loc){
        Log.i("", ":::::::::----------SEND MESSAGE ----------:::::::::");
        try{
            Intent inLoc = new Intent("GeoLocationUpdateIntent");
            // Location is Parcelable, so it travels whole under the key the module reads.
            inLoc.putExtra("message", loc);
            LocalBroadcastManager.getInstance(this).sendBroadcast(inLoc);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, so repeated startService calls only refresh the
        // notification; START_STICKY asks the system to recreate the service after it is killed.
        startForeground(GEOLOCATION_NOTIFICATION_ID, getNotification());
        return START_STICKY;
    }

    public Notification getNotification() {

        final String CHANNEL_ID;

        // Check if device is compatible with android O or not
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel and assign to notification builder //
            CHANNEL_ID = createChannel();
        } else {
            CHANNEL_ID = "";
        }

        // Builders on releases before O ignore the channel id.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                CHANNEL_ID);
        notificationBuilder.setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Welmetro is accessing location")
            // mark as low priority
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE);
        return notificationBuilder.build();
    }

    @NonNull
    @TargetApi(26)
    private synchronized String createChannel() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context
                .NOTIFICATION_SERVICE);

        // Creating a channel that already exists with this id does not duplicate it, so calling
        // this on every start keeps a single channel.
        String mChannelId = "WelmetroMapChannel";
        // The user-visible name of the channel.
        CharSequence mChannelName = "Welmetro is accessing location";
        int mImportance = NotificationManager.IMPORTANCE_LOW;
        boolean mChannelEnableLights = true;

        NotificationChannel notificationChannel = new
                NotificationChannel(mChannelId, mChannelName, mImportance);

        notificationChannel.enableLights(mChannelEnableLights);

        notificationChannel.setLightColor(Color.BLUE);

        if (notificationManager != null) {

            notificationManager.createNotificationChannel(notificationChannel);

        } else {

            // Without a NotificationManager the service stops itself, yet the id is still returned
            // and used for startForeground.
            stopSelf();
        }
        return mChannelId;
    }
}
