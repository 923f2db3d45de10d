/*
 * A started service that records GPS fixes. onCreate builds the SQLite helper, the preferences
 * store and the LocationManager. onStartCommand checks fine-location permission and subscribes
 * this object to GPS updates, each onLocationChanged writes a row through ConstantClass, and
 * onDestroy unsubscribes. userId and connectionId are read from preferences at every fix, so
 * values written through setSharedPrefrenceValue apply from the next fix without a restart.
 */
package com.renvovia.plugins.gpstracking;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.proteus.SharedPreferenceSession.SharedPreferanceManagement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Background service that, while started, listens to the GPS provider and records each fix as a
 * GPS row for the stored userId and connectionId.
 */
public class GpsService extends Service implements LocationListener {

    private static final String TAG = "GpsService";
    /**
     * Minimum time between updates handed to requestLocationUpdates, 10 000 ms; the distance of 0
     * means no movement is required, so a device standing still still produces rows.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 0;

    private LocationManager locationManager;
    private ConstantClass constant;
    private SharedPreferanceManagement preferences;

    /**
     * Writes a value into the "BaseMobilePref" preferences, which this service and BootUpReceiver
     * read.
     */
    public static void setSharedPrefrenceValue(Context context, String key, String value) {
        new SharedPreferanceManagement(context).SessionStore(key, value);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        constant = new ConstantClass(getApplicationContext());
        // Same preferences file that setSharedPrefrenceValue writes to.
        preferences = new SharedPreferanceManagement(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without location permission there is nothing to record.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No location permission");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Registering the same listener again replaces the earlier request.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // service passes through onStartCommand again and re-registers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Without this the LocationManager would keep calling the destroyed service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Uses the fix's own time, not the time of the call; Locale.ENGLISH keeps the digits ASCII
        // whatever the device locale, in the default time zone.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(location.getTime()));
        // Every value is stored as text through String.valueOf, and the provider name lands in
        // data_mode, so rows from this service hold "gps". If userId or connectionId were never
        // stored, PickStringValue gives null and those columns hold NULL.
        constant.GPSDetailsInsert(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                String.valueOf(location.getAltitude()), dateTime, preferences.PickStringValue("userId"),
                preferences.PickStringValue("connectionId"), location.getProvider());
        Log.e(TAG, "Recorded " + location.getLatitude() + "," + location.getLongitude());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
